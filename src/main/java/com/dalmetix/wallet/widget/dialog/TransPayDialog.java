package com.dalmetix.wallet.widget.dialog;

import android.app.DialogFragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmetix.wallet.R;
import com.dalmetix.wallet.util.Md5Util;
import com.dalmetix.wallet.util.SpUtils;
import com.dalmetix.wallet.widget.view.PasswordInputView;

/**
 * Shows what a payment sends and asks for the 6-digit wallet password. The password is checked
 * against the md5 stored as "walletPwd"; the right one is kept (getPassword, also after dismiss)
 * and reported through pwdInputFinish, a wrong one clears the input and goes to doPwdError.
 */
public class TransPayDialog extends DialogFragment {

    public interface TransPayCallback {
        void pwdInputFinish();

        void doPwdError(String errorMsg);
    }

    private String to;
    private String total;
    private String detail;
    private String password;
    private TransPayCallback callback;
    private PasswordInputView pwdInput;

    /**
     * @param to     the receiving address, or null for none
     * @param total  the line with the total paid
     * @param detail the line with the amount received and the fee
     */
    public void setDetails(String to, String total, String detail) {
        this.to = to;
        this.total = total;
        this.detail = detail;
    }

    public void setPayInfo(String total, String detail) {
        setDetails(null, total, detail);
    }

    public void setCallback(TransPayCallback callback) {
        this.callback = callback;
    }

    public String getPassword() {
        return password;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_trans_pay, container, false);
        TextView toView = (TextView) view.findViewById(R.id.tv_pay_to);
        if (to == null) {
            toView.setVisibility(View.GONE);
        } else {
            toView.setText(to);
        }
        ((TextView) view.findViewById(R.id.tv_pay_total)).setText(total);
        ((TextView) view.findViewById(R.id.tv_pay_detail)).setText(detail);
        view.findViewById(R.id.ib_pay_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        pwdInput = (PasswordInputView) view.findViewById(R.id.view_pay_pwd);
        pwdInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 6) {
                    checkPassword(s.toString());
                }
            }
        });
        return view;
    }

    private void checkPassword(String input) {
        String savedPwd = (String) SpUtils.get("walletPwd", "");
        boolean right;
        try {
            right = savedPwd.equals(Md5Util.md5String(input));
        } catch (Exception e) {
            right = false;
        }
        if (right) {
            password = input;
            callback.pwdInputFinish();
        } else {
            pwdInput.setText("");
            callback.doPwdError(getString(R.string.pay_pwd_error));
        }
    }
}
