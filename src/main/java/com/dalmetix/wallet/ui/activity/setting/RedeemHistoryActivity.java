/*
 * Shows the user's redeem records as a paged list, with pull-to-refresh and load-more when
 * scrolling stops on the last row. loadRecords sends the current page, PAGE_SIZE and every
 * non-empty stored address. Its success callback appends or replaces rows, advances page and sets
 * the adapter's footer state. The fields page, loading and noMoreData are shared between the
 * scroll listener, onRefresh, initData and the network callbacks, and they decide whether a
 * further request starts and which page it asks for.
 */
package com.dalmetix.wallet.ui.activity.setting;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dalmetix.wallet.R;
import com.dalmetix.wallet.api.ApiClient;
import com.dalmetix.wallet.api.BaseObserver;
import com.dalmetix.wallet.api.RequestHelper;
import com.dalmetix.wallet.bean.BaseEntity;
import com.dalmetix.wallet.bean.RedeemHistoryBean;
import com.dalmetix.wallet.util.LogUtils;
import com.dalmetix.wallet.util.SpUtils;
import com.dalmetix.wallet.ui.adapter.RedeemHistoryAdapter;
import com.dalmetix.wallet.ui.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.disposables.Disposable;
import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RedeemHistoryActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;

    /**
     * The same list instance is handed to the adapter, so it is changed in place and each change
     * is followed by notifyDataSetChanged.
     */
    private List<RedeemHistoryBean.DataBean.DataListBean> records;

    private RedeemHistoryAdapter adapter;
    private LinearLayoutManager layoutManager;
    /**
     * Written in onScrolled and read in onScrollStateChanged once scrolling settles.
     */
    private int lastVisiblePosition;

    private static final int PAGE_SIZE = 10;
    /**
     * The next zero-based page to request. It rises by one after each successful reply, even an
     * empty one, and onRefresh sets it back to 0.
     */
    private int page = 0;
    /**
     * While true, the scroll listener will not start another request. Both success and failure
     * clear it.
     */
    private boolean loading;
    /**
     * Set once a reply comes back shorter than PAGE_SIZE. Only onRefresh clears it.
     */
    private boolean noMoreData = false;


    @Override
    public int layoutId() {
        return R.layout.activity_redeem_history;
    }

    @Override
    public void initView() {
        ImageButton back = (ImageButton) findViewById(R.id.title_ib_left);
        TextView title = (TextView) findViewById(R.id.tv_user_title);
        title.setText(R.string.redeem_history);
        recyclerView = (RecyclerView) findViewById(R.id.recycleview);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.act_sw_refresh);

        back.setOnClickListener(this);
        refreshLayout.setOnRefreshListener(this);
        setupList();
    }

    private void setupList() {
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        records = new ArrayList<>();
        adapter = new RedeemHistoryAdapter(this, records);
        recyclerView.setAdapter(adapter);
        // Runs after the adapter is created because addLoadMoreFooter hands the footer to the
        // adapter field.
        addLoadMoreFooter(recyclerView);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // load the next page once scrolling stops on the footer
                if (newState == RecyclerView.SCROLL_STATE_IDLE && (lastVisiblePosition + 1) == adapter.getItemCount()) {
                    if (loading || noMoreData) {
                        return;
                    }
                    LogUtils.d("onScrolll---------" + lastVisiblePosition);
                    adapter.setLoadState(RedeemHistoryAdapter.STATE_LOADING);
                    loadRecords();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
            }
        });
    }

    private void addLoadMoreFooter(RecyclerView recyclerView) {
        View loadMoreFooter = LayoutInflater.from(this).inflate(R.layout.layout_recycler_load_more, recyclerView, false);
        adapter.setFooterView(loadMoreFooter);
    }

    @Override
    public void initData() {
        adapter.setLoadState(RedeemHistoryAdapter.STATE_LOADING);
        // The footer is put into the loading state before the first request, page 0.
        loadRecords();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_ib_left:
                finish();
                break;
            default:
                break;

        }
    }

    @Override
    public void onRefresh() {
        // Starts again from page 0, and scroll loading is on again for the pages after it
        page = 0;
        noMoreData = false;
        loadRecords();
    }


    /**
     * Builds the request JSON, for example {"page":2,"size":10,"addresses":[...]}. Addresses are
     * added in the order wallet, btc, eth, ltc, and empty ones are skipped, so storing only wallet
     * and eth sends two entries. If a JSONException occurs, it returns "".
     */
    private String buildRequestBody() {
        JSONObject request = new JSONObject();
        String body = "";
        try {
            request.put("page", page);
            request.put("size", PAGE_SIZE);
            JSONArray array = new JSONArray();
            String wallet = (String) SpUtils.get("walletAddress", "");
            String btc = (String) SpUtils.get("btcAddress", "");
            String eth = (String) SpUtils.get("ethAddress", "");
            String ltc = (String) SpUtils.get("ltcAddress", "");

            if (!TextUtils.isEmpty(wallet)) {
                array.put(wallet);
            }
            if (!TextUtils.isEmpty(btc)) {
                array.put(btc);
            }
            if (!TextUtils.isEmpty(eth)) {
                array.put(eth);
            }
            if (!TextUtils.isEmpty(ltc)) {
                array.put(ltc);
            }

            request.put("addresses", array);
            body = request.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    private void loadRecords() {
        // Cleared when the reply or failure arrives; while true it blocks further scroll loading.
        loading = true;
        String body = buildRequestBody();
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body);
        ApiClient.getApiService2().getConversionRecords(requestBody)
                .compose(RequestHelper.applySchedulers())
                .subscribe(new BaseObserver() {
                    @Override
                    protected void handleSuccess(BaseEntity response) throws Exception {
                        handleSuccess((RedeemHistoryBean) response);
                    }

                    @Override
                    protected void handleFailure(BaseEntity response) throws Exception {
                        handleError((RedeemHistoryBean) response);
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        super.onSubscribe(d);
                        // The subscription is added to the inherited compositeDisposable, so it
                        // can be disposed together with the others held there.
                        compositeDisposable.add(d);
                    }

                    protected void handleSuccess(RedeemHistoryBean response) throws Exception {
                        // getData() is dereferenced directly, so the reply must carry a data
                        // object; only the content list may be null.
                        List<RedeemHistoryBean.DataBean.DataListBean> data = response.getData().getContent();

                        // A short page ends paging. With 7 records, which is fewer than 10,
                        // noMoreData becomes true and the footer shows STATE_NO_MORE. Exactly 10
                        // records leaves it idle, so the next scroll requests the following page,
                        // which may come back empty.
                        if (data == null || data.size() < PAGE_SIZE) {
                            noMoreData = true;
                            adapter.setLoadState(RedeemHistoryAdapter.STATE_NO_MORE);
                        } else {
                            adapter.setLoadState(RedeemHistoryAdapter.STATE_IDLE);

                        }
                        loading = false;
                        // The list is cleared only when page 0's reply arrives, so old rows stay
                        // visible during a refresh and are then replaced.
                        if (page == 0) {
                            records.clear();
                        }
                        if (data != null && data.size() > 0) {
                            records.addAll(data);
                        }
                        adapter.notifyDataSetChanged();
                        page++;
                        refreshLayout.setRefreshing(false);
                    }

                    @Override
                    public void handleError(Throwable e, boolean networkError) throws Exception {
                        // Covers errors raised outside the server's reply, with the networkError
                        // flag. Like the status-failure path below, it leaves page unchanged, so a
                        // retry asks for the same page. It also leaves noMoreData unchanged.
                        super.handleError(e, networkError);
                        loading = false;
                        adapter.setLoadState(RedeemHistoryAdapter.STATE_FAIL);
                        adapter.notifyDataSetChanged();
                        refreshLayout.setRefreshing(false);
                    }

                    protected void handleError(RedeemHistoryBean response) throws Exception {
                        super.handleFailure(response);
                        loading = false;
                        adapter.setLoadState(RedeemHistoryAdapter.STATE_FAIL);
                        adapter.notifyDataSetChanged();
                        refreshLayout.setRefreshing(false);
                    }
                });
    }


}
