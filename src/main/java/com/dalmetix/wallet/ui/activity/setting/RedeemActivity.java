/*
 * Lets the user type a redeem code, checks its shape, picks the stored receiving address for the
 * coin type named by the code's numeric prefix, and posts uid, code and address to the server. A
 * submit click runs submitRedeem, which calls isValidateRedeemCode and then loadAddress.
 * loadAddress also sets the shared ltcRequired flag, so submitRedeem can tell an LTC code with no
 * stored address (whose tip is already shown) apart from an unknown prefix. Server results and
 * errors end in a ProTipsDialog made by showTip and closed by doSureClick. The title's right
 * button opens RedeemHistoryActivity.
 */
package com.dalmetix.wallet.ui.activity.setting;

import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dalmetix.wallet.R;
import com.dalmetix.wallet.api.ApiClient;
import com.dalmetix.wallet.api.BaseObserver;
import com.dalmetix.wallet.api.RequestHelper;
import com.dalmetix.wallet.bean.BaseEntity;
import com.dalmetix.wallet.bean.ObjectDataBean;
import com.dalmetix.wallet.util.JsonUtil;
import com.dalmetix.wallet.util.SpUtils;
import com.dalmetix.wallet.util.ToastUtils;
import com.dalmetix.wallet.util.UuidHelper;
import com.dalmetix.wallet.ui.base.BaseActivity;
import com.dalmetix.wallet.widget.dialog.ProTipsDialog;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class RedeemActivity extends BaseActivity implements View.OnClickListener, ProTipsDialog.SureClickListener {

    private ImageButton backButton;
    private Button historyButton;
    private EditText codeInput;
    private Button submitButton;

    private ProTipsDialog tipDialog;
    /**
     * Set by loadAddress only for the TYPE_LTC prefix. submitRedeem resets it before each lookup,
     * so a value left from an earlier attempt cannot hide the invalid-code toast.
     */
    private boolean ltcRequired = false;

    /**
     * Compared with the digits before a code's last six characters: "3AB12CD" has prefix "3",
     * which is TYPE_LTC.
     */
    public static final String TYPE_ACT = "0";
    public static final String TYPE_BTC = "1";
    public static final String TYPE_ETH = "2";
    public static final String TYPE_LTC = "3";

    @Override
    public int layoutId() {
        return R.layout.activity_red_packet;
    }

    @Override
    public void initView() {
        backButton = (ImageButton) findViewById(R.id.title_ib_left);
        TextView title = (TextView) findViewById(R.id.tv_user_title);
        title.setText(R.string.redeem_packet);
        historyButton = (Button) findViewById(R.id.title_icon_right);
        codeInput = (EditText) findViewById(R.id.et_redeem_code);
        submitButton = (Button) findViewById(R.id.btn_submit);

        backButton.setOnClickListener(this);
        historyButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);

    }

    @Override
    public void initData() {

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_ib_left:
                finish();
                break;
            case R.id.title_icon_right:
                intent2Activity(this, RedeemHistoryActivity.class);
                break;
            case R.id.btn_submit:
                submitRedeem();
                break;
            default:
                break;
        }
    }

    private void submitRedeem() {
        // The emptiness check runs before trim, so input of only spaces passes it. After trim it
        // becomes "", and isValidateRedeemCode then rejects it with the invalid-code toast.
        String code = codeInput.getText().toString();

        if (TextUtils.isEmpty(code)) {
            ToastUtils.show(this, R.string.please_input_redeem_code);
            return;
        }
        code = code.trim();
        if (!isValidateRedeemCode(code)) {
            ToastUtils.show(this, R.string.invalid_redeem_code);
            return;
        }

        ltcRequired = false;
        String address = loadAddress(code);
        // An empty address means one of two things: an unmatched prefix such as "9", for which
        // loadAddress returns null, or a known prefix whose SpUtils key yields the "" default.
        if (TextUtils.isEmpty(address)) {
            // a missing LTC address already shows its own tip
            if (!ltcRequired) {
                ToastUtils.show(this, R.string.invalid_redeem_code);
            }
            return;
        }

        String uid = UuidHelper.getUuid();

        Map<String, String> params = new HashMap<>();
        params.put("uid", uid);
        params.put("code", code);
        params.put("address", address);
        // The bar is dismissed in both result handlers and again in hideLoading, so every exit
        // path clears it.
        showProgrsssBar();
        ApiClient.getApiService2()
                .createConversionCode(RequestHelper.createJsonBody(params))
                .compose(RequestHelper.applySchedulers())
                .subscribe(new BaseObserver() {
                    @Override
                    protected void handleSuccess(BaseEntity response) throws Exception {
                        // The cast assumes the service returns an ObjectDataBean. Any other
                        // BaseEntity subtype would throw ClassCastException here.
                        handleSuccess((ObjectDataBean) response);
                    }

                    @Override
                    protected void handleFailure(BaseEntity response) throws Exception {
                        handleError((ObjectDataBean) response);
                    }

                    protected void handleSuccess(ObjectDataBean response) throws Exception {
                        dismissProgressBar();
                        // The data is serialized back to JSON and parsed as a JSONObject, so
                        // fields are read by name without a typed bean. optDouble with no fallback
                        // yields NaN when "amount" is absent. For amount 0.5 and coinType "BTC",
                        // amountStr is "0.5BTC".
                        String dataStr = JsonUtil.toJson(response.getData());
                        JSONObject data = new JSONObject(dataStr);
                        String coinType = data.optString("coinType", "");
                        double amount = data.optDouble("amount");
                        String amountStr = amount + coinType;

                        String content = getString(R.string.code_redeem_sucess_content, amountStr);
                        showTip(content);
                    }

                    protected void handleError(ObjectDataBean response) throws Exception {
                        dismissProgressBar();
                        // The server status is first mapped to a localized message. The server's
                        // own msg is used only when no mapping exists.
                        String tip = ErrorCodeMapper.getErrorMessage(RedeemActivity.this, response.getStatus());
                        if (TextUtils.isEmpty(tip)) {
                            tip = response.getMsg().toString();
                        }
                        showTip(tip);
                    }

                    // Dismisses the progress bar even on network failure, where neither handleSuccess
                    // nor handleFailure runs.
                    @Override
                    protected void hideLoading() {
                        super.hideLoading();
                        dismissProgressBar();
                    }
                });

    }


    /**
     * Accepts a code of at least 7 characters made of a digits-only prefix and 6 trailing
     * alphanumerics. For example, "12aB3c9Z" splits into prefix "12" and suffix "aB3c9Z" and
     * returns true, even though loadAddress knows no "12" type.
     */
    public static boolean isValidateRedeemCode(String code) {
        if (TextUtils.isEmpty(code)) {
            return false;
        }
        // The minimum of 7 keeps the prefix non-empty. A 6-character code would leave prefix "",
        // and TextUtils.isDigitsOnly returns true for an empty string.
        if (code.length() < 7) {
            return false;
        }

        // numeric type prefix followed by a 6-character alphanumeric code
        String prefix = code.substring(0, code.length() - 6);
        String suffix = code.substring(code.length() - 6);

        Pattern pattern = Pattern.compile("[0-9a-zA-Z]{6}");
        boolean suffixValid = pattern.matcher(suffix).matches();

        boolean prefixDigits = TextUtils.isDigitsOnly(prefix);

        return suffixValid && prefixDigits;
    }


    /**
     * Maps the prefix to an SpUtils key and returns that stored address. It returns null when no
     * type matches. The length guards repeat isValidateRedeemCode's, so substring cannot go out of
     * range.
     */
    private String loadAddress(String code) {
        if (TextUtils.isEmpty(code)) {
            return null;
        }
        if (code.length() < 7) {
            return null;
        }

        String type = code.substring(0, code.length() - 6);
        String address = null;
        if (type.equals(TYPE_ACT)) {
            address = (String) SpUtils.get("walletAddress", "");


        } else if (type.equals(TYPE_BTC)) {
            address = (String) SpUtils.get("btcAddress", "");
        } else if (type.equals(TYPE_ETH)) {
            address = (String) SpUtils.get("ethAddress", "");
        } else if (type.equals(TYPE_LTC)) {
            // The flag is set before the read, so submitRedeem skips its own toast whenever this
            // branch shows the activate-LTC tip.
            ltcRequired = true;
            address = (String) SpUtils.get("ltcAddress", "");
            if (TextUtils.isEmpty(address)) {
                showTip(getString(R.string.activate_ltc));
            }
        }
        return address;
    }

    private void showTip(String tip) {
        // Each call builds a new dialog and overwrites tipDialog, so doSureClick only reaches the
        // most recently shown one.
        tipDialog = new ProTipsDialog();
        tipDialog.setContent(tip);
        tipDialog.setListener(this);
        tipDialog.show(getFragmentManager(), initTag());
    }


    @Override
    public void doSureClick() {
        // The reference is cleared after dismiss, so a repeated click finds null and does nothing.
        if (tipDialog != null) {
            tipDialog.dismiss();
            tipDialog = null;
        }
    }
}
