package com.dalmetix.wallet;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dalmetix.wallet.ui.activity.password.SetPwdActivity;
import com.dalmetix.wallet.ui.activity.user.LoginActivity;
import com.dalmetix.wallet.ui.activity.user.LoginCache;
import com.dalmetix.wallet.util.SpUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * A wallet for the tests that need one: the BIP39 test mnemonic imported under a password through
 * the app's own password screen (SetPwdActivity in import mode, as ImportWalletActivity opens it).
 */
public final class TestWallet {

    /**
     * Eleven times "abandon" and then "about"; WalletKeysTest checks its seed, key and addresses.
     */
    public static final String MNEMONIC = "abandon abandon abandon abandon abandon abandon abandon abandon "
            + "abandon abandon abandon about";
    public static final String PASSWORD = "123456";

    public static void importWallet() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetPwdActivity.class)
                .putExtra("mnemonicWord", MNEMONIC)
                .putExtra("pwd_pagefrom_key", "pwd_pagefrom_importkey");
        SetPwdActivity screen = Robolectric.buildActivity(SetPwdActivity.class, intent).setup().get();
        EditText input = screen.findViewById(R.id.view_pwd_input);
        input.setText(PASSWORD);
        // Filled a second time on the same input, once for each entry of the password the screen
        // takes.
        input.setText(PASSWORD);
        // The import has finished once the mnemonic is stored; an empty value means it is still
        // running.
        waitFor(() -> !TextUtils.isEmpty((String) SpUtils.get("mnemonicWord", "")));
    }

    /**
     * Logs in on the given login screen with the stand-in's SMS code for the phone, and waits
     * until the login is stored.
     */
    public static void logIn(LoginActivity screen, String phone) {
        ((EditText) screen.findViewById(R.id.et_input_phone)).setText(phone);
        screen.findViewById(R.id.tv_get_code).performClick();
        waitFor(() -> StandIn.get().smsCode(phone) != null);
        ((EditText) screen.findViewById(R.id.et_input_code)).setText(StandIn.get().smsCode(phone));
        screen.findViewById(R.id.btn_login).performClick();
        // The login is stored from the reply on the main looper, after the click returns.
        waitFor(() -> LoginCache.getLogin() != null);
    }

    /**
     * Runs the main looper until the condition holds (background work and replies of the
     * stand-in arrive meanwhile), for at most 20 s.
     */
    public static void waitFor(Condition condition) {
        // Deadline of 20000 ms, checked before each pass so a condition that never holds fails the
        // test instead of looping.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            assertFalse("timed out", System.currentTimeMillis() > end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // Runs what was posted by the work that made the condition true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Scrolls the list from its top to its last row, as a user does, and runs the main looper
     * until the list holds the given number of items.
     */
    public static void scrollToEnd(RecyclerView list, int items) {
        // Starting from the top makes the smooth scroll pass every row, as a user's scroll does.
        list.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        list.smoothScrollToPosition(list.getAdapter().getItemCount() - 1);
        waitFor(() -> {
            // idleFor moves the clock forward, so the scroll's delayed frames run; idle() alone
            // runs only tasks that are due now.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Must match exactly; a list that holds more items also waits until the timeout.
            return list.getAdapter().getItemCount() == items;
        });
    }

    /**
     * The texts of a view and its children, each followed by '|'.
     */
    public static String textOf(View view) {
        StringBuilder sb = new StringBuilder();
        if (view instanceof TextView) {
            // EditText and Button are TextViews and end here; their children are not visited. For
            // example, a row of "ETH" and "1.5" gives "ETH|1.5|".
            sb.append(((TextView) view).getText()).append('|');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                sb.append(textOf(((ViewGroup) view).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    public interface Condition {
        boolean holds();
    }

    private TestWallet() {
    }
}
