/*
 * Sends one asset, passed in by the caller, on whichever chain its name matches in coinNames.
 * Setup fixes the chain's fee, fraction limit and minimum amount, and loads the balances that
 * later checks use. Transfer validates amount, balances and address, then a pay dialog takes a
 * password. pwdInputFinish copies the form into toAddress and amountText, and signAndSend derives
 * a key from the stored mnemonic on a worker thread. Each chain's sender builds or signs a
 * transaction and pushes it through broadcastTx or submitSignedTx, which may record history, post
 * event 8192 and close the screen. Scanned QR text fills the form through per-chain parsers.
 */
package com.dalmetix.wallet.ui.activity;

import android.content.Intent;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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
import com.dalmetix.wallet.bean.trade.TradeResultBean;
import com.dalmetix.wallet.blockchain.FeeManager;
import com.dalmetix.wallet.blockchain.TokenConfigManager;
import com.dalmetix.wallet.blockchain.account.HdExtendedKey;
import com.dalmetix.wallet.blockchain.account.MnemonicManager;
import com.dalmetix.wallet.blockchain.achain.ACTAccount;
import com.dalmetix.wallet.blockchain.achain.ACTHelper;
import com.dalmetix.wallet.blockchain.achain.ACTRecipient;
import com.dalmetix.wallet.blockchain.bitcoin.BitcoinAddressChecker;
import com.dalmetix.wallet.blockchain.bitcoin.BitcoinKey;
import com.dalmetix.wallet.blockchain.bitcoin.UnspentOutput;
import com.dalmetix.wallet.blockchain.ethereum.EthUtils;
import com.dalmetix.wallet.blockchain.ethereum.IcapUtils;
import com.dalmetix.wallet.blockchain.ethereum.KeyPair;
import com.dalmetix.wallet.blockchain.ethereum.TxOptions;
import com.dalmetix.wallet.blockchain.ethereum.TxRequest;
import com.dalmetix.wallet.blockchain.tx.Address;
import com.dalmetix.wallet.blockchain.tx.TransactionUtils;
import com.dalmetix.wallet.blockchain.utxo.LitecoinHelper;
import com.dalmetix.wallet.record.TxRecordUtil;
import com.dalmetix.wallet.common.ActivityRouter;
import com.dalmetix.wallet.event.EventPoster;
import com.dalmetix.wallet.util.CryptoUtils;
import com.dalmetix.wallet.util.JsonUtil;
import com.dalmetix.wallet.util.LogUtils;
import com.dalmetix.wallet.util.NumberUtils;
import com.dalmetix.wallet.util.SpUtils;
import com.dalmetix.wallet.util.ToastUtils;
import com.dalmetix.wallet.ui.base.BaseActivity;
import com.dalmetix.wallet.widget.dialog.ProTipsDialog;
import com.dalmetix.wallet.widget.dialog.SelectFeeDialog;
import com.dalmetix.wallet.widget.dialog.TransPayDialog;

import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

import static com.dalmetix.wallet.common.constants.ResourceIds.coinNames;
import static com.dalmetix.wallet.widget.dialog.SelectFeeDialog.feeLevels;

/**
 * 功能：转账
 */
public class TransferACTActivity extends BaseActivity implements View.OnClickListener, ProTipsDialog.SureClickListener, SelectFeeDialog.FeeSelectListener, TransPayDialog.TransPayCallback {

    private TextView balanceText;
    private TextView feeText;
    private EditText addressEdit;
    private EditText moneyEdit;
    private TextView tipsText;
    private RelativeLayout selectFeeLayout;
    private ImageView feeArrowImage;
    private TextView feeTypeText;

    /**
     * Spendable balance of the asset itself, in whole coin units. It starts from the intent's
     * asset number and is replaced by loadBalance or loadTokenBalance once the server answers.
     * Every balance check in validateAndSend and validateTransfer compares against it.
     */
    private double balance;
    /**
     * ACT balance, filled only when a non-ACT token on the coinNames[0] chain is opened.
     * validateAndSend refuses to send such a token unless this is at least 0.02, the flat fee
     * shown for those tokens.
     */
    private double actBalance = 0;
    /**
     * ETH balance that pays for contract tokens on the coinNames[5] chain. validateTransfer
     * rejects the send when it is below fee, and it stays 0 until loadEthBalance gets an updated
     * balance.
     */
    private double ethBalance = 0;
    /**
     * Network fee in whole coin units, shown in feeText and added to the amount in the pay dialog.
     * It is fixed per chain in setupAssetInfo, or computed from feeRate or gasPrice when rates
     * load or the user picks a level. It stays 0 if rates never arrive.
     */
    private float fee = 0;
    /**
     * Sender address, read from SpUtils under a key that initData chooses per chain. It is used
     * for balance, unspent-output and nonce queries, and as the from side of saved records.
     */
    private String ownAddress;
    /**
     * Holds the form's address and amount as copied in pwdInputFinish. The worker threads and
     * network callbacks that build and record the transaction read these fields rather than the
     * edit texts.
     */
    private String toAddress = "";
    private String amountText = "";
    private String tokenName = "";
    /**
     * Fee level last chosen in SelectFeeDialog. It starts at feeLevels[1], which checkClick maps
     * to the normal rate, so it matches the normal rate that loadFeeRate applies first.
     */
    private String selectedFeeLevel = feeLevels[1];
    /**
     * Rate taken from feeRates for the chosen level. For BTC it drives fee and, truncated to a
     * long, the rate passed to buildTxWithFee. For other tokens it is scaled by 10^9 into
     * gasPrice.
     */
    private float feeRate;

    /**
     * A new dialog is created on each showPayDialog call. signAndSend later reads the entered
     * password from it, so this field must still hold the instance that called pwdInputFinish.
     */
    private TransPayDialog payDialog;
    /**
     * Gas price after scaling by 10^9, used for the displayed fee and in the TxRequest and
     * TxOptions of signEthereumTx. Example: a configured 20 becomes 20000000000.
     */
    private long gasPrice;

    private AssetsBean.DataBean assetData;
    /**
     * Token settings, looked up in setupAssetInfo only for the coinNames[4] and coinNames[5]
     * chains. Gas limit, decimals, contract id and symbol all come from here.
     */
    private TokenConfigBean.DataBean.TokensBean tokenConfig;
    /**
     * Fast, normal and slow rates from FeeManager. Only a successful loadFeeRate sets this, and
     * checkClick reads it, so the fee dialog's choices depend on the rates having loaded.
     */
    FeeManager.FeeEstimate feeRates;
    /**
     * Most digits amountFilter accepts after the decimal point. setupAssetInfo raises it to 8 for
     * several chains, or sets it to the token's own decimals when those are 1 to 8.
     */
    private int decimalLimit = 5;
    /**
     * Smallest amount onClick accepts: 0.001 on the coinNames[1] chain, otherwise 0.00001.
     */
    private double minAmount = 0.00001;

    @Override
    public int layoutId() {
        return R.layout.activity_transfer_act;
    }

    @Override
    public void initView() {
        // Views and listeners are bound first, because the tips text set below and all later setup
        // write into those views.
        bindViews();

        String tipsKey = getString(R.string.tips);
        // Prefixes the tips text with the localized tips label and colors only that label, from
        // index 0 to its length. The line stays hidden unless setupAssetInfo finds the QTUM token.
        tipsText.setText(NumberUtils.colorText(tipsKey + " " + getResources().getString(R.string.QTUM_trans_tips),
                0, tipsKey.length(), getResources().getColor(R.color.main_brown)));

    }

