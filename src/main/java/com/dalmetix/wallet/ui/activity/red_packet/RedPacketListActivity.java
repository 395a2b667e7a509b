/*
 * Shows the logged-in user's received or sent red packets as a paged list, with a header holding
 * the avatar or initial and a total count. Tab taps, pull-to-refresh, scrolling to the end and
 * confirming the success dialog all end in loadRedPackets. They share currentTab, pageIndex,
 * noMoreData and loading, and the response handler updates all of them. A page of rows at index 0
 * replaces records, while a later page appends to it. Tapping a WAITING row opens that packet
 * through the API, and on success the confirm button of the dialog reloads page 0.
 */
package com.dalmetix.wallet.ui.activity.red_packet;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmetix.wallet.R;
import com.dalmetix.wallet.api.ApiClient;
import com.dalmetix.wallet.api.BaseObserver;
import com.dalmetix.wallet.api.RequestHelper;
import com.dalmetix.wallet.api.BaseObserver.ErrorCodeMapper;
import com.dalmetix.wallet.bean.BaseEntity;
import com.dalmetix.wallet.bean.ObjectDataBean;
import com.dalmetix.wallet.bean.redpacket.SendRedListsBean;
import com.dalmetix.wallet.ui.activity.setting.WebViewActivity;
import com.dalmetix.wallet.ui.activity.user.LoginCache;
import com.dalmetix.wallet.ui.adapter.RedPacketListAdapter;
import com.dalmetix.wallet.ui.base.BaseActivity;
import com.dalmetix.wallet.util.LogUtils;
import com.dalmetix.wallet.util.SpUtils;
import com.dalmetix.wallet.util.ToastUtils;
import com.dalmetix.wallet.widget.dialog.ProTipsDialog;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RedPacketListActivity extends BaseActivity implements
        SwipeRefreshLayout.OnRefreshListener,
        View.OnClickListener,
        RedPacketListAdapter.OnItemClickListener,
        ProTipsDialog.SureClickListener {

    /**
     * Sent as the page size, and also the end-of-data threshold: any page with fewer rows than
     * this is treated as the last.
     */
    private static final int PAGE_SIZE = 10;
    private ImageView backImage;
    private Button receivedButton;
    private Button sentButton;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private RoundedImageView headImage;
    private TextView headNameText, totalNumText, backTipsText;
    private RedPacketListAdapter adapter;
    private LinearLayoutManager layoutManager;
    /**
     * Set when a request starts and cleared on success or error; the scroll listener and both tab
     * buttons refuse to start a load while it is true.
     */
    private boolean loading;
    /**
     * Refreshed by onScrolled and compared with the adapter's item count once scrolling stops.
     */
    private int lastVisibleItem;
    /**
     * Zero-based index of the next page to request; it is reset to 0 whenever the list must be
     * rebuilt from the start.
     */
    private int pageIndex = 0;
    /**
     * Becomes true once a short page arrives and stops scroll-triggered loads until a tab switch,
     * refresh or dialog confirm resets it.
     */
    private boolean noMoreData = false;
    /**
     * Also selects the request type ("to-me" or "from-me") and the adapter's list mode.
     */
    private int currentTab = 0;//0:received;1:sent

    private String nickName;
    /**
     * The same list object is handed to the adapter; rows are added or cleared here in place and
     * followed by notifyDataSetChanged.
     */
    private List<SendRedListsBean.DataBean.ContentBean> records;

    /**
     * Non-null only while the success dialog is shown; doSureClick uses that as its guard.
     */
    private ProTipsDialog tipsDialog;

    @Override
    public int layoutId() {

        return R.layout.activity_redpacket_list;
    }

    @Override
    public void initView() {
        initViews();
        initRecycler();

        // Matches the initial currentTab of 0, so the received tab starts selected.
        receivedButton.setSelected(true);
        initStatusBarBg(R.color.bg_red);
    }

    private void initViews() {

        backImage = (ImageView) findViewById(R.id.img_redpacket_back);
        receivedButton = (Button) findViewById(R.id.btn_red_received);
        sentButton = (Button) findViewById(R.id.btn_red_sent);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.red_packet_refreshLayout);
        recyclerView = (RecyclerView) findViewById(R.id.recycleview_redpacket);


        backImage.setOnClickListener(this);
        receivedButton.setOnClickListener(this);
        sentButton.setOnClickListener(this);
        refreshLayout.setOnRefreshListener(this);
    }

    private void initRecycler() {
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        records = new ArrayList<>();
        adapter = new RedPacketListAdapter(this, records);
        adapter.setOnItemClickListener(this);
        recyclerView.setAdapter(adapter);
        // The header must be set before bindHeaderViews reads it back through getHeaderView; the
        // footer is the load-more row whose state is changed during loads.
        addHeaderView();
        addLoadMoreView();
        bindHeaderViews(adapter.getHeaderView());
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Fires only when scrolling has stopped and the last visible position is the
                // adapter's final position; for example, with 12 items and lastVisibleItem 11 a
                // load starts.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && lastVisibleItem + 1 == adapter.getItemCount()) {
                    if (!loading && !noMoreData) {
                        LogUtils.d("onScrolll---------" + lastVisibleItem);
                        // The footer switches to its loading state before the request, and the
                        // response later sets it to idle, no-more or fail.
                        adapter.setLoadState(RedPacketListAdapter.STATE_LOADING);
                        loadRedPackets();
                    }

                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                lastVisibleItem = layoutManager.findLastVisibleItemPosition();
            }
        });

    }

    private void addHeaderView() {
        View headerView = LayoutInflater.from(this).inflate(R.layout.header_red_packet_list, recyclerView, false);
        adapter.setHeaderView(headerView);
    }

    private void addLoadMoreView() {
        View loadView = LayoutInflater.from(this).inflate(R.layout.layout_recycler_load_more, recyclerView, false);
        adapter.setFooterView(loadView);
    }

    private void bindHeaderViews(View view) {
        headImage = (RoundedImageView) view.findViewById(R.id.img_redpacket_head);
        headNameText = (TextView) view.findViewById(R.id.tv_redpacket_head);
        totalNumText = (TextView) view.findViewById(R.id.tv_reapacket_totalnum);
        backTipsText = (TextView) view.findViewById(R.id.tv_redpacket_backTips);
    }

    @Override
    public void initData() {

        loadUserInfo();
        // The first load is not started by a swipe, so the spinner is switched on by hand; the
        // response handler turns it off.
        refreshLayout.setRefreshing(true);
        loadRedPackets();

    }

    private void loadUserInfo() {

        // nickName is stored in a field because showTotalText later formats it into the header
        // total; an empty nick falls back to the default string.
        nickName = LoginCache.getLogin().getData().getNick();
        if (TextUtils.isEmpty(nickName)) {
            nickName = getString(R.string.defalutNick);
        }
        String avatar = LoginCache.getLogin().getData().getPhoto();
        // A photo URL is loaded with Picasso. Without one, a nick starting with a letter shows a
        // circle and its uppercased first character ("alice" gives "A"). Otherwise the header
        // image is left unchanged.
        if (!TextUtils.isEmpty(avatar)) {
            Picasso.with(this).load(avatar).into(headImage);
        } else if (Character.isLetter(nickName.charAt(0))) {
            headImage.setImageResource(R.drawable.shape_circle_bg);
            headNameText.setText(String.valueOf(nickName.charAt(0)).toUpperCase());
        }

    }

    private void showTotalText(String ori, String amount) {
        // ori takes two arguments, the nick and then the amount. The first occurrence of amount is
        // drawn at twice the size in red, the text after it in font_222, and the text before it
        // keeps the view's default colour. For amount "12" the span covers those two characters.
        String text = String.format(ori, nickName, amount);
        SpannableString spanText = new SpannableString(text);
        spanText.setSpan(
                new RelativeSizeSpan(2f),
                text.indexOf(amount),
                text.indexOf(amount) + amount.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // 设置大小
        spanText.setSpan(
                new ForegroundColorSpan(getResources().getColor(R.color.red_cf3a3f)),
                text.indexOf(amount),
                text.indexOf(amount) + amount.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // 设置颜色
        spanText.setSpan(
                new ForegroundColorSpan(getResources().getColor(R.color.font_222)),
                text.indexOf(amount) + amount.length(),
                text.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // 设置其余文字颜色
        totalNumText.setText(spanText);

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.img_redpacket_back:
                finish();
                break;
            case R.id.btn_red_received:
                // Taps on the tab already selected, or taps made during a load, are ignored.
                // Otherwise paging restarts, old rows are cleared at once and the total shows "**"
                // until the response brings the real count.
                if (!receivedButton.isSelected() && !loading) {
                    currentTab = 0;
                    pageIndex = 0;
                    noMoreData = false;
                    receivedButton.setSelected(true);
                    sentButton.setSelected(false);
                    // The back tips line is shown only on the received tab; the sent branch hides
                    // it.
                    backTipsText.setVisibility(View.VISIBLE);
                    records.clear();
                    adapter.setListMode(currentTab);
                    adapter.notifyDataSetChanged();
                    refreshLayout.setRefreshing(true);
                    showTotalText(getString(R.string.total_receive_redpacket), "**");
                    loadRedPackets();
                }
                break;
            case R.id.btn_red_sent:
                if (!sentButton.isSelected() && !loading) {
                    currentTab = 1;
                    pageIndex = 0;
                    noMoreData = false;
                    sentButton.setSelected(true);
                    receivedButton.setSelected(false);
                    backTipsText.setVisibility(View.GONE);
                    records.clear();
                    adapter.setListMode(currentTab);
                    adapter.notifyDataSetChanged();
                    refreshLayout.setRefreshing(true);
                    showTotalText(getString(R.string.total_sent_redpacket), "**");
                    loadRedPackets();
                }
                break;
            default:
                break;
        }

    }

    /**
     * Resets the page and turns scroll loading on again; the list is cleared when page 0 comes
     * back, so old rows stay visible during the pull-to-refresh.
     */
    @Override
    public void onRefresh() {

        pageIndex = 0;
        noMoreData = false;
        loadRedPackets();
    }

    private void loadRedPackets() {
        // Raised before the request so the scroll listener and tab buttons cannot start a second
        // load while this one is pending.
        loading = true;
        String phone = LoginCache.getLogin().getData().getPhone();
        // Tab 0 asks for packets sent to this user and tab 1 for packets sent by them; the phone
        // from the login cache identifies the user.
        String type = currentTab == 0 ? "to-me" : "from-me";
        ApiClient.getApiService2().getRedPacketList(type, phone, pageIndex, PAGE_SIZE)
                .compose(RequestHelper.applySchedulers())
                .subscribe(new BaseObserver() {
                    @Override
                    protected void handleSuccess(BaseEntity baseEntity) throws Exception {

                        handleRecordList((SendRedListsBean) baseEntity);
                    }

                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                        // Kept in compositeDisposable, which BaseActivity.onDestroy clears, so no
                        // callback reaches a finished screen.
                        compositeDisposable.add(d);
                    }

                    protected void handleRecordList(SendRedListsBean redList) throws Exception {
                        // The header total comes from the server's totalElements and is rewritten
                        // on every page, not only the first.
                        String totalNum = String.valueOf(redList.getData().getTotalElements());
                        if (currentTab == 0) {
                            showTotalText(getString(R.string.total_receive_redpacket), totalNum);
                        } else {
                            showTotalText(getString(R.string.total_sent_redpacket), totalNum);
                        }

                        List<SendRedListsBean.DataBean.ContentBean> listsData = redList.getData().getContent();
                        // Page 0 replaces the rows (this is also where a pull-to-refresh drops old
                        // rows), and later pages append.
                        if (pageIndex == 0) {
                            records.clear();
                        }
                        records.addAll(listsData);
                        // The index advances only when rows came back. An empty page keeps the
                        // index and, since 0 is below PAGE_SIZE, also ends paging.
                        if (listsData.size() > 0) {
                            pageIndex++;
                        }
                        // For example, a page with 7 rows sets noMoreData and shows the no-more
                        // footer, while 10 rows leave the footer idle so the next scroll to the
                        // end asks for pageIndex+1.
                        if (listsData.size() < PAGE_SIZE) {
                            noMoreData = true;
                            adapter.setLoadState(RedPacketListAdapter.STATE_NO_MORE);
                        } else {
                            adapter.setLoadState(RedPacketListAdapter.STATE_IDLE);
                        }
                        adapter.notifyDataSetChanged();
                        // Stops the spinner for every kind of load, including the initial load,
                        // tab switches and refreshes.
                        refreshLayout.setRefreshing(false);
                        loading = false;
                    }

                    @Override
                    public void handleError(Throwable t, boolean isRequestError) throws Exception {
                        super.handleError(t, isRequestError);

                        // pageIndex is left unchanged, so once loading is cleared, scrolling to
                        // the end again requests the same page.
                        adapter.setLoadState(RedPacketListAdapter.STATE_FAIL);
                        refreshLayout.setRefreshing(false);
                        loading = false;
                    }

                });

    }

    private void openRedPacket(String redid, String phone, String amount, String type) {

        // The request carries the user token plus a JSON body with the packet id, phone and saved
        // wallet address, which defaults to "".
        String userToken = LoginCache.getLogin().getData().getToken();
        String walletAddress = (String) SpUtils.get("walletAddress", "");
        Map<String, String> mdata = new HashMap<>();
        mdata.put("redPacketId", redid);
        mdata.put("phone", phone);
        mdata.put("address", walletAddress);
        // The progress bar is dismissed on each of the three outcomes: success, server-reported
        // failure and request error.
        showProgrsssBar();
        ApiClient.getApiService2()
                .openRedPacket(userToken, RequestHelper.createJsonBody(mdata))
                .compose(RequestHelper.applySchedulers())
                .subscribe(new BaseObserver() {
                    @Override
                    protected void handleSuccess(BaseEntity baseEntity) throws Exception {
                        onOpenSuccess((ObjectDataBean) baseEntity);
                    }

                    @Override
                    protected void handleFailure(BaseEntity baseEntity) throws Exception {
                        onOpenFailure((ObjectDataBean) baseEntity);
                    }

                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                        compositeDisposable.add(d);
                    }

                    protected void onOpenSuccess(ObjectDataBean baseEntity) throws Exception {

                        dismissProgressBar();
                        // The amount and coin type in the message come from the tapped row, not
                        // from the response.
                        String tips = String.format(
                                getString(R.string.red_pecket_success_tips), amount, type);
                        showTipsDialog(tips);
                    }

                    protected void onOpenFailure(ObjectDataBean baseEntity) throws Exception {

                        dismissProgressBar();
                        // The status code is mapped to a local message, and when the mapper
                        // returns nothing the server's own msg is shown.
                        int code = baseEntity.getStatus();
                        String error = ErrorCodeMapper.getErrorMessage(RedPacketListActivity.this, code);
                        String errorTips = TextUtils.isEmpty(error) ? baseEntity.getMsg().toString() : error;
                        ToastUtils.show(RedPacketListActivity.this, errorTips);
                    }

                    @Override
                    public void handleError(Throwable t, boolean isRequestError) throws Exception {
                        super.handleError(t, isRequestError);
                        dismissProgressBar();
                    }
                });
    }

    private void showTipsDialog(String tips) {

        // Kept in a field so doSureClick can dismiss it; this activity is registered as the
        // confirm listener.
        tipsDialog = new ProTipsDialog();
        tipsDialog.setContent(tips);
        tipsDialog.setListener(this);
        tipsDialog.show(getFragmentManager(), initTag());

    }

    @Override
    public void doSureClick() {

        // After confirming, paging restarts at page 0, and the rows are replaced when that page
        // arrives.
        if (tipsDialog != null) {
            tipsDialog.dismiss();
            tipsDialog = null;
            pageIndex = 0;
            noMoreData = false;
            loadRedPackets();
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        // The row's status chooses the action: WAITING opens the packet through the API, PREPARING
        // only shows a toast, and any other status opens the web detail page.
        if ("WAITING".equals(records.get(position).getStatus())) {
            openRedPacket(records.get(position).getRedPacketId(),
                    LoginCache.getLogin().getData().getPhone(),
                    String.valueOf(records.get(position).getAmount()),
                    records.get(position).getCoinType());
        } else if ("PREPARING".equals(records.get(position).getStatus())) {
            ToastUtils.show(this, getString(R.string.redpacket_preparing));
        } else {
            intent = new Intent(RedPacketListActivity.this, WebViewActivity.class);
            intent.putExtra("web_key", "web_red_packet_detail_value");
            intent.putExtra("redpacketType", records.get(position).getCoinType());
            intent.putExtra("redpacketRemark", records.get(position).getRemark());

            // Received rows pass redPacketId with type "get", while sent rows pass the row's own
            // id with type "send".
            if (currentTab == 0) {
                intent.putExtra("packetId", records.get(position).getRedPacketId());
                intent.putExtra("type", "get");

            } else {
                intent.putExtra("packetId", records.get(position).getId());
                intent.putExtra("type", "send");
            }
            startActivity(intent);

        }


    }
}
