package com.dalmetix.wallet.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.dalmetix.wallet.R;
import com.dalmetix.wallet.common.AppHolder;
import com.dalmetix.wallet.util.Md5Util;
import com.dalmetix.wallet.util.SpUtils;
import com.dalmetix.wallet.widget.dialog.TransPayDialog;
import com.dalmetix.wallet.widget.view.PasswordInputView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TransPayDialogTest {

    @Test
    public void sixDigitsAreCheckedAgainstTheStoredPasswordMd5() throws Exception {
        AppHolder.setApp(RuntimeEnvironment.getApplication());
        SpUtils.put("walletPwd", Md5Util.md5String("123456"));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> events = new ArrayList<>();
        TransPayDialog dialog = new TransPayDialog();
        dialog.setDetails("ACTaddress", "total", "detail");
        dialog.setCallback(new TransPayDialog.TransPayCallback() {
            @Override
            public void pwdInputFinish() {
                events.add("finish");
            }

            @Override
            public void doPwdError(String errorMsg) {
                events.add(errorMsg);
            }
        });
        dialog.show(activity.getFragmentManager(), "pay");
        activity.getFragmentManager().executePendingTransactions();
        PasswordInputView input = (PasswordInputView) dialog.getView().findViewById(R.id.view_pay_pwd);

        // Letters are dropped and input stops at six digits.
        input.setText("65a43210");
        assertEquals(activity.getString(R.string.pay_pwd_error), events.get(0));
        assertEquals("", input.getText().toString());
        assertNull(dialog.getPassword());

        input.setText("123456");
        assertEquals("finish", events.get(1));
        dialog.dismiss();
        assertEquals("123456", dialog.getPassword());
    }
}