    private void bindViews() {
        // Looks up each widget once. Widgets that later code updates are kept in fields; the back
        // button, scan image, base layout and transfer button only need this activity as their
        // click listener, so they stay local.
        ImageButton backBtn = findViewById(R.id.title_ib_left);
        TextView titleTv = findViewById(R.id.tv_user_title);
        titleTv.setText(R.string.transfer_accounts);
        ImageView sysImgBtn = findViewById(R.id.img_transfer_sys);
        LinearLayout baseLyout = findViewById(R.id.trans_base_layout);
        tipsText = findViewById(R.id.qtum_tips);
        balanceText = findViewById(R.id.tv_balance);
        feeText = findViewById(R.id.tv_tran_fee);
        addressEdit = findViewById(R.id.et_transferAddress);
        moneyEdit = findViewById(R.id.et_transferACT);
        Button transferBtn = findViewById(R.id.btn_transfer);
        selectFeeLayout = findViewById(R.id.layout_select_fee);
        feeArrowImage = findViewById(R.id.img_fee_click);
        feeTypeText = findViewById(R.id.tv_fee_type);

        backBtn.setOnClickListener(this);
        sysImgBtn.setOnClickListener(this);
        transferBtn.setOnClickListener(this);
        // A tap on the base layout hides the keyboard; onClick handles it.
        baseLyout.setOnClickListener(this);

        addressEdit.addTextChangedListener(addressWatcher);
        moneyEdit.addTextChangedListener(amountWatcher);
        // The amount field gets both the watcher and the fraction filter. The filter reads
        // decimalLimit at input time, so a limit that setupAssetInfo sets afterwards still
        // applies.
        moneyEdit.setFilters(new InputFilter[]{amountFilter});
    }

