/*
 * Collects the amount, packet count, blessing and token (ACT or KCASH) for a red packet, shows the
 * total including fees, and pays it on chain before registering the packet with the server. On
 * open it fetches prices, the token balance and the server's receiving address, and the text
 * watchers recompute the total on each edit. The pay button checks input against the balance and
 * opens TransPayDialog. Its pwdInputFinish callback decrypts the stored mnemonic, derives an ACT
 * account and transfers totalAmount to ownerAddress on background threads, then submitRedPacket
 * posts the transaction id. The returned redPacketId is polled while the server reports PREPARING,
 * and PREPARED leads to sharing or the detail page, so realAmount, totalAmount, ownerAddress and
 * redPacketId must be set in that order.
 */
package com.dalmetix.wallet.ui.activity.red_packet;

import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmetix.wallet.R;
import com.dalmetix.wallet.api.ApiClient;
import com.dalmetix.wallet.api.BaseObserver;
import com.dalmetix.wallet.api.RequestHelper;
import com.dalmetix.wallet.bean.AssetsBalanceBean;
import com.dalmetix.wallet.bean.BaseEntity;
import com.dalmetix.wallet.bean.ObjectDataBean;
import com.dalmetix.wallet.bean.user.LoginBean;
import com.dalmetix.wallet.blockchain.account.HdExtendedKey;
import com.dalmetix.wallet.blockchain.account.MnemonicManager;
import com.dalmetix.wallet.blockchain.achain.ACTAccount;
import com.dalmetix.wallet.blockchain.achain.ACTHelper;
import com.dalmetix.wallet.blockchain.achain.ACTRecipient;
import com.dalmetix.wallet.common.BaseApplication;
import com.dalmetix.wallet.common.ShareHelper;
import com.dalmetix.wallet.util.CryptoUtils;
import com.dalmetix.wallet.util.JsonUtil;
import com.dalmetix.wallet.util.LocaleUtil;
import com.dalmetix.wallet.util.LogUtils;
import com.dalmetix.wallet.util.NumberUtils;
import com.dalmetix.wallet.util.SpUtils;
import com.dalmetix.wallet.util.ToastUtils;
import com.dalmetix.wallet.ui.activity.setting.WebViewActivity;
import com.dalmetix.wallet.ui.activity.user.LoginActivity;
import com.dalmetix.wallet.ui.activity.user.LoginCache;
import com.dalmetix.wallet.ui.base.BaseActivity;
import com.dalmetix.wallet.widget.dialog.PickViewDialog;
import com.dalmetix.wallet.widget.dialog.ProTipsDialog;
import com.dalmetix.wallet.widget.dialog.RedPacketDialog;
import com.dalmetix.wallet.widget.dialog.TransPayDialog;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import io.reactivex.disposables.Disposable;

import org.json.JSONObject;

/**
 * Acts as its own click listener, password-dialog callback and ProTipsDialog confirm listener, so
 * every dialog it shows reports back to the methods below.
 */
