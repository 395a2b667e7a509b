/*
 * Shows one wallet asset's balance, its value in the app's money unit and a paged list of its
 * transactions, and starts transfer, receive and QR-scan flows for that asset. initView reads the
 * asset from the intent and picks one of two list setups by chain. initData, onRefresh and event
 * code 8192 then fire the price, balance and list requests. Their observers write into the shared
 * balance, price, page, loading and reachedEnd fields and redraw the header and adapter. Scroll
 * listeners fetch the next page when the list's last item comes into view, and scanned codes are
 * parsed per chain into an address and amount for TransferACTActivity.
 */
package com.dalmetix.wallet.ui.activity;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.dalmetix.wallet.R;
import com.dalmetix.wallet.api.ApiClient;
import com.dalmetix.wallet.api.BaseObserver;
import com.dalmetix.wallet.api.RequestHelper;
import com.dalmetix.wallet.bean.AssetsBalanceBean;
import com.dalmetix.wallet.bean.AssetsBean;
import com.dalmetix.wallet.bean.BaseEntity;
import com.dalmetix.wallet.bean.ObjectDataBean;
import com.dalmetix.wallet.bean.TokenConfigBean;
import com.dalmetix.wallet.bean.TradeListBean;
import com.dalmetix.wallet.bean.TransactionsBean;
import com.dalmetix.wallet.blockchain.achain.ACTHelper;
import com.dalmetix.wallet.blockchain.bitcoin.BitcoinAddressChecker;
import com.dalmetix.wallet.blockchain.ethereum.EthUtils;
import com.dalmetix.wallet.blockchain.ethereum.IcapUtils;
import com.dalmetix.wallet.blockchain.TokenConfigManager;
import com.dalmetix.wallet.blockchain.tx.TransactionUtils;
import com.dalmetix.wallet.record.TxRecordUtil;
import com.dalmetix.wallet.common.BaseApplication;
import com.dalmetix.wallet.common.constants.ResourceIds;
import com.dalmetix.wallet.event.message.EventMessage;
import com.dalmetix.wallet.util.JsonUtil;
import com.dalmetix.wallet.util.LogUtils;
import com.dalmetix.wallet.util.NumberUtils;
import com.dalmetix.wallet.util.SpUtils;
import com.dalmetix.wallet.util.ToastUtils;
import com.dalmetix.wallet.ui.adapter.TransactionRecordAdapter;
import com.dalmetix.wallet.ui.adapter.TransactionsAdapter;
import com.dalmetix.wallet.ui.base.BaseActivity;
import com.squareup.picasso.Picasso;

import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * Serves as its own refresh, click, item-click and EventBus listener. Chains at coinNames 0 and 1
 * use recordAdapter and tradeList; every other chain uses transactionsAdapter and transactionList,
 * and only the pair chosen in initView is ever created.
 */