    TextWatcher addressWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };


    TextWatcher amountWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Fires only when a single character typed at position 0 leaves the whole field equal
            // to "0" or ".". The text then becomes "0." with the cursor after the point. Example:
            // typing "." into an empty field yields "0.". Typing "0" in front of "5" does not
            // match, because the whole text is then "05".
            if (start == 0 && count == 1 && (TextUtils.equals(s, "0") || TextUtils.equals(s, "."))) {
                moneyEdit.setText("0.");
                moneyEdit.setSelection(2);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    InputFilter amountFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Deletions arrive with an empty source; returning null leaves them unchanged.
            if ("".equals(source.toString())) {
                return null;
            }
            // Only input after the point is checked against the fraction already in the field. Once
            // the fraction reaches its limit, further input there is trimmed.
            String dValue = dest.toString();
            // Splits on the literal point. A field ending in a point, such as "12.", splits into
            // one part, so the first fraction digit is always allowed.
            String[] splitArray = dValue.split("\\.");
            // dstart must lie after the point's index. Edits to the integer part therefore pass
            // even when the fraction is full, and a field with no point is never limited here.
            if (splitArray.length > 1 && dstart > dValue.indexOf('.')) {
                String dotValue = splitArray[1];
                // diff is how far the fraction would exceed the limit after one more character.
                // Example with decimalLimit 5: field "1.23456" gives 5 + 1 − 5 = 1, so a typed "7"
                // (start 0, end 1) becomes subSequence(0, 0), an empty string, and is dropped.
                // Field "1.2345" gives 0, so the digit goes in.
                int diff = dotValue.length() + 1 - decimalLimit;
                if (diff > 0) {
                    return source.subSequence(start, end - Math.min(end, diff));
                }
            }
            return null;
        }
    };

    /**
     * Reads the asset passed under "customListBean" and sets the chain-specific fee, fee display,
     * decimalLimit and minAmount. The intent must carry this extra, and assetData must be set here
     * before initData and every later branch use it.
     */
    private void setupAssetInfo() {
        assetData = (AssetsBean.DataBean) getIntent().getSerializableExtra("customListBean");
        tokenName = assetData.getName();
        balance = assetData.getAssetsNum();

        // Only QTUM shows the tips line prepared in initView.
        if ("QTUM".equals(tokenName)) {
            tipsText.setVisibility(View.VISIBLE);
        }

        // On the coinNames[0] chain the fee is a flat 0.01 for ACT itself and 0.02 for any other
        // token. It is always labelled with the chain name, since showPayDialog and
        // validateAndSend treat those token fees as ACT.
        if (coinNames[0].equals(assetData.getBlockChain())) {
            if ("ACT".equals(tokenName)) {
                fee = 0.01f;
            } else {
                fee = 0.02f;
            }
            feeText.setText(fee + " " + assetData.getBlockChain());
            balanceText.setText(getString(R.string.balance) + " "
                    + NumberUtils.formatAmount(balance) + tokenName);
        } else if (coinNames[1].equals(assetData.getBlockChain())) {
            // Fixed fee of 0.0005, up to 8 fraction digits, and a higher minimum of 0.001.
            fee = 0.0005f;
            decimalLimit = 8;
            minAmount = 0.001;
            feeText.setText(NumberUtils.formatAmount(fee) + " " + tokenName);
            balanceText.setText(getString(R.string.balance) + " "
                    + NumberUtils.formatAmount(balance) + tokenName);
        } else if (coinNames[2].equals(assetData.getBlockChain()) || coinNames[3].equals(assetData.getBlockChain())) {
            // BTC gets a rate-based fee and the clickable fee selector, and loadFeeRate fills its
            // fee text later. Other tokens on these chains use a fixed 0.0001.
            if ("BTC".equals(tokenName)) {
                loadFeeRate();
                selectFeeLayout.setOnClickListener(this);
                feeArrowImage.setVisibility(View.VISIBLE);
                feeTypeText.setVisibility(View.VISIBLE);
            } else {
                fee = 0.0001f;
                feeText.setText(NumberUtils.formatAmount(fee) + " " + tokenName);
            }
            decimalLimit = 8;
            balanceText.setText(getString(R.string.balance) + " "
                    + NumberUtils.formatAmount(balance) + tokenName);
        } else if (coinNames[4].equals(assetData.getBlockChain()) || coinNames[5].equals(assetData.getBlockChain())) {
            // Both remaining chains need tokenConfig; findToken is keyed by chain name and
            // contract id.
            tokenConfig = TokenConfigManager.getInstance().findToken(assetData.getBlockChain(), assetData.getContractId());
            if (coinNames[4].equals(assetData.getBlockChain())) {
                // On coinNames[4] the fee comes from the configured gas price, not from a rate
                // query. Example: gas price 20 and gas limit 21000 give gasPrice 20000000000 and
                // fee 21000 × 20000000000 / 10^18 = 0.00042.
                gasPrice = (long) NumberUtils.multiply(tokenConfig.getGasPrice(), 1000000000);
                fee = (float) NumberUtils.divide(tokenConfig.getGasLimit() * gasPrice,
                        Math.pow(10, 18), 10);
                feeText.setText(NumberUtils.formatAmount(fee) + " " + assetData.getBlockChain());
            } else {
                // coinNames[5] loads rates and offers the fee selector. Until the callback runs,
                // fee stays 0; the callback uses tokenConfig's gas limit, which is set just above.
                loadFeeRate();
                selectFeeLayout.setOnClickListener(this);
                feeArrowImage.setVisibility(View.VISIBLE);
                feeTypeText.setVisibility(View.VISIBLE);
            }

            // Decimals above 8, or 0, set the input limit to 8; otherwise the token's decimals are
            // the limit. Examples: 18 → 8, 6 → 6. validateTransfer still holds a 0-decimal token
            // to whole numbers.
            if (tokenConfig.getDecimal() > 8 || tokenConfig.getDecimal() == 0) {
                decimalLimit = 8;
            } else {
                decimalLimit = tokenConfig.getDecimal();
            }
            balanceText.setText(getString(R.string.balance) + " "
                    + NumberUtils.formatAmount(balance) + tokenName);
        }
    }

    /**
     * get fee rate
     */
    private void loadFeeRate() {
        // The progress bar shown here is dismissed in the callback whether or not rates came back.
        // BTC asks for BTC rates; every other caller, which is the coinNames[5] chain, asks for
        // ETH rates.
        showProgrsssBar();
        String type = "ETH";
        if ("BTC".equals(tokenName)) {
            type = "BTC";
        }
        FeeManager.fetchFeeRates(type, new FeeManager.FeeCallback() {
            @Override
            public void onFeesLoaded(FeeManager.FeeEstimate fees) {
                dismissProgressBar();
                // With null fees nothing changes, so fee keeps its earlier value and feeRates
                // stays unset for checkClick.
                if (fees != null) {
                    feeRates = fees;
                    feeRate = feeRates.getNormalRate();
                    // Converting through the float's decimal string gives the double the short
                    // value the float prints as. For example, 0.1f becomes 0.1 rather than
                    // 0.10000000149011612.
                    double rate = Double.parseDouble(String.valueOf(feeRate));
                    if (tokenName.equals("BTC")) {
                        // The BTC fee is rate × 400 × 10^-8. Example: rate 20 gives 8000 × 10^-8 =
                        // 0.00008.
                        fee = (float) NumberUtils.multiply(NumberUtils.multiply(rate, 400), Math.pow(10, -8));
                        feeText.setText(NumberUtils.formatAmount(fee) + " " + tokenName);
                    } else {
                        // Other rates are scaled by 10^9 into gasPrice, and the fee is gas limit ×
                        // gasPrice / 10^18, shown in ETH. Example: rate 30 and gas limit 60000
                        // give 0.0018.
                        gasPrice = (long) NumberUtils.multiply(rate, 1000000000);
                        fee = (float) NumberUtils.divide(NumberUtils.multiply(tokenConfig.getGasLimit(), gasPrice),
                                Math.pow(10, 18), 10);
                        feeText.setText(NumberUtils.formatAmount(fee) + " ETH");
                    }
                }
            }
        });
    }

    @Override
    public void initData() {
        // setupAssetInfo must run first, because it sets assetData and tokenConfig, which the
        // branches below and the balance loaders read.
        setupAssetInfo();

        // Optional prefill from the caller; empty or missing extras leave the fields as they are.
        String address = getIntent().getStringExtra("transAddr");
        String money = getIntent().getStringExtra("transMoney");
        if (!TextUtils.isEmpty(address)) {
            addressEdit.setText(address);
        }
        if (!TextUtils.isEmpty(money)) {
            moneyEdit.setText(money);
        }

        // Each chain reads its own stored address key, then loads balances. For a non-ACT token on
        // coinNames[0], a second request fetches the ACT balance used for the fee check.
        if (coinNames[0].equals(assetData.getBlockChain())) {
            ownAddress = (String) SpUtils.get("walletAddress", "");
            loadBalance(false);
            if (!"ACT".equals(tokenName)) {
                loadBalance(true);
            }
        } else if (coinNames[1].equals(assetData.getBlockChain())) {
            ownAddress = (String) SpUtils.get("ltcAddress", "");
            loadBalance(false);
        } else if (coinNames[2].equals(assetData.getBlockChain()) || coinNames[3].equals(assetData.getBlockChain())) {
            ownAddress = (String) SpUtils.get("btcAddress", "");
            // coinNames[2]/[3] and coinNames[4]/[5] use the JSON balance endpoint instead.
            loadTokenBalance();
        } else if (coinNames[4].equals(assetData.getBlockChain()) || coinNames[5].equals(assetData.getBlockChain())) {
            ownAddress = (String) SpUtils.get("ethAddress", "");
            loadTokenBalance();
        }
    }

    /**
     * 请求账户余额
     */
    private void loadBalance(final boolean isAct) {
        // With isAct true, this asks for the ACT balance and stores it only in actBalance. With
        // false, it asks for the asset itself and updates balance and the label. Both results
        // arrive asynchronously, so a send pressed before they arrive is checked against the
        // intent's balance and an actBalance of 0.
        String token = isAct ? "ACT" : tokenName;
        ApiClient.getApiService2().getAssetsBalance(ownAddress, token).compose(RequestHelper.applySchedulers())
                .subscribe(new BaseObserver() {
                    @Override
                    protected void handleSuccess(BaseEntity baseEntity) throws Exception {
                        AssetsBalanceBean data = (AssetsBalanceBean) baseEntity;

                        handleBalance(data);
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        super.onSubscribe(d);
                        // The subscription is kept in compositeDisposable so it can be dropped
                        // together with the activity's other subscriptions.
                        compositeDisposable.add(d);
                    }

                    protected void handleBalance(AssetsBalanceBean data) throws Exception {
                        if (isAct) {
                            actBalance = Double.valueOf(data.getData().getBalance());
                        } else {
                            balance = Double.valueOf(data.getData().getBalance());
                            if (coinNames[0].equals(assetData.getBlockChain())) {
                                balanceText.setText(getString(R.string.balance) + " " + NumberUtils.formatAmount(balance) + tokenName);
                            } else {
                                balanceText.setText(getString(R.string.balance) + " " + NumberUtils.formatAmount(balance) + tokenName);
                            }
                        }
                    }
                });
    }

    /**
     * 请求币余额
     */
    private void loadTokenBalance() {
        // Builds the JSON body from token type and address. Contract tokens on coinNames[5] also
        // add the contract address and start a separate ETH balance request for the fee check.
        Map<String, String> map = new HashMap<>();
        map.put("tokentype", tokenName);
        map.put("address", ownAddress);

        if (coinNames[5].equals(assetData.getBlockChain()) && !"ETH".equals(tokenName)) {
            map.put("contractaddress", assetData.getContractId());
            loadEthBalance();
        }

        ApiClient.getApiService().getBalance(RequestHelper.createJsonBody(map))
                .compose(RequestHelper.applySchedulers())
                .subscribe(new BaseObserver() {
                    @Override
                    protected void handleSuccess(BaseEntity baseEntity) throws Exception {
                        AssetsBalanceBean data = (AssetsBalanceBean) baseEntity;
                        handleBalance(data);
                    }

                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                        compositeDisposable.add(d);
                    }

                    protected void handleBalance(AssetsBalanceBean data) throws Exception {
                        // A response without the updated flag is ignored, so the previous balance
                        // and label stay.
                        if (data.getData().isBalance_updated()) {
                            if (coinNames[2].equals(assetData.getBlockChain()) || coinNames[3].equals(assetData.getBlockChain())) {
                                // The coinNames[2]/[3] balance arrives in units of 10^-8. Example:
                                // 150000000 → 1.5.
                                balance = NumberUtils.multiply(Double.valueOf(data.getData().getBalance()), 0.00000001);
                            } else if (coinNames[5].equals(assetData.getBlockChain()) && !"ETH".equals(tokenName)) {
                                // Contract token balances are divided by 10^decimals at scale 10.
                                // Example: 2500000 with 6 decimals → 2.5.
                                balance = NumberUtils.divide(Double.valueOf(data.getData().getBalance()),
                                        Math.pow(10, tokenConfig.getDecimal()), 10);
                            } else {
                                // Other balances, such as ETH or any coinNames[4] token, are used
                                // as received.
                                balance = Double.valueOf(data.getData().getBalance());
                            }
                            balanceText.setText(getString(R.string.balance) + " " + NumberUtils.formatAmount(balance) + tokenName);
                        }
                    }
                });
    }

    /**
     * 请求eth余额
     */
    private void loadEthBalance() {
        Map<String, String> map = new HashMap<>();
        map.put("tokentype", "ETH");
        map.put("address", ownAddress);

        ApiClient.getApiService().getBalance(RequestHelper.createJsonBody(map))
                .compose(RequestHelper.applySchedulers())
                .subscribe(new BaseObserver() {
                    @Override
                    protected void handleSuccess(BaseEntity baseEntity) throws Exception {
                        AssetsBalanceBean data = (AssetsBalanceBean) baseEntity;
                        handleBalance(data);
                    }

                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                        compositeDisposable.add(d);
                    }

                    protected void handleBalance(AssetsBalanceBean data) throws Exception {
                        if (data.getData().isBalance_updated()) {
                            // Only ethBalance changes; the label keeps showing the token balance.
                            ethBalance = Double.valueOf(data.getData().getBalance());
                        }
                    }
                });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_ib_left:
                finish();
                break;
            case R.id.img_transfer_sys:
                customScan();
                break;
            case R.id.trans_base_layout:
                // Hides the keyboard when the blank area is tapped.
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                break;
            case R.id.layout_select_fee:
                // This case is reachable only when setupAssetInfo attached the listener, which it
                // does for BTC and the coinNames[5] chain.
                showFeeDialog();
                break;
            case R.id.btn_transfer:
                // Checks run in this order: the amount parses as a number, an address is present,
                // the amount is nonzero, the amount is at least minAmount. Only then come the
                // per-chain balance and address checks. Example: 0.0005 on the coinNames[1] chain
                // fails the 0.001 minimum.
                String address = addressEdit.getText().toString();
                String amount = moneyEdit.getText().toString();
                double transMoney = 0;
                try {
                    // A non-numeric amount, including an empty field, throws here, and the
                    // invalid-money message appears before any other check.
                    transMoney = Double.valueOf(amount);
                } catch (Exception e) {
                    ToastUtils.show(TransferACTActivity.this, getString(R.string.invalid_money));
                    return;
                }

                if (TextUtils.isEmpty(address)) {
                    ToastUtils.show(TransferACTActivity.this, getString(R.string.please_input_address));
                } else if (TextUtils.isEmpty(amount) || transMoney == 0) {
                    ToastUtils.show(TransferACTActivity.this, getString(R.string.please_input_money));
                } else if (transMoney < minAmount) {
                    ToastUtils.show(TransferACTActivity.this, getString(R.string.transfer_min_money)
                            + " " + NumberUtils.formatAmount(minAmount));
                } else {
                    // coinNames[0] has its own path, which checks ACT balances and validates the
                    // address with ACTHelper. All other chains go through validateTransfer.
                    if (coinNames[0].equals(assetData.getBlockChain())) {
                        validateAndSend(transMoney, address, false);
                    } else {
                        validateTransfer(transMoney, address);
                    }
                }
                break;
        }
    }

    /**
     * ACT must leave 0.01 for the fee: a balance of 1.0 allows at most 0.99. Other coinNames[0]
     * tokens may spend the whole token balance but need at least 0.02 ACT. With isScanSend false,
     * as from onClick, this calls handleScannedAddress with true, which validates the ACT address
     * and opens the pay dialog. With true, it opens the dialog directly.
     */
    private void validateAndSend(double transNum, String transAdd, boolean isScanSend) {
        if ("ACT".equals(tokenName)) {
            if (transNum > NumberUtils.subtract(balance, 0.01)) {
                ToastUtils.show(TransferACTActivity.this, getString(R.string.balance_notEnough));
                return;
            }
        } else {
            if (transNum > balance) {
                ToastUtils.show(TransferACTActivity.this, getString(R.string.balance_notEnough));
                return;
            } else if (actBalance < 0.02) {
                ToastUtils.show(TransferACTActivity.this, getString(R.string.act_balance_notenough));
                return;
            }
        }

        if (isScanSend) {
            showPayDialog(transAdd);
        } else {
            // When handleScannedAddress receives true, it ignores the amount text built here.
            handleScannedAddress(transAdd, transNum + "", true);
        }
    }

    /**
     * 校验地址和金额
     */
    private void validateTransfer(double transNum, String transAdd) {
        // For coinNames[2]/[3], amount plus fee must fit within balance: a balance of 0.01 with
        // fee 0.0001 allows up to 0.0099. The address must then pass BitcoinAddressChecker.
        if (coinNames[2].equals(assetData.getBlockChain()) || coinNames[3].equals(assetData.getBlockChain())) {
            if (transNum > NumberUtils.subtract(balance, fee)) {
                ToastUtils.show(TransferACTActivity.this, getString(R.string.balance_notEnough));
                return;
            }

            if (BitcoinAddressChecker.isValidAddress(transAdd)) {
                showPayDialog(transAdd);
            } else {
                ToastUtils.show(TransferACTActivity.this, getString(R.string.invalid_address));
            }
        } else if (coinNames[4].equals(assetData.getBlockChain()) || coinNames[5].equals(assetData.getBlockChain())) {
            // ETH and ETC pay the fee from the same balance. Contract tokens instead need three
            // things: a whole number when they have 0 decimals (2.5 % 1 = 0.5 is rejected), a
            // token balance that covers the amount, and an ethBalance that covers fee.
            if (tokenName.equals("ETH") || tokenName.equals("ETC")) {
                if (transNum > NumberUtils.subtract(balance, fee)) {
                    ToastUtils.show(TransferACTActivity.this, getString(R.string.balance_notEnough));
                    return;
                }
            } else {
                if (tokenConfig.getDecimal() == 0 && (transNum % 1 != 0)) {
                    ToastUtils.show(TransferACTActivity.this, getString(R.string.only_input_integer));
                    return;
                }

                if (transNum > balance) {
                    ToastUtils.show(TransferACTActivity.this, getString(R.string.balance_notEnough));
                    return;
                }

                if (ethBalance < fee) {
                    ToastUtils.show(TransferACTActivity.this, getString(R.string.eth_balance_notenough));
                    return;
                }
            }

            if (EthUtils.isValidAddress(transAdd)) {
                showPayDialog(transAdd);
            } else {
                ToastUtils.show(TransferACTActivity.this, getString(R.string.invalid_address));
            }
        } else if (coinNames[1].equals(assetData.getBlockChain())) {
            if (transNum > NumberUtils.subtract(balance, fee)) {
                ToastUtils.show(TransferACTActivity.this, getString(R.string.balance_notEnough));
                return;
            }

            if (TransactionUtils.isValidAddress(transAdd)) {
                showPayDialog(transAdd);
            } else {
                ToastUtils.show(TransferACTActivity.this, getString(R.string.invalid_address));
            }
        } else {
            // A chain that matches none of the branches above is reported as an invalid address.
            ToastUtils.show(TransferACTActivity.this, getString(R.string.invalid_address));
        }
    }

    /**
     * Reads the amount again from the field, so it must still parse; every caller has just
     * validated it.
     */
    private void showPayDialog(String transAdd) {
        payDialog = new TransPayDialog();
        double transNum = Double.valueOf(moneyEdit.getText().toString());
        String feeStr = NumberUtils.formatAmount(fee) + tokenName;
        // The default total is amount plus fee, in the asset. On coinNames[0], ACT totals amount +
        // 0.01 (5 → 5.01), while other tokens show only the amount because their 0.02 fee is in
        // ACT. Contract tokens on coinNames[5] likewise show only the amount, with the fee in ETH.
        String transStr = NumberUtils.formatAmount(NumberUtils.add(transNum, fee));
        if (coinNames[0].equals(assetData.getBlockChain())) {
            if ("ACT".equals(tokenName)) {
                transStr = NumberUtils.formatAmount(NumberUtils.add(transNum, 0.01));
                feeStr = "0.01ACT";
            } else {
                transStr = NumberUtils.formatAmount(transNum);
                feeStr = "0.02ACT";
            }
        } else if (coinNames[5].equals(assetData.getBlockChain()) && !"ETH".equals(tokenName)) {
            transStr = NumberUtils.formatAmount(transNum);
            feeStr = NumberUtils.formatAmount(fee) + "ETH";
        }
        payDialog.setDetails(transAdd,
                getString(R.string.total_transfer_money) + " " + transStr + tokenName,
                getString(R.string.fact_receive) + " " + NumberUtils.formatAmount(transNum) + tokenName + ", "
                        + getString(R.string.fee) + " " + feeStr);
        // The dialog reports back to this activity through doPwdError and pwdInputFinish.
        payDialog.setCallback(TransferACTActivity.this);
        payDialog.show(getFragmentManager(), initTag());

        //延时调出系统输入法
        Timer timer = new Timer();
        // After 500 ms a Timer thread toggles the soft keyboard so it comes up after the dialog is
        // shown. It then cancels its own Timer so the thread ends.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                timer.cancel();
            }
        }, 500);
    }

    /**
     * Starts zxing scanning with CustomScanActivity as the capture screen and orientation
     * unlocked; the result comes back through onActivityResult.
     */
    public void customScan() {
        new IntentIntegrator(this)
                .setOrientationLocked(false)
                .setCaptureActivity(CustomScanActivity.class) // 设置自定义的activity
                .initiateScan(); // 初始化扫描
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        //获取解析结果
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        // parseActivityResult returns null for results that did not come from the scanner, and
        // those go to the superclass. A scan with no contents is only logged.
        if (result != null) {
            ActivityRouter.getInstance().remove(TransferACTActivity.class);
            if (result.getContents() == null) {
                LogUtils.debug(initTag() + "扫描内容为空");
            } else {
                String strResult = result.getContents();
                LogUtils.debug(initTag() + "扫描内容" + strResult);
                // The scanned text goes to the parser for the current asset's chain; a chain that
                // matches none of these ignores the scan.
                if (coinNames[2].equals(assetData.getBlockChain()) || coinNames[3].equals(assetData.getBlockChain())) {
                    parseBitcoinUri(strResult);
                } else if (coinNames[0].equals(assetData.getBlockChain())) {
                    parseAchainUri(strResult);
                } else if (coinNames[4].equals(assetData.getBlockChain()) || coinNames[5].equals(assetData.getBlockChain())) {
                    parseEthereumUri(strResult);
                } else if (coinNames[1].equals(assetData.getBlockChain())) {
                    parseLitecoinUri(strResult);
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * With isScanSend true, a valid ACT address goes straight to the pay dialog and amountStr is
     * not used. With false, the address and amount fill the form for the user to confirm.
     */
    private void handleScannedAddress(String addressStr, String amountStr, boolean isScanSend) {
        if (ACTHelper.isValidAddress(addressStr)) {
            if (isScanSend) {
                showPayDialog(addressStr);
            } else {
                addressEdit.setText(addressStr);
                moneyEdit.setText(amountStr);
            }
        } else {
            ToastUtils.show(TransferACTActivity.this, getString(R.string.invalid_address));
        }
    }

    /**
     * achain扫码解析
     */
    private void parseAchainUri(String content) {
        // Without "money:", the whole text is the address and the amount is empty. With it, the
        // address is everything before "money" and the amount is everything after the six
        // characters of "money:". Example: "Xmoney:12.5" → address "X", amount "12.5".
        String amount = "";
        String addressStr = content;
        if (content.contains("money:")) {
            addressStr = content.substring(0, content.indexOf("money"));
            amount = content.substring(content.indexOf("money:") + 6, content.length());
        }
        handleScannedAddress(addressStr, amount, false);
    }

    /**
     * litecoin扫码解析
     */
    private void parseLitecoinUri(String content) {
        // Without the "litecoin:" prefix, the whole text is the address. With it, the address runs
        // to "?amount=" if present, and the amount runs from there to "&token=" or to the end.
        // Example: "litecoin:X?amount=1.2&token=Y" → "X" and "1.2". The address must pass
        // TransactionUtils before either field is set.
        String amount = "";
        String addressStr = content;
        if (content.contains("litecoin:")) {
            if (content.contains("?amount=")) {
                addressStr = content.substring(content.indexOf("litecoin:") + 9, content.indexOf("?amount="));
                if (content.contains("&token=")) {
                    amount = content.substring(content.indexOf("?amount=") + 8, content.indexOf("&token="));
                } else {
                    amount = content.substring(content.indexOf("?amount=") + 8, content.length());
                }
            } else {
                addressStr = content.substring(content.indexOf("litecoin:") + 9, content.length());
            }
        }

        if (TransactionUtils.isValidAddress(addressStr)) {
            addressEdit.setText(addressStr);
            moneyEdit.setText(amount);
        } else {
            ToastUtils.show(TransferACTActivity.this, getString(R.string.invalid_address));
        }
    }

    /**
     * btc扫码解析
     */
    private void parseBitcoinUri(String content) {
        // Splits the text the same way as parseLitecoinUri, using the eight-character "bitcoin:"
        // prefix, and checks the address with BitcoinAddressChecker before filling the form.
        String amount = "";
        String addressStr = content;
        if (content.contains("bitcoin:")) {
            if (content.contains("?amount=")) {
                addressStr = content.substring(content.indexOf("bitcoin:") + 8, content.indexOf("?amount="));
                if (content.contains("&token=")) {
                    amount = content.substring(content.indexOf("?amount=") + 8, content.indexOf("&token="));
                } else {
                    amount = content.substring(content.indexOf("?amount=") + 8, content.length());
                }
            } else {
                addressStr = content.substring(content.indexOf("bitcoin:") + 8, content.length());
            }
        }

        if (BitcoinAddressChecker.isValidAddress(addressStr)) {
            addressEdit.setText(addressStr);
            moneyEdit.setText(amount);
        } else {
            ToastUtils.show(TransferACTActivity.this, getString(R.string.invalid_address));
        }
    }

    /**
     * ethereum扫码解析
     */
    private void parseEthereumUri(String content) {
        // "iban:" wins when both prefixes occur. The slicing then matches the other parsers, with
        // the offset taken from the chosen prefix's length.
        String prefix = "";
        String amount = "";
        String addressStr = content;
        if (content.contains("iban:")) {
            prefix = "iban:";
        } else if (content.contains("ethereum:")) {
            prefix = "ethereum:";
        }

        if (!TextUtils.isEmpty(prefix)) {
            if (content.contains("?amount=")) {
                int i = content.indexOf(prefix);
                addressStr = content.substring(i + prefix.length(), content.indexOf("?amount="));
                if (content.contains("&token=")) {
                    amount = content.substring(content.indexOf("?amount=") + 8, content.indexOf("&token="));
                } else {
                    amount = content.substring(content.indexOf("?amount=") + 8, content.length());
                }
            } else {
                int i = content.indexOf(prefix);
                addressStr = content.substring(i + prefix.length(), content.length());
            }
        }

        // An ICAP string is converted to a plain address first, so both forms are validated by
        // EthUtils and written to the field in the same way.
        if (IcapUtils.isValidIcap(addressStr)) {
            addressStr = IcapUtils.icapToAddress(addressStr);
        }
        if (EthUtils.isValidAddress(addressStr)) {
            addressEdit.setText(addressStr);
            moneyEdit.setText(amount);
        } else {
            ToastUtils.show(TransferACTActivity.this, getString(R.string.invalid_address));
        }
    }

    @Override
    public void doPwdError(String errorMsg) {
        // A password error from the pay dialog opens an error dialog whose confirm button closes
        // this screen through doSureClick.
        showErrorDialog(errorMsg);
    }

    @Override
    public void pwdInputFinish() {
        // These copies are taken before the dialog is dismissed. Everything after signAndSend
        // reads toAddress and amountText, so editing the fields after this point does not change
        // the transaction.
        toAddress = addressEdit.getText().toString();
        amountText = moneyEdit.getText().toString();

        payDialog.dismiss();

        // payDialog stays referenced after dismiss because signAndSend reads the entered password
        // from it.
        signAndSend();
    }

    private void showErrorDialog(String content) {
        ProTipsDialog dialog = new ProTipsDialog();
        dialog.setContent(content);
        dialog.setListener(this);
        dialog.show(getFragmentManager(), initTag());
    }

    private void sendAchainTx(ACTAccount account) {
        // Runs on a new thread. The amount is scaled by 10^5 and truncated: 1.5 → 150000. ACT
        // transfers pass no recipient; other tokens pass an ACTRecipient built from the contract
        // id and project name.
        new Thread(new Runnable() {
            @Override
            public void run() {
                long transNuml = (long) NumberUtils.multiply(Double.valueOf(amountText), 100000);

                String tx = "";
                if ("ACT".equals(tokenName)) {
                    tx = ACTHelper.transfer(account, toAddress, transNuml, null);
                } else {
                    ACTRecipient recipient = new ACTRecipient(assetData.getContractId(),
                            assetData.getProjectName());
                    if (recipient != null) {
                        tx = ACTHelper.transfer(account, toAddress, transNuml,
                                recipient);
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissProgressBar();
                                ToastUtils.show(TransferACTActivity.this, getString(R.string.transaction_fail));
                            }
                        });
                    }
                }

                LogUtils.debug("tx----" + tx);
                // An empty result means signing produced nothing. The failure toast goes through
                // runOnUiThread because this code runs on a worker thread.
                if (!TextUtils.isEmpty(tx)) {
                    broadcastTx(tx);
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgressBar();
                            ToastUtils.show(TransferACTActivity.this, getString(R.string.transaction_fail));
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Sends the signed text with the token name through the second API service; the coinNames[0]
     * and coinNames[1] paths end here. hideLoading also dismisses the progress bar, so a failed
     * request does not leave it showing.
     */
    private void broadcastTx(String tx) {
        Map<String, String> map = new HashMap<>();
        map.put("tx", tx);
        map.put("type", tokenName);

        ApiClient.getApiService2().broadcastTrade(RequestHelper.createJsonBody(map)).compose(RequestHelper.applySchedulers())
                .subscribe(new BaseObserver() {
                    @Override
                    protected void handleSuccess(BaseEntity baseEntity) throws Exception {
                        TradeResultBean data = (TradeResultBean) baseEntity;
                        handleResult(data);
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        super.onSubscribe(d);
                        compositeDisposable.add(d);
                    }

                    protected void handleResult(TradeResultBean data) throws Exception {
                        dismissProgressBar();
                        ToastUtils.show(TransferACTActivity.this, getString(R.string.transaction_success));

                        //插入交易记录
                        if (coinNames[0].equals(assetData.getBlockChain())) {
                            // Only coinNames[0] sends are written to local history here. The entry
                            // has a blank contract for ACT, a negative amount (2.5 → -2.5), the
                            // time in seconds with a fraction (12345 ms → 12.345), and the
                            // server's result as the tx id.
                            String contractAddress = "ACT".equals(tokenName) ? "" : assetData.getContractId();
                            TradeListBean.DataBean.DataListBean bean = new TradeListBean.DataBean.DataListBean();
                            TradeListBean.DataBean.DataListBean.FromsBean fromsBean = new TradeListBean.DataBean.DataListBean.FromsBean();
                            fromsBean.setAddress(ownAddress);
                            TradeListBean.DataBean.DataListBean.TosBean tosBean = new TradeListBean.DataBean.DataListBean.TosBean();
                            tosBean.setAddress(toAddress);

                            List<TradeListBean.DataBean.DataListBean.FromsBean> froms = new ArrayList<>();
                            froms.add(fromsBean);
                            List<TradeListBean.DataBean.DataListBean.TosBean> tos = new ArrayList<>();
                            tos.add(tosBean);

                            bean.setAmount(NumberUtils.multiply(Double.valueOf(amountText), -1));
                            bean.setFroms(froms);
                            bean.setTos(tos);
                            bean.setTime(NumberUtils.divide(System.currentTimeMillis(), 1000, 10));
                            bean.setTx_id(data.getData().getResult());

                            TxRecordUtil.getInstance()
                                    .insert(assetData.getBlockChain(), tokenName, contractAddress, bean)
                                    .subscribe();
                        }

                        // Posts event 8192 with no payload, as submitSignedTx also does after
                        // success, then closes the screen.
                        EventPoster.getInstance().post(8192, null, null);
                        finish();
                    }

                    @Override
                    protected void hideLoading() {
                        super.hideLoading();
                        dismissProgressBar();
                    }
                });
    }

    /**
     * Fetches unspent outputs for the own address and token and parses them: BTC with its key,
     * other tokens on these chains through LitecoinHelper. The transaction is then built on a new
     * thread; an empty or missing list fails at once.
     */
    private void sendBitcoinTx(BitcoinKey btcKey) {
        Map<String, String> map = new HashMap<>();
        map.put("address", ownAddress);
        map.put("tokentype", tokenName);

        ApiClient.getApiService().getUnspent(RequestHelper.createJsonBody(map))
                .compose(RequestHelper.applySchedulers())
                .subscribe(new BaseObserver() {
                    @Override
                    protected void handleSuccess(BaseEntity baseEntity) throws Exception {
                        ObjectDataBean data = (ObjectDataBean) baseEntity;
                        handleData(data);
                    }

                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                        compositeDisposable.add(d);
                    }

                    protected void handleData(ObjectDataBean data) throws Exception {
                        String result = JsonUtil.toJson(data.getData());
                        LogUtils.debug("result---" + result);

                        //解析btc交易
                        ArrayList<UnspentOutput> unspentOutputInfo;
                        if ("BTC".equals(tokenName)) {
                            unspentOutputInfo = BitcoinAddressChecker.parseUnspent(result, btcKey);
                        } else {
                            unspentOutputInfo = LitecoinHelper.parseUnspent(result);
                        }

                        if (unspentOutputInfo == null || unspentOutputInfo.size() < 1) {
                            LogUtils.debug("unspentOutputInfo == null");
                            dismissProgressBar();
                            ToastUtils.show(TransferACTActivity.this, getString(R.string.transaction_fail));
                            return;
                        } else {
                            //生成交易
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // The amount is converted to units of 10^-8 and truncated:
                                    // 0.015 → 1500000. BTC passes feeRate cast to long, which
                                    // drops any fraction (12.7 → 12); other tokens build without a
                                    // rate.
                                    long transNuml = (long) NumberUtils.multiply(Double.valueOf(amountText), 100000000);
                                    LogUtils.debug("transNuml---" + transNuml + "----" + toAddress);
                                    String generateTx;

                                    if (tokenName.equals("BTC")) {
                                        long feeRateValue = (long) feeRate;
                                        generateTx = BitcoinAddressChecker.buildTxWithFee(unspentOutputInfo,
                                                transNuml, toAddress, btcKey, feeRateValue);
                                    } else {
                                        generateTx = LitecoinHelper.buildTx(unspentOutputInfo,
                                                transNuml, toAddress, btcKey);
                                    }

                                    if (!TextUtils.isEmpty(generateTx)) {
                                        // Pushed with an empty nonce. submitSignedTx reads the
                                        // nonce only for coinNames[4]/[5], so it is never parsed
                                        // for these chains.
                                        submitSignedTx(generateTx, "");
                                        LogUtils.debug("generateTx-----" + generateTx);
                                    } else {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                LogUtils.debug("generateTx == null");
                                                dismissProgressBar();
                                                ToastUtils.show(TransferACTActivity.this, getString(R.string.transaction_fail));
                                            }
                                        });
                                    }
                                }
                            }).start();
                        }
                    }

                    @Override
                    protected void hideLoading() {
                        super.hideLoading();
                        dismissProgressBar();
                    }
                });
    }

    /**
     * The coinNames[1] path: outputs come from getUnspentTx on the second API service and are
     * parsed and built with TransactionUtils against the derived address. The result goes to
     * broadcastTx rather than submitSignedTx.
     */
    private void sendLitecoinTx(final Address address) {
        ApiClient.getApiService2().getUnspentTx(ownAddress, tokenName).compose(RequestHelper.applySchedulers())
                .subscribe(new BaseObserver() {
                    @Override
                    protected void handleSuccess(BaseEntity baseEntity) throws Exception {
                        ObjectDataBean data = (ObjectDataBean) baseEntity;
                        handleData(data);
                    }

                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                        compositeDisposable.add(d);
                    }

                    protected void handleData(ObjectDataBean data) throws Exception {
                        String result = JsonUtil.toJson(data.getData());
                        LogUtils.debug("result---" + result);

                        //解析ltc交易
                        ArrayList<UnspentOutput> unspentOutputInfo = TransactionUtils.parseUnspent(result, address);
                        if (unspentOutputInfo == null || unspentOutputInfo.size() < 1) {
                            LogUtils.debug("unspentOutputInfo == null");
                            dismissProgressBar();
                            ToastUtils.show(TransferACTActivity.this, getString(R.string.transaction_fail));
                            return;
                        } else {
                            //生成交易
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // Uses the same 10^-8 scaling as the bitcoin path: 0.25 →
                                    // 25000000.
                                    long transNuml = (long) NumberUtils.multiply(Double.valueOf(amountText), 100000000);
                                    LogUtils.debug("transNuml---" + transNuml + "----" + toAddress);
                                    String generateTx = TransactionUtils.buildTx(unspentOutputInfo,
                                            transNuml, toAddress, address);
                                    LogUtils.debug("generateTx----" + generateTx);

                                    if (!TextUtils.isEmpty(generateTx)) {
                                        broadcastTx(generateTx);
                                    } else {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                LogUtils.debug("generateTx == null");
                                                dismissProgressBar();
                                                ToastUtils.show(TransferACTActivity.this, getString(R.string.transaction_fail));
                                            }
                                        });
                                    }
                                }
                            }).start();
                        }
                    }

                    @Override
                    protected void hideLoading() {
                        super.hideLoading();
                        dismissProgressBar();
                    }
                });
    }

    /**
     * Builds the request from the copied amount, the token's gas limit, the current gasPrice and
     * the nonce, which must parse as a long. TxOptions carry the decimals and use the contract id
     * as the target. ETC uses chain id 61 and everything else chain id 1; contract tokens use the
     * token symbol as unit, while ETH and ETC use "ether".
     */
    private void signEthereumTx(KeyPair ethKeyPair, String nonce) {
        LogUtils.debug("nonce----" + nonce + "----add--" + toAddress + "--num--"
                + amountText);
        TxRequest txRequest = new TxRequest();
        txRequest.setUnit("ether");
        txRequest.setAmount(Double.valueOf(amountText));
        txRequest.setGasLimit(tokenConfig.getGasLimit());
        txRequest.setGasPrice(gasPrice);
        txRequest.setNonce(Long.valueOf(nonce));
        txRequest.setTo(toAddress);

        TxOptions txOptions = new TxOptions();
        txOptions.setGasPrice(gasPrice);
        txOptions.setGasLimit(tokenConfig.getGasLimit());
        txOptions.setDecimals(tokenConfig.getDecimal());
        txOptions.setTo(tokenConfig.getContractId());

        if ("ETC".equals(tokenName)) {
            txOptions.setChainId(61);
            txOptions.setUnit("ether");
        } else {
            if ("ETH".equals(tokenName)) {
                txOptions.setUnit("ether");
            } else {
                txOptions.setUnit(tokenConfig.getSymbol());
            }

            txOptions.setChainId(1);
        }

        String tx = EthUtils.signTransaction(txRequest, txOptions, ethKeyPair);
        LogUtils.debug("tx==" + tx);

        // The nonce is passed on so submitSignedTx can store the next one after success.
        submitSignedTx(tx, nonce);
    }

    /**
     * Reuses a stored nonce if it was saved less than 10 minutes (600000 ms) ago, with separate
     * keys for coinNames[4] and the other chain. A missing timestamp defaults to now, giving a
     * difference of 0, so the stored string decides: if it is empty, the nonce is fetched.
     * Example: a nonce saved 4 minutes ago is signed directly; one saved 11 minutes ago is fetched
     * again.
     */
    private void fetchNonceAndSendEth(final KeyPair ethKeyPair) {
        long currentTime = System.currentTimeMillis();
        long lastSaveNonceTime = 0;

        if (coinNames[4].equals(assetData.getBlockChain())) {
            lastSaveNonceTime = (Long) SpUtils.get("LastSaveETCNonceTime", currentTime);
        } else {
            lastSaveNonceTime = (Long) SpUtils.get("LastSaveNonceTime", currentTime);
        }

        if ((currentTime - lastSaveNonceTime) < 10 * 60 * 1000) {
            String saveNonce;
            if (coinNames[4].equals(assetData.getBlockChain())) {
                saveNonce = (String) SpUtils.get("saveETCNonce", "");
            } else {
                saveNonce = (String) SpUtils.get("saveNonce", "");
            }

            boolean isSendDirect = !TextUtils.isEmpty(saveNonce);
            if (isSendDirect) {
                signEthereumTx(ethKeyPair, saveNonce);
                return;
            }
        }

        fetchNonceAndSend(ethKeyPair);
    }

    /**
     * Asks the server for the transaction count of ownAddress on this chain and takes its "nonce"
     * field as text. It stores that nonce with the current time for fetchNonceAndSendEth, then
     * signs with it.
     */
    private void fetchNonceAndSend(final KeyPair ethKeyPair) {
        Map<String, String> map = new HashMap<>();
        map.put("address", ownAddress);
        map.put("tokentype", assetData.getBlockChain());

        ApiClient.getApiService().getTransactionCount(RequestHelper.createJsonBody(map))
                .compose(RequestHelper.applySchedulers())
                .subscribe(new BaseObserver() {
                    @Override
                    protected void handleSuccess(BaseEntity baseEntity) throws Exception {
                        ObjectDataBean data = (ObjectDataBean) baseEntity;
                        handleData(data);
                    }

                    protected void handleData(ObjectDataBean data) throws Exception {
                        String result = JsonUtil.toJson(data.getData());
                        String nonce = new JSONObject(result).optString("nonce");

                        long currentTime = System.currentTimeMillis();
                        if (coinNames[4].equals(assetData.getBlockChain())) {
                            SpUtils.put("LastSaveETCNonceTime", currentTime);
                            SpUtils.put("saveETCNonce", nonce);
                        } else {
                            SpUtils.put("LastSaveNonceTime", currentTime);
                            SpUtils.put("saveNonce", nonce);
                        }
                        signEthereumTx(ethKeyPair, nonce);
                    }

                    @Override
                    protected void hideLoading() {
                        super.hideLoading();
                        dismissProgressBar();
                    }
                });
    }

    /**
     * ETC, BTC and BCH are pushed under their own names; every other token, including contract
     * tokens, is pushed as "ETH".
     */
    private void submitSignedTx(String tx, String nonce) {
        Map<String, String> map = new HashMap<>();

        if ("ETC".equals(tokenName) || "BTC".equals(tokenName) || "BCH".equals(tokenName)) {
            map.put("tokentype", tokenName);
        } else {
            map.put("tokentype", "ETH");
        }

        map.put("tx", tx);

        ApiClient.getApiService().pushTransaction(RequestHelper.createJsonBody(map))
                .compose(RequestHelper.applySchedulers())
                .subscribe(new BaseObserver() {
                    @Override
                    protected void handleSuccess(BaseEntity baseEntity) throws Exception {
                        TradeResultBean data = (TradeResultBean) baseEntity;
                        handleResult(data);
                    }

                    protected void handleResult(TradeResultBean data) throws Exception {
                        dismissProgressBar();

                        if (coinNames[4].equals(assetData.getBlockChain())
                                || coinNames[5].equals(assetData.getBlockChain())) {
                            // After a successful coinNames[4]/[5] send, the next nonce is stored
                            // with the current time, so a send within 10 minutes skips the query.
                            // Example: nonce "7" stores "8".
                            long currentTime = System.currentTimeMillis();
                            long nonceValue = Long.valueOf(nonce) + 1;

                            if (coinNames[4].equals(assetData.getBlockChain())) {
                                SpUtils.put("LastSaveETCNonceTime", currentTime);
                                SpUtils.put("saveETCNonce", String.valueOf(nonceValue));
                            } else {
                                SpUtils.put("LastSaveNonceTime", currentTime);
                                SpUtils.put("saveNonce", String.valueOf(nonceValue));

                                //插入交易记录
                                String contractAddress = "ETH".equals(tokenName) ? "" : assetData.getContractId();
                                // Only the coinNames[5] chain records a pending entry here. It
                                // holds a blank contract for ETH, the copied amount, the nonce
                                // used, the time in seconds at scale 10 and the returned hash.
                                TransactionsBean.DataBean.TxsBean bean = new TransactionsBean.DataBean.TxsBean();
                                bean.setValue(Double.valueOf(amountText));
                                bean.setFrom(ownAddress);
                                bean.setTo(toAddress);
                                bean.setPending(true);
                                bean.setNonce(nonce);
                                bean.setTimestamp(NumberUtils.divide(System.currentTimeMillis(), 1000, 10));
                                bean.setHash(data.getData().getResult());

                                TxRecordUtil.getInstance()
                                        .insert(assetData.getBlockChain(), tokenName, contractAddress, bean)
                                        .subscribe();
                            }
                        }

                        // The server's message is shown as the toast, then event 8192 is posted
                        // and the screen closes, as in broadcastTx.
                        ToastUtils.show(TransferACTActivity.this, data.getMsg());
                        EventPoster.getInstance().post(8192, null, null);
                        finish();
                    }

                    @Override
                    protected void hideLoading() {
                        dismissProgressBar();
                    }
                });
    }

    /**
     * Shows progress and moves to a worker thread. There it decrypts the stored mnemonic with the
     * password from payDialog and builds the master key with an empty passphrase. Each chain then
     * derives its own key type and hands it to its sender; a null key at either step ends with the
     * failure toast on the UI thread.
     */
    private void signAndSend() {
        showProgrsssBar();
        new Thread(new Runnable() {
            @Override
            public void run() {
                String encryptedWord = (String) SpUtils.get("mnemonicWord", "");
                String mnemonics = CryptoUtils.decryptString(payDialog.getPassword(), encryptedWord);

                // Words are split on single spaces, so the stored phrase must use exactly one
                // space between words.
                List<String> wordList = Arrays.asList(mnemonics.split(" "));
                HdExtendedKey hdKeyNode = MnemonicManager.createMasterKey(TransferACTActivity.this,
                        wordList, "");

                if (hdKeyNode != null) {
                    // Key types by chain: coinNames[2]/[3] get a BitcoinKey, coinNames[0] an
                    // ACTAccount, coinNames[4]/[5] a KeyPair and coinNames[1] an Address.
                    if (coinNames[2].equals(assetData.getBlockChain()) || coinNames[3].equals(assetData.getBlockChain())) {
                        BitcoinKey btcKey = BitcoinAddressChecker.toBitcoinKey(hdKeyNode);
                        if (btcKey == null) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dismissProgressBar();
                                    ToastUtils.show(TransferACTActivity.this, getString(R.string.transaction_fail));
                                }
                            });
                        } else {
                            sendBitcoinTx(btcKey);
                        }
                    } else if (coinNames[0].equals(assetData.getBlockChain())) {
                        ACTAccount account = ACTHelper.toAccount(hdKeyNode);
                        if (account == null) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dismissProgressBar();
                                    ToastUtils.show(TransferACTActivity.this, getString(R.string.transaction_fail));
                                }
                            });
                        } else {
                            sendAchainTx(account);
                        }
                    } else if (coinNames[4].equals(assetData.getBlockChain())
                            || coinNames[5].equals(assetData.getBlockChain())) {
                        KeyPair ethKeyPair = EthUtils.createKeyPair(hdKeyNode);
                        if (ethKeyPair == null) {
                            LogUtils.debug("ethKeyPair == null");
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dismissProgressBar();
                                    ToastUtils.show(TransferACTActivity.this, getString(R.string.transaction_fail));
                                }
                            });
                        } else {
                            fetchNonceAndSendEth(ethKeyPair);
                        }
                    } else if (coinNames[1].equals(assetData.getBlockChain())) {
                        Address address = TransactionUtils.toAddress(hdKeyNode);
                        if (address == null) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dismissProgressBar();
                                    ToastUtils.show(TransferACTActivity.this, getString(R.string.transaction_fail));
                                }
                            });
                        } else {
                            sendLitecoinTx(address);
                        }
                    }
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgressBar();
                            ToastUtils.show(TransferACTActivity.this, getString(R.string.transaction_fail));
                            LogUtils.debug("hdKeyNode == null");
                        }
                    });
                }
            }
        }).start();
    }

    @Override
    public void doSureClick() {
        // Confirming the error dialog closes the screen.
        finish();
    }

    private void showFeeDialog() {
        // Opens the fee chooser, labelled for this token, with the current level preselected; the
        // choice comes back through checkClick.
        SelectFeeDialog dialog = new SelectFeeDialog();
        dialog.setListener(this);
        dialog.setFeeNote(tokenName);
        dialog.setSelectedFee(selectedFeeLevel);
        dialog.show(getFragmentManager(), initTag());
    }

    @Override
    public void checkClick(String feeLevel) {
        // The first three levels take the fast, normal or slow rate. Any other level uses half the
        // slow rate at scale 10: slow 10 → 5.
        selectedFeeLevel = feeLevel;
        if (selectedFeeLevel.equals(feeLevels[0])) {
            feeRate = feeRates.getFastRate();
            feeTypeText.setText(R.string.priority);
        } else if (selectedFeeLevel.equals(feeLevels[1])) {
            feeRate = feeRates.getNormalRate();
            feeTypeText.setText(R.string.normal);
        } else if (selectedFeeLevel.equals(feeLevels[2])) {
            feeRate = feeRates.getSlowRate();
            feeTypeText.setText(R.string.economy);
        } else {
            feeRate = (float) NumberUtils.divide(
                    Double.parseDouble(String.valueOf(feeRates.getSlowRate())),
                    2, 10);
            feeTypeText.setText(R.string.super_economy);
        }

        // The fee is then recomputed as in loadFeeRate. For BTC, rate 5 gives 5 × 400 × 10^-8 =
        // 0.00002. Otherwise gasPrice = rate × 10^9 and fee = gas limit × gasPrice / 10^18, shown
        // in ETH.
        double rate = Double.parseDouble(String.valueOf(feeRate));
        if (tokenName.equals("BTC")) {
            fee = (float) NumberUtils.multiply(NumberUtils.multiply(rate, 400), Math.pow(10, -8));
            feeText.setText(NumberUtils.formatAmount(fee) + " " + tokenName);
        } else {
            gasPrice = (long) NumberUtils.multiply(rate, 1000000000);
            fee = (float) NumberUtils.divide(NumberUtils.multiply(tokenConfig.getGasLimit(), gasPrice),
                    Math.pow(10, 18), 10);
            feeText.setText(NumberUtils.formatAmount(fee) + " " + "ETH");
        }
    }
}
