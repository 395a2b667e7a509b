/*
 * Drives the login, nickname and account screens under Robolectric, checking them against the
 * StandIn backend's SMS codes and the saved preferences. Each screen is reached by clicking a view
 * on the previous one, reading the started intent from its shadow and building the next activity
 * from that intent. loggedOut clears LoginCache before each test, and loginAs logs in and sets a
 * first nickname for tests that need a logged-in user.
 */
package com.dalmetix.wallet.ui.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.dalmetix.wallet.R;
import com.dalmetix.wallet.StandIn;
import com.dalmetix.wallet.TestWallet;
import com.dalmetix.wallet.ui.activity.setting.SettingListActivity;
import com.dalmetix.wallet.ui.activity.user.AccountActivity;
import com.dalmetix.wallet.ui.activity.user.LoginActivity;
import com.dalmetix.wallet.ui.activity.user.LoginCache;
import com.dalmetix.wallet.ui.activity.user.NicknameActivity;
import com.dalmetix.wallet.util.SpUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * Login (SMS code from the stand-in), the first nickname, the account screen and logging out, each
 * opened from the settings list's account icon.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Before
    public void loggedOut() {
        // LoginCache keeps the login in a static, which outlives the preferences between tests
        LoginCache.clearLogin();
        // Ensures the backend is running before the login screen requests codes from it.
        StandIn.get();
    }

    @Test
    public void smsCodeLogsInAndFirstLoginMustSetNickname() {
        String phone = "13800000001";
        LoginActivity login = open(settings(), LoginActivity.class);
        EditText phoneInput = login.findViewById(R.id.et_input_phone);
        EditText codeInput = login.findViewById(R.id.et_input_code);
        TextView getCode = login.findViewById(R.id.tv_get_code);

        // This number is refused with mobile_error, and the backend must hold no code for it.
        phoneInput.setText("12800000001");
        getCode.performClick();
        assertEquals(login.getString(R.string.mobile_error), ShadowToast.getTextOfLatestToast());
        assertNull(StandIn.get().smsCode("12800000001"));

        phoneInput.setText(phone);
        getCode.performClick();
        // The button stops being clickable once the countdown starts, which shows the request was
        // accepted.
        TestWallet.waitFor(() -> !getCode.isClickable());
        assertEquals(login.getString(R.string.resend_remain_time_tips, 120), getCode.getText().toString());
        // Advancing 121 seconds runs past the 120-second countdown, so the resend text and
        // clickability return.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
        assertEquals(login.getString(R.string.resend_phone_code), getCode.getText().toString());
        assertTrue(getCode.isClickable());

        String code = StandIn.get().smsCode(phone);
        // Chooses a code that always differs from the real one.
        codeInput.setText(code.equals("000000") ? "000001" : "000000");
        login.findViewById(R.id.btn_login).performClick();
        String wrong = login.getString(R.string.error_code_phone_check_code_error);
        TestWallet.waitFor(() -> wrong.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(LoginCache.isNotLoggedIn());

        codeInput.setText(code);
        login.findViewById(R.id.btn_login).performClick();
        TestWallet.waitFor(login::isFinishing);
        // The saved userinfo must contain the phone after login.
        assertTrue(((String) SpUtils.get("userinfo", "")).contains(phone));
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(NicknameActivity.class.getName(), next.getComponent().getClassName());

        ActivityController<NicknameActivity> controller = Robolectric.buildActivity(NicknameActivity.class, next).setup();
        NicknameActivity nickname = controller.get();
        // Back is ignored on the first nickname, so the user cannot leave without one.
        nickname.onBackPressed();
        assertFalse(nickname.isFinishing());
        // An empty nickname is refused and the screen stays open.
        nickname.findViewById(R.id.btn_nextstep).performClick();
        assertEquals(nickname.getString(R.string.nickname_format_error), ShadowToast.getTextOfLatestToast());
        assertFalse(nickname.isFinishing());
        ((EditText) nickname.findViewById(R.id.edt_nickname)).setText("Ann");
        nickname.findViewById(R.id.btn_nextstep).performClick();
        TestWallet.waitFor(nickname::isFinishing);
        assertEquals("Ann", LoginCache.getLogin().getData().getNick());
    }

    @Test
    public void accountShowsLoginChangesNicknameAndLogsOut() {
        loginAs("13900000002", "Bo");
        SettingListActivity settings = settings();
        ActivityController<AccountActivity> controller = openController(settings, AccountActivity.class);
        AccountActivity account = controller.get();
        TextView nick = account.findViewById(R.id.txt_nickname);
        // The phone shows with its middle four digits masked.
        assertEquals("139****0002", ((TextView) account.findViewById(R.id.txt_username)).getText().toString());
        assertEquals("Bo", nick.getText().toString());

        // Pausing before the nickname screen opens lets the resume below show the new nickname.
        controller.pause();
        NicknameActivity change = open(account, NicknameActivity.class, R.id.lin_nickname);
        ((EditText) change.findViewById(R.id.edt_nickname)).setText("Bob");
        change.findViewById(R.id.btn_nextstep).performClick();
        TestWallet.waitFor(change::isFinishing);
        controller.resume();
        assertEquals("Bob", nick.getText().toString());

        account.findViewById(R.id.btn_loginout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirms logout in the dialog that the button opened.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_logout_sure).performClick();
        assertTrue(account.isFinishing());
        // Logout clears the saved userinfo to an empty string.
        assertEquals("", SpUtils.get("userinfo", ""));
        // Once logged out, the account icon leads to the login screen again.
        settings.findViewById(R.id.title_icon_right).performClick();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Logs in through the login screen and sets the first nickname.
     */
    private static void loginAs(String phone, String nick) {
        LoginActivity login = open(settings(), LoginActivity.class);
        // TestWallet.logIn fills in and submits the login for this phone.
        TestWallet.logIn(login, phone);
        TestWallet.waitFor(login::isFinishing);
        NicknameActivity first = Robolectric.buildActivity(NicknameActivity.class,
                shadowOf(login).getNextStartedActivity()).setup().get();
        ((EditText) first.findViewById(R.id.edt_nickname)).setText(nick);
        first.findViewById(R.id.btn_nextstep).performClick();
        TestWallet.waitFor(first::isFinishing);
    }

    private static SettingListActivity settings() {
        return Robolectric.buildActivity(SettingListActivity.class).setup().get();
    }

    private static <T extends Activity> T open(SettingListActivity settings, Class<T> screen) {
        return openController(settings, screen).get();
    }

    private static <T extends Activity> ActivityController<T> openController(SettingListActivity settings, Class<T> screen) {
        // The settings' right title icon opens the login screen when logged out and the account
        // screen when logged in; the assertion checks which one started.
        settings.findViewById(R.id.title_icon_right).performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup();
    }

    private static <T extends Activity> T open(Activity from, Class<T> screen, int viewId) {
        from.findViewById(viewId).performClick();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }
}