public class ACTActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener,
        TransactionRecordAdapter.OnRecordItemClickListener, TransactionsAdapter.OnTransactionItemClickListener {

    /**
     * Next page to request, starting at 1. It goes up by one only after a page loads, and resets
     * to 1 on refresh or event 8192, which also makes that page's result replace the list instead
     * of adding to it.
     */
    private int page = 1;
    /**
     * Last visible adapter position, updated on every scroll. The idle-state check compares it
     * with the item count to tell whether the end of the list is showing.
     */
    private int lastVisiblePosition;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private SwipeRefreshLayout refreshLayout;
    private TransactionRecordAdapter recordAdapter;
    private TransactionsAdapter transactionsAdapter;
    /**
     * Backing list for recordAdapter. It exists only for the chains at coinNames 0 and 1, and
     * stays null otherwise.
     */
    private List<TradeListBean.DataBean.DataListBean> tradeList;
    /**
     * Backing list for transactionsAdapter. It exists only for chains outside coinNames 0 and 1.
     */
    private List<TransactionsBean.DataBean.TxsBean> transactionList;
    /**
     * Set once a page comes back with fewer than 10 rows and cleared by a refresh or event 8192,
     * so scrolling fetches no further pages until the list starts again from page 1.
     */
    private boolean reachedEnd = false;
    /**
     * Set before each list request and cleared when it answers, success or failure, so scrolling
     * starts no second load while one is under way.
     */
    private boolean loading;
    /**
     * Wallet address read from SpUtils in initData, used only by loadBalance and loadTradeRecords.
     * loadTransactions and loadTokenBalance look up their own address each time.
     */
    private String address;
    private String tokenName = "";
    /**
     * Starts from the intent's asset and is replaced by each successful balance response. The
     * transfer paths copy it back into assetsBean so the next screen gets the latest figure.
     */
    private double balance = 0;
    /**
     * Seeded from the asset. loadPrice overwrites it only with a non-zero number, so a missing
     * quote keeps the earlier price.
     */
    private double price = 0.0;
    private ImageView coinLogo;
    private TextView balanceText;
    private TextView rmbText;
    private TextView titleText;
    /**
     * Asset passed in as the "customListBean" extra. Its getBlockChain value picks the list type,
     * addresses, request parameters and scan parser throughout the class.
     */
    private AssetsBean.DataBean assetsBean;


    @Override
    public int layoutId() {
        return R.layout.activity_act;
    }

    @Override
    public void initView() {
        // Registering here pairs with the unregister in onDestroy, so onMoonEvent receives events
        // only while the activity exists.
        EventBus.getDefault().register(this);
        initTitleViews();
        // Must run before the branch below and initData, since both read assetsBean's chain.
        // balance and price are shown from these intent values first and replaced when the network
        // answers.
        assetsBean = (AssetsBean.DataBean) getIntent().getSerializableExtra("customListBean");
        tokenName = assetsBean.getName();
        price = assetsBean.getAssetsPrice();
        balance = assetsBean.getAssetsNum();

        // The list setup also inflates the header and finds coinLogo, balanceText and rmbText.
        // Those fields are null until this branch runs, so the three lines that follow depend on
        // it.
        if (ResourceIds.coinNames[0].equals(assetsBean.getBlockChain()) || ResourceIds.coinNames[1].equals(assetsBean.getBlockChain())) {
            setupRecordList();
        } else {
            setupTransactionsList();
        }
        Picasso.with(this).load(assetsBean.getImage()).error(R.mipmap.default_logo).into(coinLogo);
        titleText.setText(tokenName);
        // Same format as the balance observers use, so the header looks the same before and after
        // the first response.
        balanceText.setText(NumberUtils.formatDisplay(NumberUtils.formatAmount(balance) + " " + tokenName));
        rmbText.setText("≈" + NumberUtils.formatMoney(NumberUtils.multiply(balance, price)) + " " + BaseApplication.monetaryUnit);

    }

    /**
     * Runs before either list setup because recyclerView and refreshLayout are found here and used
     * there.
     */
    private void initTitleViews() {
        ImageButton buttonLeft = (ImageButton) findViewById(R.id.title_ib_left);
        ImageView scanIcon = (ImageView) findViewById(R.id.title_icon_right);
        titleText = (TextView) findViewById(R.id.tv_user_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycleview_actTransaction);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.act_sw_refresh);

        // The right title icon is shown only on this screen and opens the QR scanner through
        // onClick.
        scanIcon.setVisibility(View.VISIBLE);

        scanIcon.setOnClickListener(this);
        buttonLeft.setOnClickListener(this);
        refreshLayout.setOnRefreshListener(this);
    }

    /**
     * The views belong to the adapter's header layout, not the activity layout, so they are looked
     * up in the inflated header. The transfer and receive rows route to onClick.
     */
    private void initHeaderViews(View view) {
        coinLogo = (ImageView) view.findViewById(R.id.img_coin_logo);
        balanceText = (TextView) view.findViewById(R.id.tv_act_account);
        rmbText = (TextView) view.findViewById(R.id.tc_act_rmb);
        LinearLayout transLayout = (LinearLayout) view.findViewById(R.id.layout_trans);
        LinearLayout receiveLayout = (LinearLayout) view.findViewById(R.id.layout_receive);
        transLayout.setOnClickListener(this);
        receiveLayout.setOnClickListener(this);

    }

    @Override
    public void initData() {
        // Shows the spinner at once. Only the list observers turn it off, on success or failure;
        // the price and balance calls leave it alone.
        refreshLayout.setRefreshing(true);
        loadPrice();
        // The chains at coinNames 0 and 1 differ only in which stored address they use. Both go
        // through loadBalance and loadTradeRecords, while every other chain uses loadTokenBalance
        // and loadTransactions.
        if (ResourceIds.coinNames[0].equals(assetsBean.getBlockChain())) {//achain
            address = (String) SpUtils.get("walletAddress", "");
            loadBalance();
            loadTradeRecords();
        } else if (ResourceIds.coinNames[1].equals(assetsBean.getBlockChain())) {//ltc
            address = (String) SpUtils.get("ltcAddress", "");
            loadBalance();
            loadTradeRecords();
        } else {
            // The address field stays unset on this path. These two methods read the address
            // themselves.
            loadTokenBalance();
            loadTransactions();
        }

    }

    /**
     * Builds the list for chains outside coinNames 0 and 1, with a header holding the balance
     * views and a footer showing the load state. It then attaches a scroll listener that loads the
     * next page.
     */
    private void setupTransactionsList() {
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        transactionList = new ArrayList<>();
        transactionsAdapter = new TransactionsAdapter(this, transactionList, assetsBean);
        transactionsAdapter.setOnItemClickListener(this);
        // Starts in the loading state, because initData requests page 1 right after this.
        transactionsAdapter.setLoadState(TransactionsAdapter.STATE_LOADING);
        recyclerView.setAdapter(transactionsAdapter);
        //add header
        View header = LayoutInflater.from(this).inflate(R.layout.head_recycle_account, recyclerView, false);
        transactionsAdapter.setHeaderView(header);
        //add footer
        View footer = LayoutInflater.from(this).inflate(R.layout.layout_recycler_load_more, recyclerView, false);
        // The header must be set before initHeaderViews reads it back through getHeaderView.
        transactionsAdapter.setFooterView(footer);
        //init header view
        initHeaderViews(transactionsAdapter.getHeaderView());

        // load more
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Fires when scrolling stops with the last adapter item, the footer if the adapter
                // counts it, in view. For example, with 12 items and lastVisiblePosition 11, 11 +
                // 1 == 12 starts a load unless one is already running or the last page has come
                // in.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && lastVisiblePosition + 1 == transactionsAdapter.getItemCount()) {
                    if (!loading && !reachedEnd) {
                        LogUtils.d("onScrolll---------" + lastVisiblePosition);
                        transactionsAdapter.setLoadState(TransactionsAdapter.STATE_LOADING);
                        loadTransactions();
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // findLastVisibleItemPosition needs the layout pass done, so it is read while
                // scrolling and kept for the idle check above.
                lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
            }
        });
    }

    /**
     * Same structure as setupTransactionsList but for the chains at coinNames 0 and 1, using
     * recordAdapter, tradeList and loadTradeRecords.
     */
    private void setupRecordList() {
        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);
        tradeList = new ArrayList<>();
        recordAdapter = new TransactionRecordAdapter(this, tradeList, assetsBean);
        recordAdapter.setOnItemClickListener(this);
        recordAdapter.setLoadState(TransactionRecordAdapter.STATE_LOADING);
        recyclerView.setAdapter(recordAdapter);
        // The header and footer must be attached before initHeaderViews below reads the header
        // from recordAdapter.
        addHeaderView(recyclerView);
        addFooterView(recyclerView);
        initHeaderViews(recordAdapter.getHeaderView());

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE && lastVisiblePosition + 1 == recordAdapter.getItemCount()) {
                    if (!loading && !reachedEnd) {
                        LogUtils.d("onScrolll---------" + lastVisiblePosition);
                        recordAdapter.setLoadState(TransactionRecordAdapter.STATE_LOADING);
                        loadTradeRecords();
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
            }
        });
    }

    /**
     * Uses recordAdapter only, so it must be called after recordAdapter has been created.
     */
    private void addHeaderView(RecyclerView recyclerView) {
        View header = LayoutInflater.from(this).inflate(R.layout.head_recycle_account, recyclerView, false);
        recordAdapter.setHeaderView(header);
    }

    /**
     * The footer layout shows the adapter's load state: loading, idle, no more or failed.
     */
    private void addFooterView(RecyclerView recyclerView) {
        View footer = LayoutInflater.from(this).inflate(R.layout.layout_recycler_load_more, recyclerView, false);
        recordAdapter.setFooterView(footer);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_ib_left:
                finish();
                break;
            case R.id.title_icon_right:
                customScan();
                break;
            case R.id.layout_trans:
                // Writing the current balance into assetsBean first lets TransferACTActivity see
                // the latest fetched value, not the one from the original intent. The request code
                // 1 result then comes back through onActivityResult.
                intent = new Intent(ACTActivity.this, TransferACTActivity.class);
                assetsBean.setAssetsNum(balance);
                intent.putExtra("customListBean", assetsBean);
                startActivityForResult(intent, 1);
                break;
            case R.id.layout_receive:
                // The receive screen gets assetsBean as it is, without the balance update the
                // transfer path makes.
                intent = new Intent(ACTActivity.this, ReceiveACTActivity.class);
                intent.putExtra("customListBean", assetsBean);
                startActivity(intent);
                break;
            default:
                break;
        }

    }

    @Override
    public void onItemClick(View v, int position) {
        // position indexes the same list the adapter was built on. Which list that is depends on
        // the chain test used in initView.
        intent = new Intent(ACTActivity.this, AccountDetailActivity.class);
        if (ResourceIds.coinNames[0].equals(assetsBean.getBlockChain()) || ResourceIds.coinNames[1].equals(assetsBean.getBlockChain())) {
            intent.putExtra("tradeData", tradeList.get(position));
        } else {
            intent.putExtra("tradeData", transactionList.get(position));
        }
        intent.putExtra("customListBean", assetsBean);
        startActivity(intent);
    }

    /**
     * Scan results arrive in onActivityResult, where IntentIntegrator.parseActivityResult pulls
     * them out.
     */
    public void customScan() {
        new IntentIntegrator(this)
                .setOrientationLocked(false)
                .setCaptureActivity(CustomScanActivity.class) // 使用自定义的扫描界面
                .initiateScan(); // 初始化扫描
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns null for results that are not from the scanner, so the transfer screen's request
        // code 1 result falls through and does nothing.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);

        if (result != null) {
            // 处理扫描结果
            if (result.getContents() == null) {
                LogUtils.d(initTag() + "扫描内容为空");

            } else {
                String input = result.getContents();
                LogUtils.d(initTag() + "扫描内容" + input);

                // Picks the parser by chain. A chain that matches none of these indices ignores
                // the scan silently.
                if (ResourceIds.coinNames[2].equals(assetsBean.getBlockChain()) || ResourceIds.coinNames[3].equals(assetsBean.getBlockChain())) {
                    handleBitcoinScan(input);
                } else if (ResourceIds.coinNames[0].equals(assetsBean.getBlockChain())) {
                    handleAchainScan(input);
                } else if (ResourceIds.coinNames[4].equals(assetsBean.getBlockChain()) || ResourceIds.coinNames[5].equals(assetsBean.getBlockChain())) {
                    handleEthereumScan(input);
                } else if (ResourceIds.coinNames[1].equals(assetsBean.getBlockChain())) {
                    handleLitecoinScan(input);
                }

            }
        }
    }

    /**
     * Accepts either a bare address or an address followed directly by "money:" and an amount. The
     * address is checked with ACTHelper before the transfer screen opens.
     */
    private void handleAchainScan(String input) {
        String address = "";
        String money = "";
        if (input.contains("money:")) {
            // Cuts at "money" rather than "money:", which still ends the address at the same
            // character.
            address = input.substring(0, input.indexOf("money"));
            // 6 is the length of "money:". For example, "ABCmoney:12.5" gives address "ABC" and
            // money "12.5".
            money = input.substring(input.indexOf("money:") + 6, input.length());
        } else {
            address = input;
        }
        LogUtils.d("address---" + address + "--money---" + money);

        if (ACTHelper.isValidAddress(address)) {
            intent = new Intent(ACTActivity.this, TransferACTActivity.class);
            assetsBean.setAssetsNum(balance);
            intent.putExtra("customListBean", assetsBean);
            intent.putExtra("transAddr", address);
            intent.putExtra("transMoney", money);
            startActivity(intent);
        } else {
            ToastUtils.show(this, getString(R.string.invalid_address));
        }
    }

    /**
     * Takes either a bare address or a "bitcoin:" URI with an optional "?amount=" and an optional
     * "&token=" after it.
     */
    private void handleBitcoinScan(String input) {
        String address = input;
        String money = "";
        // Without the "bitcoin:" prefix the whole input is treated as the address and money stays
        // empty.
        if (input.contains("bitcoin:")) {
            if (input.contains("?amount=")) {
                // 8 is the length of both "bitcoin:" and "?amount=". For example,
                // "bitcoin:1Abc?amount=0.5&token=X" gives address "1Abc" and money "0.5".
                address = input.substring(input.indexOf("bitcoin:") + 8, input.indexOf("?amount="));
                if (input.contains("&token=")) {
                    money = input.substring(input.indexOf("?amount=") + 8, input.indexOf("&token="));
                } else {
                    money = input.substring(input.indexOf("?amount=") + 8, input.length());
                }
            } else {
                // A prefixed URI with no amount keeps everything after "bitcoin:" as the address.
                address = input.substring(input.indexOf("bitcoin:") + 8, input.length());
            }
        }
        if (BitcoinAddressChecker.isValidAddress(address)) {
            intent = new Intent(ACTActivity.this, TransferACTActivity.class);
            assetsBean.setAssetsNum(balance);
            intent.putExtra("customListBean", assetsBean);
            intent.putExtra("transAddr", address);
            intent.putExtra("transMoney", money);
            startActivity(intent);
        } else {
            ToastUtils.show(this, getString(R.string.invalid_address));
        }
    }

    /**
     * Reads the address from an "iban:" or "ethereum:" URI or from a bare string. An ICAP value is
     * turned into a plain address before EthUtils checks it.
     */
    private void handleEthereumScan(String input) {
        String address = "";
        String money = "";
        String prefix = "";
        // "iban:" is tested first, so an input containing both prefixes is parsed with "iban:".
        if (input.contains("iban:")) {
            prefix = "iban:";
        } else if (input.contains("ethereum:")) {
            prefix = "ethereum:";
        }
        // prefix is empty only when neither scheme was found, and then the raw input is the
        // candidate address.
        if (!TextUtils.isEmpty(prefix)) {
            if (input.contains("?amount=")) {
                // For example, "ethereum:0xAb?amount=2" gives address "0xAb" and money "2". The +8
                // skips "?amount=".
                address = input.substring(input.indexOf(prefix) + prefix.length(), input.indexOf("?amount="));
                if (input.contains("&token=")) {
                    money = input.substring(input.indexOf("?amount=") + 8, input.indexOf("&token="));
                } else {
                    money = input.substring(input.indexOf("?amount=") + 8, input.length());
                }
            } else {
                address = input.substring(input.indexOf(prefix) + prefix.length(), input.length());
            }
        } else {
            address = input;
        }
        // Runs before the address check, so both an ICAP code and a plain address can reach the
        // transfer screen.
        if (IcapUtils.isValidIcap(address)) {
            address = IcapUtils.icapToAddress(address);
        }
        if (EthUtils.isValidAddress(address)) {
            intent = new Intent(ACTActivity.this, TransferACTActivity.class);
            assetsBean.setAssetsNum(balance);
            intent.putExtra("customListBean", assetsBean);
            intent.putExtra("transAddr", address);
            intent.putExtra("transMoney", money);
            startActivity(intent);
        } else {
            ToastUtils.show(this, getString(R.string.invalid_address));
        }
    }

    /**
     * Same parsing as handleBitcoinScan but with the "litecoin:" prefix, and the address is
     * checked by TransactionUtils.
     */
    private void handleLitecoinScan(String input) {
        String address = input;
        String money = "";
        if (input.contains("litecoin:")) {
            if (input.contains("?amount=")) {
                // 9 is the length of "litecoin:". "litecoin:LXyz?amount=3" gives address "LXyz"
                // and money "3".
                address = input.substring(input.indexOf("litecoin:") + 9, input.indexOf("?amount="));
                if (input.contains("&token=")) {
                    money = input.substring(input.indexOf("?amount=") + 8, input.indexOf("&token="));
                } else {
                    money = input.substring(input.indexOf("?amount=") + 8, input.length());
                }
            } else {
                address = input.substring(input.indexOf("litecoin:") + 9, input.length());
            }
        }
        if (TransactionUtils.isValidAddress(address)) {
            intent = new Intent(ACTActivity.this, TransferACTActivity.class);
            assetsBean.setAssetsNum(balance);
            intent.putExtra("customListBean", assetsBean);
            intent.putExtra("transAddr", address);
            intent.putExtra("transMoney", money);
            startActivity(intent);
        } else {
            ToastUtils.show(this, getString(R.string.invalid_address));
        }
    }

    /**
     * Fetches the balance for the address field and tokenName from the second API service, then
     * redraws both header amounts. It needs initData to have set the address first.
     */
    private void loadBalance() {
        ApiClient.getApiService2()
                .getAssetsBalance(address, tokenName)
                .compose(RequestHelper.applySchedulers())
                .subscribe(new BaseObserver() {
                    @Override
                    protected void handleSuccess(BaseEntity entity) throws Exception {
                        showBalance((AssetsBalanceBean) entity);
                    }

                    protected void showBalance(AssetsBalanceBean t) throws Exception {
                        // Double.valueOf throws on a null or non-numeric balance. That escapes
                        // through handleSuccess's throws clause and leaves the header unchanged.
                        balance = Double.valueOf(t.getData().getBalance());
                        // Repeats the header format from initView so the text only changes when
                        // the number does.
                        balanceText.setText(NumberUtils.formatDisplay(NumberUtils.formatAmount(balance) + " " + tokenName));
                        LogUtils.d("getbalance---" + NumberUtils.multiply(balance, price));
                        rmbText.setText("≈" + NumberUtils.formatMoney(NumberUtils.multiply(balance, price)) + " " + BaseApplication.monetaryUnit);

                    }

                    @Override
                    public void handleError(Throwable t, boolean isNetWorkError) throws Exception {

                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        super.onSubscribe(d);
                        compositeDisposable.add(d);
                    }
                });
    }

    /**
     * Fetches all prices in the current money unit and picks the entry keyed by tokenName. It is
     * fired in parallel with the balance call, and each response recomputes rmbText from the
     * latest balance and price, so either order gives the same result.
     */
    private void loadPrice() {
        ApiClient.getApiService2()
                .getPrices(BaseApplication.monetaryUnit)
                .compose(RequestHelper.applySchedulers())
                .subscribe(new BaseObserver() {
                    @Override
                    protected void handleSuccess(BaseEntity entity) throws Exception {
                        showPrice((ObjectDataBean) entity);
                    }

                    protected void showPrice(ObjectDataBean t) throws Exception {
                        String jsonValue = JsonUtil.toJson(t.getData());
                        JSONObject jsonObject = new JSONObject(jsonValue);
                        // optDouble gives NaN for a missing or non-numeric key. Both NaN and 0
                        // leave price at its earlier value, so a token with no quote keeps the
                        // price that came with the intent.
                        if (!Double.isNaN(jsonObject.optDouble(tokenName)) && jsonObject.optDouble(tokenName) != 0) {
                            price = jsonObject.optDouble(tokenName);
                        }
                        LogUtils.d("getprice---" + NumberUtils.multiply(balance, price));
                        rmbText.setText("≈" + NumberUtils.formatMoney(NumberUtils.multiply(balance, price)) + " " + BaseApplication.monetaryUnit);

                    }

                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                        compositeDisposable.add(d);
                    }
                });
    }

    /**
     * Requests the balance for chains outside coinNames 0 and 1 with a JSON body holding
     * tokentype, the stored address for the chain and, for tokens, the contract address.
     */
    private void loadTokenBalance() {
        Map<String, String> params = new HashMap<>();
        params.put("tokentype", tokenName);

        if (ResourceIds.coinNames[2].equals(assetsBean.getBlockChain()) || ResourceIds.coinNames[3].equals(assetsBean.getBlockChain())) {//bitcoin
            params.put("address", (String) SpUtils.get("btcAddress", ""));
        } else if (ResourceIds.coinNames[4].equals(assetsBean.getBlockChain()) || ResourceIds.coinNames[5].equals(assetsBean.getBlockChain())) {
            params.put("address", (String) SpUtils.get("ethAddress", ""));
            // Only tokens at coinNames 5 other than "ETH" send contractaddress, matching the ERC20
            // branch in the response below.
            if (ResourceIds.coinNames[5].equals(assetsBean.getBlockChain()) && !"ETH".equals(tokenName)) {
                params.put("contractaddress", assetsBean.getContractId());
            }
        }
        ApiClient.getApiService()
                .getBalance(RequestHelper.createJsonBody(params))
                .compose(RequestHelper.applySchedulers())
                .subscribe(new BaseObserver() {
                    @Override
                    protected void handleSuccess(BaseEntity entity) throws Exception {
                        showBalance((AssetsBalanceBean) entity);
                    }

                    protected void showBalance(AssetsBalanceBean t) throws Exception {
                        // When isBalance_updated is false the old balance stays, but rmbText below
                        // is still recomputed with the possibly newer price.
                        if (t.getData().isBalance_updated()) {
                            if (ResourceIds.coinNames[2].equals(assetsBean.getBlockChain()) || ResourceIds.coinNames[3].equals(assetsBean.getBlockChain())) {//bitcoin
                                // The raw value is scaled down by 0.00000001, so a raw 150000000
                                // becomes 1.5.
                                balance = NumberUtils.multiply(Double.valueOf(t.getData().getBalance()), 0.00000001);
                            } else {//ethereum or token(erc20)
                                if (ResourceIds.coinNames[5].equals(assetsBean.getBlockChain()) && !"ETH".equals(tokenName)) {//erc20
                                    TokenConfigBean.DataBean.TokensBean tokenFound = TokenConfigManager.getInstance().findToken(assetsBean.getBlockChain(), assetsBean.getContractId());
                                    // The raw integer is divided by 10 raised to the token's
                                    // configured decimal. With decimal 6, a raw 2500000 becomes
                                    // 2.5.
                                    balance = NumberUtils.divide(Double.valueOf(t.getData().getBalance()), Math.pow(10, tokenFound.getDecimal()), 10);
                                } else {//ethereum
                                    balance = Double.valueOf(t.getData().getBalance());
                                }
                            }
                            balanceText.setText(NumberUtils.formatDisplay(NumberUtils.formatAmount(balance) + " " + tokenName));
                        }
                        // Recomputed on every response so the fiat figure follows any price
                        // loadPrice has stored meanwhile.
                        rmbText.setText("≈" + NumberUtils.formatMoney(NumberUtils.multiply(balance, price)) + " " + BaseApplication.monetaryUnit);

                    }

                    @Override
                    public void handleError(Throwable t, boolean isNetWorkError) throws Exception {

                    }

                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                        compositeDisposable.add(d);
                    }
                });
    }


    /**
     * Requests one page of 10 records for the address field, using the current page. On success it
     * merges the page into tradeList and moves page forward; on either failure path it only clears
     * loading and shows the failed footer.
     */
    private void loadTradeRecords() {
        loading = true;
        ApiClient.getApiService2()
                .getTradeList(address, 10, page, tokenName)
                .compose(RequestHelper.applySchedulers())
                .subscribe(new BaseObserver() {
                    @Override
                    protected void handleSuccess(BaseEntity entity) throws Exception {
                        showTrades((TradeListBean) entity);
                    }

                    @Override
                    protected void handleFailure(BaseEntity entity) throws Exception {
                        handleTradesError((TradeListBean) entity);
                    }

                    protected void showTrades(TradeListBean t) throws Exception {
                        List<TradeListBean.DataBean.DataListBean> list = t.getData().getDataList();
                        // A short page, including an empty one, marks the end. A full page of 10
                        // leaves the footer idle, so a further scroll asks for the next page even
                        // if that page turns out to be empty.
                        if (list.size() < 10) {//last page
                            reachedEnd = true;
                            recordAdapter.setLoadState(TransactionRecordAdapter.STATE_NO_MORE);
                        } else {
                            recordAdapter.setLoadState(TransactionRecordAdapter.STATE_IDLE);
                        }
                        loading = false;
                        // Page 1 replaces the list, which is how a refresh drops old rows. Later
                        // pages are appended.
                        if (page == 1) {
                            tradeList.clear();
                        }
                        String contractAddress = "";
                        // Only tokens on the coinNames 0 chain other than "ACT" pass their
                        // contract ID to the merge step; otherwise an empty string is passed.
                        if (ResourceIds.coinNames[0].equals(assetsBean.getBlockChain()) && !"ACT".equals(tokenName)) {
                            contractAddress = assetsBean.getContractId();
                        }
                        // The server page goes through TxRecordUtil.mergeTrades together with the
                        // chain, token, contract and page number, and only its result is added to
                        // the list.
                        List<TradeListBean.DataBean.DataListBean> merged = TxRecordUtil.getInstance().mergeTrades(assetsBean.getBlockChain(), tokenName, contractAddress, list, page);
                        tradeList.addAll(merged);
                        recordAdapter.notifyDataSetChanged();
                        // Moves forward only after a successful page, so a failed load asks for
                        // the same page again next time.
                        page++;
                        refreshLayout.setRefreshing(false);
                    }

                    @Override
                    public void handleError(Throwable t, boolean isNetWorkError) throws Exception {
                        // Load state 4 is the error footer; scrolling to it may try again.
                        loading = false;
                        recordAdapter.setLoadState(TransactionRecordAdapter.STATE_FAILED);
                        recordAdapter.notifyDataSetChanged();
                        refreshLayout.setRefreshing(false);
                    }

                    // Runs the base failure handling first, then resets the same state handleError
                    // does, so a failed server reply and a network error leave the screen alike.
                    protected void handleTradesError(TradeListBean baseEntity) throws Exception {
                        super.handleFailure(baseEntity);
                        loading = false;
                        recordAdapter.setLoadState(TransactionRecordAdapter.STATE_FAILED);
                        recordAdapter.notifyDataSetChanged();
                        refreshLayout.setRefreshing(false);
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        super.onSubscribe(d);
                        compositeDisposable.add(d);
                    }
                });
    }

    /**
     * Paged version of the records load for chains outside coinNames 0 and 1. It sends address,
     * tokentype, page and pagesize 10 as a JSON body and shares page, loading and reachedEnd with
     * the rest of the class.
     */
    private void loadTransactions() {
        loading = true;
        Map<String, String> params = new HashMap<>();
        // Stays null for a chain matching neither branch, and the null is then put into the map as
        // the address value.
        String address = null;
        if (ResourceIds.coinNames[2].equals(assetsBean.getBlockChain()) || ResourceIds.coinNames[3].equals(assetsBean.getBlockChain())) {//bitcoin
            address = (String) SpUtils.get("btcAddress", "");
        } else if (ResourceIds.coinNames[4].equals(assetsBean.getBlockChain()) || ResourceIds.coinNames[5].equals(assetsBean.getBlockChain())) {
            address = (String) SpUtils.get("ethAddress", "");
            if (ResourceIds.coinNames[5].equals(assetsBean.getBlockChain()) && !"ETH".equals(tokenName)) {
                params.put("contractaddress", assetsBean.getContractId());
            }
        }
        params.put("address", address);
        params.put("tokentype", tokenName);
        // The page counter is sent as text, for example "2" for the second scroll load after a
        // fresh start.
        params.put("page", String.valueOf(page));
        params.put("pagesize", "10");
        ApiClient.getApiService()
                .getTransactions(RequestHelper.createJsonBody(params))
                .compose(RequestHelper.applySchedulers())
                .subscribe(new BaseObserver() {
                    @Override
                    protected void handleSuccess(BaseEntity entity) throws Exception {
                        showTransactions((TransactionsBean) entity);
                    }

                    @Override
                    protected void handleFailure(BaseEntity entity) throws Exception {
                        handleTransactionsError((TransactionsBean) entity);
                    }

                    protected void showTransactions(TransactionsBean t) throws Exception {
                        List<TransactionsBean.DataBean.TxsBean> list = t.getData().getTxs();
                        // Same end-of-list rule as the records list: fewer than 10 rows sets
                        // reachedEnd and shows the no-more footer.
                        if(list.size()<10){
                            reachedEnd = true;
                            transactionsAdapter.setLoadState(TransactionsAdapter.STATE_NO_MORE);
                        }else{
                            transactionsAdapter.setLoadState(TransactionsAdapter.STATE_IDLE);
                        }
                        loading = false;
                        // A request for page 1, from initData, a refresh or event 8192, clears the
                        // old rows before the merged page is added.
                        if (page == 1) {
                            transactionList.clear();
                        }
                        String contractAddress = "";
                        // The contract ID goes to the merge step only for non-"ETH" tokens at
                        // coinNames 5, the same rule used when building the request.
                        if (ResourceIds.coinNames[5].equals(assetsBean.getBlockChain()) && !"ETH".equals(tokenName)) {
                            contractAddress = assetsBean.getContractId();
                        }
                        List<TransactionsBean.DataBean.TxsBean> merged = TxRecordUtil.getInstance().mergeTransactions(assetsBean.getBlockChain(), tokenName, contractAddress, list, page);
                        transactionList.addAll(merged);
                        transactionsAdapter.notifyDataSetChanged();
                        // Advancing only here means a failed page is requested again by the next
                        // scroll or refresh.
                        page++;
                        refreshLayout.setRefreshing(false);
                    }

                    @Override
                    public void handleError(Throwable t, boolean isNetWorkError) throws Exception {
                        loading = false;
                        transactionsAdapter.setLoadState(TransactionsAdapter.STATE_FAILED);
                        transactionsAdapter.notifyDataSetChanged();
                        refreshLayout.setRefreshing(false);
                    }

                    protected void handleTransactionsError(TransactionsBean baseEntity) throws Exception {
                        super.handleFailure(baseEntity);
                        loading = false;
                        transactionsAdapter.setLoadState(TransactionsAdapter.STATE_FAILED);
                        transactionsAdapter.notifyDataSetChanged();
                        refreshLayout.setRefreshing(false);
                    }

                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                        compositeDisposable.add(d);
                    }
                });

    }

    /**
     * Pull-to-refresh restarts from page 1 and turns scroll loading on again. It does not clear loading.
     */
    @Override
    public void onRefresh() {
        LogUtils.d("-------refresh-----------");
        // Page 1 makes the next list response replace the rows, and clearing reachedEnd lets
        // scroll loading work again after a short last page.
        page = 1;
        reachedEnd = false;
        // Same request set as initData except that the stored address is not read again. The
        // balance and list calls reuse the address initData stored.
        loadPrice();
        if (ResourceIds.coinNames[0].equals(assetsBean.getBlockChain()) || ResourceIds.coinNames[1].equals(assetsBean.getBlockChain())) {
            loadBalance();
            loadTradeRecords();
        } else {
            loadTokenBalance();
            loadTransactions();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the register in initView, so the activity is no longer a subscriber once it is
        // destroyed.
        EventBus.getDefault().unregister(this);
    }

    /**
     * ThreadMode.MAIN delivers the event on the main thread, which the view and adapter updates
     * below need.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMoonEvent(EventMessage event) {
        // Only code 8192 is handled; other codes are ignored. It resets paging the same way
        // onRefresh does and also shows the refresh spinner, which the list observers then turn
        // off.
        if (event.code == 8192) {
            page = 1;
            reachedEnd = false;
            refreshLayout.setRefreshing(true);
            loadPrice();
            if (ResourceIds.coinNames[0].equals(assetsBean.getBlockChain()) || ResourceIds.coinNames[1].equals(assetsBean.getBlockChain())) {
                loadBalance();
                loadTradeRecords();
            } else {
                loadTokenBalance();
                loadTransactions();
            }
        }
    }
}