public class FillRedPacketActivity extends BaseActivity
        implements View.OnClickListener, ProTipsDialog.SureClickListener, TransPayDialog.TransPayCallback {

    private final static String TAG = "redPacket";
    /**
     * Polls this screen's packet status; onDestroy clears its callbacks and sets it to null.
     */
    private Handler refreshHandler = new Handler();

    /**
     * Read from the "jumpType" extra in initView. With 0 the amount field is per packet and the
     * server gets EQUAL; with 1 it is the whole sum and the server gets RANDOM. Any other value
     * makes calcPacketAmount return 0 and still sends RANDOM.
     */
    private int jumpType = -1; //0：通用红包，1：拼氪红包
    /**
     * Stays -1 until loadBalance succeeds and becomes 0 after a failed load. With either value,
     * onClick's balance check and createTransaction's balance <= 0 check both stop a payment.
     */
    private double balance = -1;
    /**
     * Counts failed balance requests; loadBalance's error handler retries only while this is below
     * 2, so one retry at most.
     */
    private int balanceFailCount = 0;

    private TransPayDialog transPayDialog = null;
    private EditText coinAmountInput;
    private TextView coinUnitText;
    private EditText packetCountInput;
    private EditText blessingInput;
    private TextView fillAmountResult;
    private TextView walletBalanceText;
    private LinearLayout tokenLayout;
    private TextView tokenResult;
    private TextView inputAmountTips;
    /**
     * The order matters: showTokenPicker assumes KCASH sits at index 0 and ACT at index 1 when it
     * preselects the current token.
     */
    private String[] tokenNames = {"KCASH", "ACT"};  //支持的分支链资产列表
    //汇率：ACT价格/KCASH价格
    private double exchangeRate = -1;

    /**
     * Both are snapshots taken in showPayDialog. realAmount is what goes into the packets, without
     * fees, and totalAmount adds the service charge. sendTransaction transfers totalAmount, and
     * submitRedPacket reports both to the server.
     */
    private double realAmount;
    private double totalAmount;
    /**
     * The address that receives the transfer. loadAddress fills it, and an empty value makes
     * pwdInputFinish fetch it before paying.
     */
    private String ownerAddress;
    /**
     * Server id returned by createRedPacket. Status polling, the detail page and the share link
     * all use it, so it must be set before the refresh dialog appears.
     */
    private String redPacketId;

    /**
     * Keeps the amount field to a number with at most two decimals and refreshes the displayed
     * total after each change.
     */
    private TextWatcher amountWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Typing "0" or "." into the empty field replaces it with "0." and puts the cursor
            // after the dot. This setText call re-enters the watcher with the new text.
            if (start == 0 && count == 1 && (TextUtils.equals(s, "0") ||
                    TextUtils.equals(s, "."))) {
                //输入第一个字符为0，第二个自动补上"."
                coinAmountInput.setText("0.");
                coinAmountInput.setSelection(2);
            }
            if (!TextUtils.isEmpty(s) && s.toString().contains(".")) {
                int idx = s.toString().indexOf(".");
                int rest = s.length() - 1 - idx;
                // The digits after the dot are counted and the text is cut to two of them. For
                // "1.234", idx is 1 and rest is 3, so subSequence(0, 4) leaves "1.23" with the
                // cursor at the end.
                if (rest > 2) {
                    s = s.toString().subSequence(0, idx + 2 + 1);
                    coinAmountInput.setText(s);
                    coinAmountInput.setSelection(s.length());
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Reads the field rather than s, so the text trimmed in onTextChanged is used. The
            // result of checkAmount is ignored here: an out-of-range amount only shows a toast and
            // the total is still redrawn.
            String amount = coinAmountInput.getText().toString();
            checkAmount(amount);
            String count = packetCountInput.getText().toString();
            double result = calcResultAmount(amount, count);
            showFillAmount(result);
        }
    };

    private TextWatcher countWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // As with the amount watcher, checkCount only warns; the total is recomputed whatever
            // the count.
            String count = packetCountInput.getText().toString();
            checkCount(count);
            String amount = coinAmountInput.getText().toString();
            double result = calcResultAmount(amount, count);
            showFillAmount(result);
        }
    };

    /**
     * Holds whichever refresh, send or create-failed dialog was shown last. Its tag ("refresh",
     * "sendPacket", "createFailed") tells updateRefreshState whether it is the polling dialog.
     */
    RedPacketDialog redPacketDialog = null;
    private PickViewDialog pickViewDialog = null;
    /**
     * Time of the first status poll after a submit. submitRedPacket resets it to 0, and
     * refreshRedPacket sets it once, so the 30-second bad-network hint counts from that first
     * poll.
     */
    private long refreshStartTime = 0;

    @Override
    public int layoutId() {
        return R.layout.activity_fill_red_packet;
    }

    @Override
    public void initView() {
        TextView top_title = findViewById(R.id.tv_user_title);
        ImageView backView = findViewById(R.id.title_ib_left);
        RelativeLayout titleLayout = findViewById(R.id.title_bar_layout);

        Bundle data = getIntent().getExtras();
        // The caller must pass jumpType as a numeric string extra; Integer.parseInt throws when
        // the value is missing or not a number.
        jumpType = Integer.parseInt(data.getString("jumpType"));
        tokenLayout = findViewById(R.id.ll_red_packet_token);
        tokenResult = findViewById(R.id.tv_token_result);

        inputAmountTips = findViewById(R.id.tv_input_amount_tips);
        coinAmountInput = findViewById(R.id.et_input_coin_amount);
        coinUnitText = findViewById(R.id.tv_coin_unit);
        packetCountInput = findViewById(R.id.et_red_packet_count);
        blessingInput = findViewById(R.id.et_input_blessing);
        fillAmountResult = findViewById(R.id.tv_fill_amount_result);
        walletBalanceText = findViewById(R.id.tv_wallet_balance);
        TextView tipsText = findViewById(R.id.tv_amount_tips);
        // Draws the zero total before the user types anything.
        showFillAmount(0);

        findViewById(R.id.title_ib_left).setOnClickListener(this);
        findViewById(R.id.btn_fill_redpacket).setOnClickListener(this);
        findViewById(R.id.ll_red_packet_token).setOnClickListener(this);

        coinAmountInput.addTextChangedListener(amountWatcher);
        packetCountInput.addTextChangedListener(countWatcher);

        if (jumpType == 0) {
            top_title.setText(R.string.common_red_packet);
            inputAmountTips.setText(R.string.amount_each);
            // Equal packets cap the count field at three characters; the lucky type sets no such
            // filter.
            packetCountInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3)});
            tipsText.setText(R.string.fixed_amount_each);
        } else if (jumpType == 1) {
            top_title.setText(R.string.luck_red_packet);
            inputAmountTips.setText(R.string.amount);
            tipsText.setText(R.string.random_amount_each);
        }

        // Only under a Chinese locale is the blessing limited to 30 characters.
        if (LocaleUtil.getCurrentLocale(this).getLanguage().equals(Locale.CHINESE.getLanguage())) {
            blessingInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(30)});
        }

        titleLayout.setBackgroundColor(getResources().getColor(R.color.bg_red));
        top_title.setTextColor(getResources().getColor(R.color.font_gold));
        backView.setImageResource(R.drawable.src_top_back_selector);
        initStatusBarBg(R.color.bg_red);
    }

    @Override
    public void initData() {
        // The three requests run independently. The address is fetched silently so that
        // pwdInputFinish can usually go straight to createTransaction.
        loadPrices();
        loadBalance();
        loadAddress(true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_red_packet_token:
                showTokenPicker();
                break;
            case R.id.btn_fill_redpacket:
                String amount = coinAmountInput.getText().toString();
                String count = packetCountInput.getText().toString();
                // validateInput shows its own toast on failure, so a false result just ends the
                // click.
                if (validateInput(amount, count)) {
                    double result = calcResultAmount(amount, count);
                    // result includes the service charge. For 5 equal ACT packets of 2, it is 10 +
                    // 0.05 = 10.05, and that must not exceed balance. While balance is still -1 or
                    // 0, any valid input lands here.
                    if (result > balance) {
                        //余额不足
                        ToastUtils.show(this,
                                getString(R.string.balance_notEnough),
                                Toast.LENGTH_LONG);
                        return;
                    }
                    showPayDialog();
                }
                break;
            case R.id.title_ib_left:
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        if (null != refreshHandler) {
            refreshHandler.removeCallbacks(refreshRunnable);
            refreshHandler = null;
        }
        super.onDestroy();
        // Releases share resources after the activity's own teardown.
        ShareHelper.release(this);
    }

    @Override
    public void doPwdError(String err_msg) {
        // 密码不正确提示
        showProTips(err_msg);
    }

    @Override
    public void pwdInputFinish() {
        // The dialog is dismissed, but createTransaction still reads its password from this same
        // object, so the reference must not be cleared here.
        transPayDialog.dismiss();
        if (TextUtils.isEmpty(ownerAddress)) {
            // Without an address the non-silent load fetches it and, on success, calls
            // createTransaction itself.
            loadAddress(false);
        } else {
            createTransaction();
        }
    }

    @Override
    public void doSureClick() {
        // Confirming the tip shown for a wrong password closes this screen.
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Returns 0 unless both fields have text and the count is not just spaces. Otherwise it
     * returns the fee for the selected token plus the packet sum. For example, ACT with 5 equal
     * packets of 2 gives 0.05 + 10 = 10.05.
     */
    private double calcResultAmount(String coinAmount, String packetCount) {
        double resultAmount = 0;

        if(!TextUtils.isEmpty(coinAmount) && !TextUtils.isEmpty(packetCount)
                && !TextUtils.isEmpty(packetCount.trim())) {
            String token = tokenResult.getText().toString();
            double total = calcServiceCharge(token, packetCount);
            double realAmount = calcPacketAmount(coinAmount, packetCount);
            resultAmount = NumberUtils.add(total, realAmount);
            Log.d(TAG, "resultAmount:" + resultAmount + "   packetAmount:" + realAmount + " sumFee:" + total + "  type:" + jumpType);
        }
        return resultAmount;
    }

    /**
     * Per-packet fee: 0.01 for ACT and for any unknown token, 0.02 for KCASH. The value is in ACT,
     * and calcServiceCharge converts it for KCASH.
     */
    private double getFeeRate(String token) {
        double feeRate = 0.01;
        if ("ACT".equalsIgnoreCase(token)) {
            // ACT keeps the base rate
        } else if ("KCASH".equalsIgnoreCase(token)) {
            feeRate = 0.02;
        }
        return feeRate;
    }

    /**
     * Multiplies the per-packet fee by the count. Double.valueOf throws if the count is not
     * numeric.
     */
    private double calcServiceCharge(String token, @NonNull String packetCount) {
        double fee = getFeeRate(token);

        if ("ACT".equalsIgnoreCase(token)) {

        } else if ("KCASH".equalsIgnoreCase(token)) {
            // exchangeRate is the ACT price divided by the KCASH price, so the result is the KCASH
            // amount worth 0.02 ACT. With a rate of 50, each packet costs 1.0 KCASH and 10 packets
            // cost 10. Until prices load, the unconverted 0.02 is used.
            if (exchangeRate > 0) {
                fee = NumberUtils.multiply(fee, exchangeRate);
            } else {
                fee = NumberUtils.multiply(fee, 1);
            }
        }
        double serviceFee = NumberUtils.multiply(fee, Double.valueOf(packetCount));
        Log.e(TAG, "getServiceFee token:" + token + "  packetCount:" + packetCount + " fee:" + fee + "rate:" + exchangeRate + "  serviceCharge:" + serviceFee);
        return serviceFee;
    }

    /**
     * For lucky packets the field already holds the sum. For equal packets it is per packet and is
     * multiplied by the count, so 2 × 5 gives 10.
     */
    private double calcPacketAmount(@NonNull String coinAmount, @NonNull String packetCount) {
        double realAmount = 0;
        if (jumpType == 1) {
            realAmount = new BigDecimal(coinAmount).doubleValue();
        } else if (jumpType == 0) {
            realAmount = NumberUtils.multiply(Double.valueOf(coinAmount), Double.valueOf(packetCount));
        }
        return realAmount;
    }

    /**
     * Skipped before initView has bound the view. Formats the total with the token name and
     * enlarges, bolds and darkens the amount part.
     */
    private void showFillAmount(double result) {
        if (null != fillAmountResult) {
            String token = tokenResult.getText().toString();
            String value = getResources().getString(R.string.red_packet_coin_amount);
            int start = 0;
            if(!TextUtils.isEmpty(value)) {
                // The span starts one character before the amount placeholder in the format
                // string.
                start = value.indexOf("%1$s") - 1;
            }
            String txt = String.format(getResources().getString(R.string.red_packet_coin_amount),
                    NumberUtils.formatAmount(result), token);
            // The span ends before the last token.length() characters, so when the text ends with
            // the token name that name keeps its plain style.
            int end = txt.length() - (!TextUtils.isEmpty(token) ? token.length() : 0);
            Log.i("info", "start:" + start + "  end:" + end + "  " + LocaleUtil.getCurrentLocale(this).getLanguage());
            SpannableString txtSpan = new SpannableString(txt);
            ForegroundColorSpan fSpan = new ForegroundColorSpan(
                    getResources().getColor(R.color.d_black));
            StyleSpan styleSpan = new StyleSpan(Typeface.BOLD);
            txtSpan.setSpan(styleSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            RelativeSizeSpan sizeSpan = new RelativeSizeSpan(2.0f);
            txtSpan.setSpan(sizeSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            txtSpan.setSpan(fSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            fillAmountResult.setText(txtSpan);

        }
    }

    /**
     * Captures realAmount and totalAmount for the transfer and shows the breakdown, then hides the
     * soft keyboard.
     */
    private void showPayDialog() {
        transPayDialog = new TransPayDialog();
        String coinAmount = coinAmountInput.getText().toString();
        String count = packetCountInput.getText().toString();
        String token = tokenResult.getText().toString();
        double realAmount = calcPacketAmount(coinAmount, count);
        // This is the per-packet rate from getFeeRate, not the total charge. It is always shown
        // with an "ACT" suffix.
        double serviceFee = getFeeRate(token);
        double total = calcServiceCharge(token, count);
        this.realAmount = realAmount;
        totalAmount = calcResultAmount(coinAmount, count);
        String fee = NumberUtils.formatAmount(serviceFee) + "ACT";
        // For ACT, the "total transfer" line adds one more packet's fee. For 5 packets of 2 ACT it
        // shows 10 + 0.05 + 0.01 = 10.06, while totalAmount, which is what gets transferred, stays
        // 10.05.
        if("ACT".equalsIgnoreCase(token)) {
            total = NumberUtils.add(total, calcServiceCharge(token, "1"));
        }
        String totalText = NumberUtils.formatAmount(NumberUtils.add(total, realAmount)) + token;
        Log.i(TAG, "pay info: totalFee:" + total + "  mRete:"
                + exchangeRate + " token:" + token + " realAmount:" + realAmount
                + "   totalAmout:" + totalAmount + "   totalTran:" + totalText);
        transPayDialog.setPayInfo(
                getString(R.string.total_transfer_money) + " " + totalText,
                getString(R.string.fill_coin_amount) + " " + NumberUtils.formatAmount(totalAmount) + token + ", " + getString(R.string.fee) + " " + fee);
        transPayDialog.setCallback(this);
        transPayDialog.show(getFragmentManager(), initTag());
        // The keyboard is toggled 500 ms later from a Timer thread, after the dialog has had time
        // to show.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                InputMethodManager inputMethodManager =
                        (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }, 500L);
    }

    private void showProTips(String msg) {
        ProTipsDialog dialog = new ProTipsDialog();
        dialog.setContent(msg);
        dialog.setListener(this);
        dialog.show(getFragmentManager(), initTag());
    }

    /**
     * Upper limits only: 200 per packet for equal packets and 20000 in total for lucky ones. Empty
     * input returns false silently. Double.valueOf throws on text that is not a number.
     */
    private boolean checkAmount(String amount) {
        if(TextUtils.isEmpty(amount)) {
            return false;
        }
        double value = Double.valueOf(amount);
        if(jumpType == 0) {
            if(value > 200) {
                ToastUtils.show(this, R.string.red_packet_amount_limit, Toast.LENGTH_LONG);
                return false;
            }
        } else if(jumpType == 1) {
            if(value > 20000) {
                ToastUtils.show(this, R.string.red_packet_pay_max_amount, Toast.LENGTH_LONG);
                return false;
            }
        }
        return true;
    }

    private boolean checkCount(String count) {
        if(TextUtils.isEmpty(count)) {
            return false;
        }
        // Count must be 1–100; the field takes at most three digits, so it always parses.
        boolean flag = (Integer.valueOf(count) > 0 && Integer.valueOf(count) <= 100);
        if (!flag) {
            ToastUtils.show(this,
                    getString(R.string.input_right_red_packet_count),
                    Toast.LENGTH_LONG);
        }
        return flag;
    }

    /**
     * Final check before paying. The amount must be positive and the count between 1 and 100, and
     * each failure shows its own toast.
     */
    private boolean validateInput(String amount, String count) {
        if (TextUtils.isEmpty(amount) || Double.valueOf(amount) <= 0) {
            ToastUtils.show(this,
                    getString((jumpType == 0 ? R.string.input_one_red_packet_amount : R.string.input_red_packet_amount)),
                    Toast.LENGTH_LONG);
            return false;
        }
        boolean flag = (!TextUtils.isEmpty(count) && Integer.valueOf(count) > 0
                && Integer.valueOf(count) <= 100);
        if (!flag) {
            ToastUtils.show(this,
                    getString(R.string.input_right_red_packet_count),
                    Toast.LENGTH_LONG);
            return false;
        }

        double realAmount = Double.valueOf(amount);
        int packet = Integer.parseInt(count);
        if(jumpType == 0) {
            // An equal packet must hold between 0.01 and 200.
            if(realAmount > 200 || realAmount < 0.01) {
                ToastUtils.show(this, R.string.red_packet_amount_limit, Toast.LENGTH_LONG);
                return false;
            }
        } else if(jumpType == 1) {
            // A lucky total must allow 0.01 to 200 per packet. For 10 packets the total must lie
            // between 0.10 and 2000; both bounds are rounded to two decimals.
            if(packet > 0 && (NumberUtils.multiply(packet, 200, 2) < realAmount
                    || NumberUtils.multiply(0.01, packet, 2) > realAmount)) {
                ToastUtils.show(this, R.string.red_packet_amount_limit, Toast.LENGTH_LONG);
                return false;
            }
        }

        return true;
    }

    /**
     * Called from createTransaction's worker thread and starts a second thread for the chain
     * transfer. Every outcome returns to the UI thread through runOnUiThread.
     */
    private void sendTransaction(ACTAccount account) {
        showProgrsssBar();
        new Thread(new Runnable() {
            @Override
            public void run() {

                // The amount is first rounded by formatAmount and then scaled by 100000 to whole
                // chain units, so 10.05 becomes 1005000.
                long tokens = (long) NumberUtils.multiply(
                        Double.valueOf(NumberUtils.formatAmount(totalAmount)), 100000d);

                String txId = "";
                String token = tokenResult.getText().toString();
                String fromAddress = account.getEncodedAddress();
                if ("ACT".equalsIgnoreCase(token)) {
                    // ACT is sent with no recipient token argument.
                    txId = ACTHelper.transfer(account, ownerAddress, tokens, null);
                } else if ("KCASH".equalsIgnoreCase(token)) {
                    // KCASH goes through an ACTRecipient built from a fixed address and the
                    // "Kcash" name, and is sent with the same scaled amount.
                    final ACTRecipient KCASH = new ACTRecipient("D41iays8576giHf6M6Yox1DiBrDmgVyzJ", "Kcash");
                    if (KCASH != null) {
                        txId = ACTHelper.transfer(account, ownerAddress, tokens, KCASH);
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissProgressBar();
                                ToastUtils.show(FillRedPacketActivity.this, getString(R.string.transaction_fail));
                            }
                        });
                    }
                }
                LogUtils.d("tx----" + txId);
                // Both paths go back to the UI thread, which submitRedPacket's views need.
                if (!TextUtils.isEmpty(txId)) {
                    final String tx = txId;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            submitRedPacket(tx, fromAddress);
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgressBar();
                            ToastUtils.show(FillRedPacketActivity.this, getString(R.string.transaction_fail));
                        }
                    });

                }
            }
        }).start();
    }

    /**
     * Registers the paid packet with the server using the login token. The response id becomes
     * redPacketId and opens the polling dialog.
     */
    private void submitRedPacket(String txId, String fromAddress) {
        String count = packetCountInput.getText().toString();
        LoginBean loginBean = LoginCache.getLogin();

        Map<String, String> params = new HashMap<>();
        params.put("coinType", tokenResult.getText().toString());
        params.put("totalAmount", NumberUtils.formatAmount(totalAmount));
        params.put("totalCount", count);
        params.put("realAmount", NumberUtils.formatAmount(realAmount));
        // Any jumpType other than 0 is reported as RANDOM.
        params.put("redPacketType", jumpType == 0 ? "EQUAL" : "RANDOM");
        params.put("remark", getRemark());
        params.put("phone", loginBean.getData().getPhone());
        params.put("fromAddress", fromAddress);
        params.put("toAddress", ownerAddress);
        params.put("tx", txId);

        showProgrsssBar();
        // Resets the clock so that the bad-network hint for this packet counts from its own first
        // poll.
        refreshStartTime = 0L;
        ApiClient.getApiService2()
                .createRedPacket(
                        loginBean.getData().getToken(),
                        RequestHelper.createJsonBody(params))
                .compose(RequestHelper.applySchedulers())
                .subscribe(new BaseObserver() {

                    // The BaseEntity overrides below cast to ObjectDataBean and forward to these
                    // same-named overloads. A 600010 status sends the user to the login screen.
                    protected void handleFailure(ObjectDataBean bean) throws Exception {
                        super.handleFailure(bean);
                        dismissProgressBar();
                        if (bean.getStatus() == 600010) {
                            intent2Activity(FillRedPacketActivity.this, LoginActivity.class);
                        }
                    }

                    @Override
                    protected void handleSuccess(BaseEntity baseEntity) throws Exception {
                        ObjectDataBean dataBean = (ObjectDataBean) baseEntity;
                        handleSuccess(dataBean);
                    }

                    @Override
                    protected void handleFailure(BaseEntity baseEntity) throws Exception {
                        ObjectDataBean dataBean = (ObjectDataBean) baseEntity;
                        handleFailure(dataBean);
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        compositeDisposable.add(d);
                    }

                    @Override
                    public void handleError(Throwable t, boolean isRequestError) throws Exception {
                        super.handleError(t, isRequestError);
                        dismissProgressBar();
                    }

                    // Reads "id" from the data JSON. An empty id shows a data error, and the
                    // screen stays put with no polling started.
                    protected void handleSuccess(ObjectDataBean bean) throws Exception {
                        dismissProgressBar();
                        String data = JsonUtil.toJson(bean.getData());
                        JSONObject obj = new JSONObject(data);
                        if (obj != null) {
                            redPacketId = obj.optString("id");
                            if(TextUtils.isEmpty(redPacketId)) {
                                ToastUtils.show(FillRedPacketActivity.this,
                                        getString(R.string.data_error));
                            } else {
                                // realAmount is formatted twice so the dialog shows the same
                                // rounded figure that was sent as realAmount.
                                showRefreshDialog(packetCountInput.getText().toString(),
                                        NumberUtils.formatAmount(Double.valueOf(NumberUtils.formatAmount(realAmount))));
                            }
                        }
                    }
                });
    }

    /**
     * Falls back to the field's hint when the trimmed blessing is empty, so the server, detail
     * page and share text always get a remark.
     */
    private String getRemark() {
        String remark = blessingInput.getText().toString().trim();
        if (TextUtils.isEmpty(remark)) {
            remark = blessingInput.getHint().toString();
        }
        return remark;
    }

    /**
     * Shows the "preparing" dialog tagged "refresh". Its confirm button starts a poll at once, and
     * cancel opens the detail page, which also finishes this screen.
     */
    private void showRefreshDialog(@NonNull String count, @NonNull String realAmount) {
        if (redPacketDialog != null && redPacketDialog.getDialog() != null
                && redPacketDialog.getDialog().isShowing()) {
            redPacketDialog.getDialog().dismiss();
        }

        redPacketDialog = new RedPacketDialog();
        String token = tokenResult.getText().toString();
        String msg = String.format(getString(R.string.red_packet_info), count, realAmount, token);
        redPacketDialog.setContent(getString(R.string.prepare_red_packet), msg,
                getString(R.string.tap_refresh),
                getString(R.string.trans_pay_hint_info));
        redPacketDialog.setPacketClickListener(new RedPacketDialog.PacketClickListener() {
            @Override
            public void onPacketConfirm(View v, Object data) {
                updateRefreshState(true);
                refreshRedPacket();
            }

            @Override
            public void onCancel(View v) {
                dismissDialog(redPacketDialog);
                openDetail(redPacketId);
            }
        });
        redPacketDialog.show(getFragmentManager(), "refresh");
    }

    /**
     * Posted by the PREPARING branch of refreshRedPacket to poll again after ten seconds.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            updateRefreshState(true);
            refreshRedPacket();
        }
    };

    /**
     * Only changes the dialog while it is the one tagged "refresh", so a send or failure dialog
     * shown later is left alone.
     */
    private void updateRefreshState(boolean refresh) {
        if (redPacketDialog != null && "refresh".equalsIgnoreCase(redPacketDialog.getTag())) {
            redPacketDialog.updateStatus(getString(R.string.prepare_red_packet), getString(refresh
                    ? R.string.refreshing : R.string.tap_refresh));
            long current = System.currentTimeMillis();
            // The hint appears only when a poll ends with no result more than 30 s after the first
            // one. For example, a PREPARING reply at 35 s shows it, while the same reply at 20 s
            // does not.
            if (refreshStartTime > 0 && (current - refreshStartTime) > 30 * 1000
                    && !refresh) {
                redPacketDialog.setTips(getString(R.string.red_packet_bad_network_hint));
            }
        }
    }

    /**
     * Shown once the server reports PREPARED. Confirm shares the packet, cancel opens its detail
     * page, and both close this dialog first.
     */
    private void showSendDialog(String count, String realAmount) {
        if (redPacketDialog != null && redPacketDialog.getDialog() != null && redPacketDialog.getDialog().isShowing()) {
            redPacketDialog.getDialog().dismiss();
        }
        String token = tokenResult.getText().toString();
        String msg = String.format(getString(R.string.red_packet_info), count, realAmount, token);
        redPacketDialog = new RedPacketDialog();
        redPacketDialog.setContent(getString(R.string.red_packet_ready), msg,
                getString(R.string.send_red_packet), false);
        redPacketDialog.setPacketClickListener(new RedPacketDialog.PacketClickListener() {
            @Override
            public void onPacketConfirm(View v, Object data) {
                dismissDialog(redPacketDialog);
                shareRedPacket(redPacketId);
            }

            @Override
            public void onCancel(View v) {
                dismissDialog(redPacketDialog);
                openDetail(redPacketId);
            }
        });
        redPacketDialog.show(getFragmentManager(), "sendPacket");
    }

    /**
     * Both buttons only close the dialog and leave this screen open. A new packet then needs a
     * fresh pay flow.
     */
    private void showCreateFailedDialog(@NonNull String count, @NonNull String realAmount) {
        if (redPacketDialog != null && redPacketDialog.getDialog() != null && redPacketDialog.getDialog().isShowing()) {
            redPacketDialog.getDialog().dismiss();
        }
        redPacketDialog = new RedPacketDialog();
        String token = tokenResult.getText().toString();
        String msg = String.format(getString(R.string.red_packet_info), count, realAmount, token);
        redPacketDialog.setContent(getString(R.string.red_packet_generate_failed), msg,
                getString(R.string.red_packet_recreate), false);
        redPacketDialog.setPacketClickListener(new RedPacketDialog.PacketClickListener() {
            @Override
            public void onPacketConfirm(View v, Object data) {
                dismissDialog(redPacketDialog);
            }

            @Override
            public void onCancel(View v) {
                dismissDialog(redPacketDialog);
            }
        });
        redPacketDialog.show(getFragmentManager(), "createFailed");
    }

    /**
     * Rebuilds the picker each time, dismissing any picker still showing.
     */
    private void showTokenPicker() {
        if (pickViewDialog != null && pickViewDialog.getDialog() != null && pickViewDialog.getDialog().isShowing()) {
            pickViewDialog.getDialog().dismiss();
        }
        // Index 1 is ACT in tokenNames, and any other token text selects index 0.
        int selectedIndex = "ACT".equalsIgnoreCase(tokenResult.getText().toString()) ? 1 : 0;
        pickViewDialog = new PickViewDialog();
        pickViewDialog.setItems(Arrays.asList(tokenNames));
        pickViewDialog.setSelectedIndex(selectedIndex);
        pickViewDialog.setPacketClickListener(new RedPacketDialog.PacketClickListener() {
            @Override
            public void onPacketConfirm(View v, Object data) {
                dismissDialog(pickViewDialog);
                // A missing or empty choice only closes the picker and keeps the current token.
                if (null == data || !(data instanceof String) || TextUtils.isEmpty((String) data)) {
                    return;
                }
                tokenResult.setText((String) data);
                coinUnitText.setText((String) data);
                String amount = coinAmountInput.getText().toString();
                String count = packetCountInput.getText().toString();
                double result = calcResultAmount(amount, count);
                // The total is redrawn with the new token's fee, then that token's balance is
                // requested again.
                showFillAmount(result);

                // reload token balance
                loadBalance();
            }

            @Override
            public void onCancel(View v) {
                dismissDialog(pickViewDialog);
                pickViewDialog = null;
            }
        });
        pickViewDialog.show(getFragmentManager(), "selectToken");
    }

    /**
     * Uses cancel() on the underlying dialog, and only when it is showing.
     */
    private void dismissDialog(DialogFragment dialog) {
        if (null != dialog && dialog.getDialog() != null
                && dialog.getDialog().isShowing()) {
            dialog.getDialog().cancel();
        }
    }

    /**
     * Asks the server for the packet status. A pending delayed poll is removed first, so a tap and
     * the timer never run two polls at once.
     */
    private void refreshRedPacket() {
        if(null != refreshHandler) {
            refreshHandler.removeCallbacks(refreshRunnable);
        }
        // Set only on the first poll after a submit.
        if(refreshStartTime == 0) {
            refreshStartTime = System.currentTimeMillis();
        }
        ApiClient.getApiService2()
                .getRedPacketStatus(redPacketId)
                .compose(RequestHelper.applySchedulers())
                .subscribe(new BaseObserver() {
                    @Override
                    protected void handleSuccess(BaseEntity baseEntity) throws Exception {
                        ObjectDataBean dataBean = (ObjectDataBean) baseEntity;
                        handleSuccess(dataBean);
                    }

                    @Override
                    protected void handleFailure(BaseEntity baseEntity) throws Exception {
                        ObjectDataBean dataBean = (ObjectDataBean) baseEntity;
                        handleFailure(dataBean);
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        super.onSubscribe(d);
                        compositeDisposable.add(d);
                    }

                    @Override
                    public void handleError(Throwable t, boolean isRequestError) throws Exception {
                        super.handleError(t, isRequestError);
                        updateRefreshState(false);
                    }

                    protected void handleSuccess(ObjectDataBean response) throws Exception {
                        dismissProgressBar();
                        Object object = response.getData();
                        Log.i(TAG, "refreshRedPacket:" + object);
                        if (null != object && object instanceof String) {
                            String status = (String) object;
                            // PREPARED replaces the refresh dialog with the send dialog, which
                            // ends polling.
                            if ("PREPARED".equalsIgnoreCase(status)) {
                                showSendDialog(packetCountInput.getText().toString(),
                                        NumberUtils.formatAmount(Double.valueOf(NumberUtils.formatAmount(realAmount))));
                            } else if ("PREPARING".equalsIgnoreCase(status)) {
                                // PREPARING shows "tap to refresh" and posts the next poll. Any
                                // other text status neither updates the dialog nor polls again.
                                updateRefreshState(false);
                                if(null != refreshHandler) {
                                    // Null once this screen is destroyed: no re-posting then.
                                    refreshHandler.postDelayed(refreshRunnable, 10 * 1000);
                                }
                            }
                        } else {
                            // A null or non-text status returns the dialog to its idle text
                            // without scheduling another poll.
                            updateRefreshState(false);
                        }
                    }

                    protected void handleFailure(final ObjectDataBean response) throws Exception {
                        // The two creation-failure codes switch to the create-failed dialog; any
                        // other failure goes to the base handler.
                        if (null != response && ( response.getStatus() == ErrorCodeMapper.CREATE_FAILED ||
                                response.getStatus() == ErrorCodeMapper.REDPAPACKET_TRANSFER_FAILED)) {
                            showCreateFailedDialog(packetCountInput.getText().toString(),
                                    NumberUtils.formatAmount(Double.valueOf(NumberUtils.formatAmount(realAmount))));
                        } else {
                            super.handleFailure(response);
                        }
                    }
                });
    }

    /*******************************************************/
    /** 使用私钥进行转账 **/
    private void createTransaction() {
        // Needs login data, a receiving address and a positive balance. If any is missing it shows
        // a toast and pays nothing.
        LoginBean loginBean = LoginCache.getLogin();
        if (loginBean == null || loginBean.getData() == null) {
            ToastUtils.show(this, getString(R.string.data_error), Toast.LENGTH_SHORT);
            return;
        }
        if ((TextUtils.isEmpty(ownerAddress)) || balance <= 0) {
            ToastUtils.show(this, getString(R.string.request_error), Toast.LENGTH_SHORT);
            return;
        }
        showProgrsssBar();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The stored mnemonic is decrypted with the password from the dialog and split on
                // single spaces into words. Key derivation runs off the UI thread.
                String menmonicWords = (String) SpUtils.get("mnemonicWord", "");
                String decyWord = CryptoUtils.decryptString(transPayDialog.getPassword(),menmonicWords);
                List<String> words = Arrays.asList(decyWord.split(" "));
                // The master key is derived with an empty passphrase.
                HdExtendedKey hdKeyNode = MnemonicManager.createMasterKey(FillRedPacketActivity.this, words, "");
                ACTAccount account = null;
                if (hdKeyNode != null) {
                    account = ACTHelper.toAccount(hdKeyNode);
                    if (null == account) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissProgressBar();
                                ToastUtils.show(FillRedPacketActivity.this, getString(R.string.transaction_fail));
                            }
                        });
                        return;
                    }
                    // sendTransaction runs from this worker thread and starts its own thread.
                    sendTransaction(account);
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgressBar();
                            ToastUtils.show(FillRedPacketActivity.this, getString(R.string.transaction_fail));
                            LogUtils.d("hdKeyNode == null");
                        }
                    });
                }
            }
        }).start();
    }

    /*********************************************************/
    /** 拉取汇率等数据 **/
    private void loadPrices() {
        // Fetches token prices in the app's monetary unit to derive exchangeRate for KCASH fees.
        ApiClient.getApiService2().getPrices(BaseApplication.monetaryUnit)
                .compose(RequestHelper.applySchedulers())
                .subscribe(new BaseObserver() {
                    @Override
                    protected void handleSuccess(BaseEntity baseResponse) throws Exception {
                        ObjectDataBean dataBean = (ObjectDataBean) baseResponse;
                        handleSuccess(dataBean);
                    }

                    @Override
                    public void onSubscribe(@io.reactivex.annotations.NonNull Disposable d) {
                        compositeDisposable.add(d);
                    }

                    protected void handleSuccess(ObjectDataBean response) throws Exception {
                        String data = JsonUtil.toJson(response.getData());
                        JSONObject object = new JSONObject(data);
                        double rate = object.optDouble("ACT");
                        double kcash = object.optDouble("KCASH");
                        // Skipped when either price is missing or KCASH is 0; exchangeRate then
                        // keeps its last value, or -1 at first.
                        if (Double.isNaN(rate) || Double.isNaN(kcash) || kcash == 0) {
                            return;
                        }
                        // Divides to six decimals. ACT at 0.5 and KCASH at 0.01 give 50. Only a
                        // positive result replaces the stored rate.
                        double r = NumberUtils.divide(rate, kcash, 6);
                        if (r > 0) {
                            exchangeRate = r;
                        }
                        Log.i(TAG, "getPrice:" + exchangeRate + "  act:" + rate + "   kcash:" + kcash);
                    }
                });
    }

    /**
     * 获取资产余额
     */
    private void loadBalance() {
        // Uses the wallet address saved under "walletAddress" and asks for the balance of the
        // token currently shown.
        String address = (String) SpUtils.get("walletAddress", "");
        ApiClient.getApiService2()
                .getAssetsBalance(address,
                        tokenResult.getText().toString())
                .compose(RequestHelper.applySchedulers())
                .subscribe(new BaseObserver() {

                    @Override
                    protected void handleSuccess(BaseEntity baseResponse) throws Exception {
                        AssetsBalanceBean assetsBalanceBean = (AssetsBalanceBean) baseResponse;
                        handleSuccess(assetsBalanceBean);
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        super.onSubscribe(d);
                        compositeDisposable.add(d);
                    }

                    @Override
                    public void handleError(Throwable e, boolean flag) throws Exception {
                        // A failed load sets balance to 0 and shows "--". The counter lets only
                        // the first failure trigger a retry.
                        balanceFailCount++;
                        balance = 0;
                        walletBalanceText.setText("--" + tokenResult.getText().toString());
                        if (balanceFailCount < 2) {
                            loadBalance();
                        }
                    }

                    protected void handleSuccess(AssetsBalanceBean response) throws Exception {
                        balance = Double.valueOf(response.getData().getBalance());
                        walletBalanceText.setText(
                                NumberUtils.formatDisplay(NumberUtils.formatAmount(balance)) + tokenResult.getText().toString());
                        Log.i(TAG, "balance:" + balance);
                    }
                });
    }

    /**
     * When silent it runs at startup only to cache the address. When not silent it shows progress,
     * redirects to login on 600010, and continues into createTransaction on success. Without login
     * data it does nothing.
     */
    private void loadAddress(final boolean isSilent) {
        final LoginBean loginBean = LoginCache.getLogin();
        if (loginBean == null || loginBean.getData() == null) {
            // just return
            return;
        }
        if (!isSilent) {
            showProgrsssBar();
        }
        ApiClient.getApiService2().getRedPacketAddress(loginBean.getData().getToken())
                .compose(RequestHelper.applySchedulers())
                .subscribe(new BaseObserver() {
                    protected void handleFailure(ObjectDataBean baseResponse) throws Exception {
                        super.handleFailure(baseResponse);
                        dismissProgressBar();
                        if (!isSilent && baseResponse != null && baseResponse.getStatus() == 600010) {
                            intent2Activity(FillRedPacketActivity.this, LoginActivity.class);
                        }
                    }

                    @Override
                    protected void handleSuccess(BaseEntity baseResponse) throws Exception {
                        ObjectDataBean dataBean = (ObjectDataBean) baseResponse;
                        handleSuccess(dataBean);
                    }

                    @Override
                    protected void handleFailure(BaseEntity baseResponse) throws Exception {
                        ObjectDataBean dataBean = (ObjectDataBean) baseResponse;
                        handleFailure(dataBean);
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        compositeDisposable.add(d);
                    }

                    protected void handleSuccess(ObjectDataBean response) throws Exception {
                        dismissProgressBar();
                        String data = JsonUtil.toJson(response.getData());
                        Log.i(TAG, "address:" + data);
                        JSONObject object = new JSONObject(data);
                        if (null != object) {
                            ownerAddress = object.optString("address", "");
                            // Only the non-silent call from pwdInputFinish goes on to pay.
                            if (!isSilent) {
                                createTransaction();
                            }
                        }
                    }
                });
    }

    /**
     * Opens the web detail page for the packet with its token, remark and id, then closes this
     * screen.
     */
    private void openDetail(String redPacketId) {
        intent = new Intent(FillRedPacketActivity.this, WebViewActivity.class);
        intent.putExtra("web_key", "web_red_packet_detail_value");
        intent.putExtra("redpacketType", tokenResult.getText().toString());
        intent.putExtra("redpacketRemark", getRemark());
        intent.putExtra("packetId", redPacketId);
        intent.putExtra("type", "send");
        startActivity(intent);
        finish();
    }

    /**
     * Shares a link built from the packet id through ShareHelper's Weixin share, using the nick
     * and token in the title and the remark as description.
     */
    private void shareRedPacket(String redPacketId) {
        LoginBean loginBean = LoginCache.getLogin();
        if(null == loginBean || null == loginBean.getData()) {
            ToastUtils.show(this, getString(R.string.data_error));
            return;
        }
        String title = String.format(getString(R.string.red_packet_sender), loginBean.getData().getNick(),
                tokenResult.getText().toString());
        String url;
        // The page language parameter follows the app locale: "ch" for Chinese, "en" otherwise.
        if(LocaleUtil.getCurrentLocale(this).getLanguage().equals(LocaleUtil.CHINESE.getLanguage())) {
            url = "https://promo.example/redpacket-index.html?packetId=" + redPacketId + "&pageType=ch#/";
        } else {
            url = "https://promo.example/redpacket-index.html?packetId=" + redPacketId + "&pageType=en#/";
        }
        // Success, cancel and error all lead to the detail page.
        ShareHelper.ShareCallback callback = new ShareHelper.ShareCallback() {
            @Override
            public void onSuccess() {
                openDetail(FillRedPacketActivity.this.redPacketId);
            }

            @Override
            public void onCancel() {
                openDetail(FillRedPacketActivity.this.redPacketId);
            }

            @Override
            public void onError() {
                openDetail(FillRedPacketActivity.this.redPacketId);
            }
        };
        ShareHelper.shareToWeixinWithCallback(FillRedPacketActivity.this, getRemark(), title, url, R.mipmap.icon_share_wechart, callback);
    }
}
