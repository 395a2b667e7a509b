/*
 * Walks the wallet's own screens under Robolectric: creating a wallet, importing a mnemonic,
 * changing the password, the lock after five wrong tries, backup, key export, deletion, splash
 * routing and the forgotten-password tips. Each screen is built from the intent the previous one
 * started, through open and started, so a test follows the same chain of screens as a user.
 * Results are checked in SpUtils, which keeps the mnemonic encrypted under the wallet password and
 * the four addresses under ADDRESS_KEYS. They are also checked against keys derived afresh from
 * the mnemonic. UrlConstants.pwdErrorCount is static and shared across tests, so setUp zeroes it
 * first.
 */
package com.dalmetix.wallet.ui.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmetix.wallet.R;
import com.dalmetix.wallet.TestWallet;
import com.dalmetix.wallet.blockchain.account.HdExtendedKey;
import com.dalmetix.wallet.blockchain.account.MnemonicManager;
import com.dalmetix.wallet.blockchain.achain.ACTHelper;
import com.dalmetix.wallet.blockchain.bitcoin.BitcoinAddressChecker;
import com.dalmetix.wallet.blockchain.ethereum.EthUtils;
import com.dalmetix.wallet.blockchain.tx.TransactionUtils;
import com.dalmetix.wallet.common.constants.UrlConstants;
import com.dalmetix.wallet.ui.activity.HomeActivity;
import com.dalmetix.wallet.ui.activity.SplashActivity;
import com.dalmetix.wallet.ui.activity.TipsActivity;
import com.dalmetix.wallet.ui.activity.backup.BackUpWalletActivity;
import com.dalmetix.wallet.ui.activity.backup.CheckMnemonicWordActivity;
import com.dalmetix.wallet.ui.activity.create_import.CreateWalletResultActivity;
import com.dalmetix.wallet.ui.activity.create_import.ImportWalletActivity;
import com.dalmetix.wallet.ui.activity.password.PwdActivity;
import com.dalmetix.wallet.ui.activity.password.SetPwdActivity;
import com.dalmetix.wallet.ui.activity.setting.DeleteWalletActivity;
import com.dalmetix.wallet.ui.activity.setting.ExportPrivateKeyActivity;
import com.dalmetix.wallet.ui.activity.setting.SettingListActivity;
import com.dalmetix.wallet.ui.activity.setting.SystemSettingActivity;
import com.dalmetix.wallet.ui.activity.setting.WalletToolsActivity;
import com.dalmetix.wallet.util.CryptoUtils;
import com.dalmetix.wallet.util.SpUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/**
 * Creating, importing, backing up and guarding the wallet, each job from the screen that opens it.
 * None of these screens calls the backend, so no stand-in is started here.
 */
@RunWith(RobolectricTestRunner.class)
public class WalletScreensTest {

    /**
     * Matched by index to the four addresses that assertStoredAddressesOf derives.
     */
    private static final String[] ADDRESS_KEYS = {"walletAddress", "btcAddress", "ethAddress", "ltcAddress"};

    @Before
    public void setUp() {
        // Static, so it outlives a test in the same run; the lock and delete tests leave it
        // raised.
        UrlConstants.pwdErrorCount = 0;
    }

    @Test
    public void createAsksThePasswordTwiceThenChecksTheBackedUpWords() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        splash.findViewById(R.id.btn_createWallet).performClick();
        SetPwdActivity setPwd = open(splash, SetPwdActivity.class);
        type(setPwd, "111111");
        // The second entry is taken as the confirmation. Because it differs, the screen toasts the
        // mismatch and asks for the first password again.
        type(setPwd, "222222");
        assertEquals(setPwd.getString(R.string.two_pwd_notSame), ShadowToast.getTextOfLatestToast());
        assertEquals(setPwd.getString(R.string.please_input_pwd), text(setPwd, R.id.tv_prompt));
        type(setPwd, "123456");
        // A first entry is accepted, and the prompt moves on to the confirmation.
        assertEquals(setPwd.getString(R.string.please_confirm_transaction_pwd), text(setPwd, R.id.tv_prompt));
        type(setPwd, "123456");

        CreateWalletResultActivity result = open(setPwd, CreateWalletResultActivity.class);
        result.findViewById(R.id.btn_backup).performClick();
        BackUpWalletActivity backup = open(result, BackUpWalletActivity.class);
        // The words are generated here, but nothing is stored until the check passes, as the empty
        // mnemonicWord below shows.
        String mnemonic = text(backup, R.id.tv_mnemonicWord);
        List<String> words = Arrays.asList(mnemonic.split(" "));
        assertEquals(12, words.size());
        assertTrue(MnemonicManager.validateMnemonic(backup, words));
        assertEquals("", SpUtils.get("mnemonicWord", ""));
        backup.findViewById(R.id.btn_mnemonicWord_next).performClick();
        CheckMnemonicWordActivity check = open(backup, CheckMnemonicWordActivity.class);

        // Picking all twelve words in reverse order fills the selection in the wrong order, so the
        // check fails and stores nothing.
        for (int i = words.size() - 1; i >= 0; i--) {
            pick(check, words.get(i));
        }
        check.findViewById(R.id.btn_mnemonicWord_sure).performClick();
        assertEquals(check.getString(R.string.mnemonic_check_fail), ShadowToast.getTextOfLatestToast());
        assertEquals("", SpUtils.get("mnemonicWord", ""));
        RecyclerView selected = check.findViewById(R.id.recycler_select_mnemonicWord);
        // Tapping a selected chip sends it back to the shuffled list, so this empties the
        // selection for a second try. layOut runs before each tap so getChildAt(0) sees the list
        // after the last removal.
        while (selected.getAdapter().getItemCount() > 0) {
            layOut();
            selected.getChildAt(0).performClick();
        }

        for (String word : words) {
            pick(check, word);
        }
        check.findViewById(R.id.btn_mnemonicWord_sure).performClick();
        assertEquals(check.getString(R.string.mnemonic_pass_to_save), ShadowToast.getTextOfLatestToast());
        assertEquals(HomeActivity.class.getName(), started(check).getComponent().getClassName());
        // What was stored decrypts under the chosen password to exactly the words shown.
        assertEquals(mnemonic, CryptoUtils.decryptString("123456", (String) SpUtils.get("mnemonicWord", "")));
        assertStoredAddressesOf(mnemonic);
    }

    @Test
    public void importRefusesAnUnknownWordAndStoresTheAddressesOfAValidMnemonic() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        splash.findViewById(R.id.btn_importWallet).performClick();
        ImportWalletActivity importScreen = open(splash, ImportWalletActivity.class);
        EditText input = importScreen.findViewById(R.id.et_privkey);
        // Changing one word makes the mnemonic invalid: the screen toasts, starts nothing and
        // stores no address.
        input.setText(TestWallet.MNEMONIC.replace("about", "aboutx"));
        importScreen.findViewById(R.id.btn_importWallet).performClick();
        assertEquals(importScreen.getString(R.string.mnemonic_error_input_agin), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(importScreen).getNextStartedActivity());
        assertEquals("", SpUtils.get("walletAddress", ""));

        // The same words padded with spaces and line breaks are accepted and stored as
        // TestWallet.MNEMONIC, so the input is trimmed and split on whitespace.
        input.setText("  " + TestWallet.MNEMONIC.replace(" ", " \n ") + " ");
        importScreen.findViewById(R.id.btn_importWallet).performClick();
        SetPwdActivity setPwd = open(importScreen, SetPwdActivity.class);
        type(setPwd, TestWallet.PASSWORD);
        type(setPwd, TestWallet.PASSWORD);
        CreateWalletResultActivity result = open(setPwd, CreateWalletResultActivity.class);
        result.findViewById(R.id.btn_backup).performClick();
        // After an import, the backup button goes straight to the home screen, with no backup
        // screens.
        assertEquals(HomeActivity.class.getName(), started(result).getComponent().getClassName());

        assertEquals(TestWallet.MNEMONIC, CryptoUtils.decryptString(TestWallet.PASSWORD,
                (String) SpUtils.get("mnemonicWord", "")));
        // A fixed expected value, independent of the derivation code that assertStoredAddressesOf
        // calls.
        assertEquals("0x9858effd232b4033e47d90003d41ec34ecaeda94", SpUtils.get("ethAddress", ""));
        assertStoredAddressesOf(TestWallet.MNEMONIC);
    }

    @Test
    public void changePasswordTakesOldNewAndConfirm() {
        TestWallet.importWallet();
        PwdActivity pwd = openFromList(SystemSettingActivity.class, 0, PwdActivity.class);
        // A wrong old password adds one to the count and toasts a retry.
        type(pwd, "000000");
        assertEquals(pwd.getString(R.string.pwd_error_please_retry), ShadowToast.getTextOfLatestToast());
        assertEquals(1, UrlConstants.pwdErrorCount);
        type(pwd, TestWallet.PASSWORD);
        // The right password sets the count back to 0.
        assertEquals(0, UrlConstants.pwdErrorCount);
        // the reset is stored too, so a restart counts from 0
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals(0, UrlConstants.pwdErrorCount);
        assertEquals(pwd.getString(R.string.please_set_new_pwd), text(pwd, R.id.tv_prompt));
        // The new password, then its confirmation.
        type(pwd, "654321");
        type(pwd, "654321");

        assertEquals(pwd.getString(R.string.pwd_modify_success), ShadowToast.getTextOfLatestToast());
        assertTrue(pwd.isFinishing());
        String stored = (String) SpUtils.get("mnemonicWord", "");
        assertEquals(TestWallet.MNEMONIC, CryptoUtils.decryptString("654321", stored));
        // The mnemonic is encrypted again under the new password, and the old one no longer
        // decrypts it to the words.
        assertNotEquals(TestWallet.MNEMONIC, CryptoUtils.decryptString(TestWallet.PASSWORD, stored));
    }

    @Test
    public void fifthWrongPasswordLocksInputForTenMinutesAcrossARestart() throws InterruptedException {
        TestWallet.importWallet();
        PwdActivity pwd = openFromList(SystemSettingActivity.class, 0, PwdActivity.class);
        // Five wrong tries reach the lock, and the fifth toast already carries the ten-minute
        // message.
        for (int i = 0; i < 5; i++) {
            type(pwd, "000000");
        }
        String locked = pwd.getString(R.string.pwd_error_lock, 10);
        assertEquals(locked, ShadowToast.getTextOfLatestToast());
        Thread.sleep(2); // the lock's minutes left round up from a time later than the fifth try
        // Even the right password is refused while locked, and the screen stays on asking for the
        // old one.
        type(pwd, TestWallet.PASSWORD);
        assertEquals(locked, ShadowToast.getTextOfLatestToast());
        assertEquals(pwd.getString(R.string.please_input_original_pwd), text(pwd, R.id.tv_prompt));

        // The count is zeroed in memory only. Setting up SplashActivity reads 5 back from storage,
        // as after a restart, and the lock still holds.
        UrlConstants.pwdErrorCount = 0;
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals(5, UrlConstants.pwdErrorCount);
        pwd = openFromList(SystemSettingActivity.class, 0, PwdActivity.class);
        type(pwd, TestWallet.PASSWORD);
        assertEquals(locked, ShadowToast.getTextOfLatestToast());
        assertEquals(pwd.getString(R.string.please_input_original_pwd), text(pwd, R.id.tv_prompt));

        // Moves the stored lock time back by 600001 ms, one past ten minutes of 600000 ms, so the
        // lock has run out and the right password leads on.
        SpUtils.put("pwdErrorTime", (Long) SpUtils.get("pwdErrorTime", 0L) - 600001L);
        type(pwd, TestWallet.PASSWORD);
        assertEquals(pwd.getString(R.string.please_set_new_pwd), text(pwd, R.id.tv_prompt));
    }

    @Test
    public void backupFromTheSettingsShowsAndChecksTheStoredWords() {
        TestWallet.importWallet();
        SettingListActivity settings = Robolectric.buildActivity(SettingListActivity.class).setup().get();
        // Settings row 2 opens the wallet tools, whose row 0 asks for the password before the
        // backup.
        shadowOf((ListView) settings.findViewById(R.id.lv_setting)).performItemClick(2);
        WalletToolsActivity tools = open(settings, WalletToolsActivity.class);
        shadowOf((ListView) tools.findViewById(R.id.lv_setting)).performItemClick(0);
        PwdActivity pwd = open(tools, PwdActivity.class);
        type(pwd, TestWallet.PASSWORD);
        CreateWalletResultActivity result = open(pwd, CreateWalletResultActivity.class);
        result.findViewById(R.id.btn_backup).performClick();
        BackUpWalletActivity backup = open(result, BackUpWalletActivity.class);
        assertEquals(TestWallet.MNEMONIC, text(backup, R.id.tv_mnemonicWord));
        backup.findViewById(R.id.btn_mnemonicWord_next).performClick();
        CheckMnemonicWordActivity check = open(backup, CheckMnemonicWordActivity.class);
        for (String word : TestWallet.MNEMONIC.split(" ")) {
            pick(check, word);
        }
        check.findViewById(R.id.btn_mnemonicWord_sure).performClick();

        assertEquals(check.getString(R.string.mnemonic_pass_to_save), ShadowToast.getTextOfLatestToast());
        // A passed check finishes every screen from the tools on and leaves the settings screen
        // open.
        for (Activity screen : new Activity[]{tools, pwd, result, backup, check}) {
            assertTrue(screen.isFinishing());
        }
        assertFalse(settings.isFinishing());
    }

    @Test
    public void exportShowsTheActPrivateKeyOfTheStoredMnemonic() {
        TestWallet.importWallet();
        PwdActivity pwd = openFromList(WalletToolsActivity.class, 1, PwdActivity.class);
        type(pwd, TestWallet.PASSWORD);
        ExportPrivateKeyActivity export = open(pwd, ExportPrivateKeyActivity.class);
        // The expected key is the WIF of the ACT account derived from the mnemonic through
        // masterKey, so the screen must show the key of the stored words.
        assertEquals(ACTHelper.toAccount(masterKey(TestWallet.MNEMONIC)).getWif(),
                text(export, R.id.tv_private_key));
    }

    @Test
    public void deleteRemovesTheKeysAndTheWrongPasswordCountAndStartsOverAtSplash() {
        TestWallet.importWallet();
        PwdActivity pwd = openFromList(SystemSettingActivity.class, 0, PwdActivity.class);
        // Five wrong tries first, so the delete can be seen to clear the count as well as the
        // keys.
        for (int i = 0; i < 5; i++) {
            type(pwd, "000000");
        }
        // Wallet tools row 2 shows a warning screen, whose confirm button leads on to the delete
        // screen.
        TipsActivity tips = openFromList(WalletToolsActivity.class, 2, TipsActivity.class);
        tips.findViewById(R.id.btn_sure).performClick();
        DeleteWalletActivity delete = open(tips, DeleteWalletActivity.class);
        delete.findViewById(R.id.btn_delete_wallet).performClick();

        for (String key : new String[]{"mnemonicWord", "walletPwd", "walletAddress", "ethAddress"}) {
            assertEquals("", SpUtils.get(key, ""));
        }
        SplashActivity splash = open(delete, SplashActivity.class);
        assertEquals(0, UrlConstants.pwdErrorCount);
        assertEquals(View.VISIBLE, splash.findViewById(R.id.btn_createWallet).getVisibility());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.btn_importWallet).getVisibility());
    }

    @Test
    public void storedWalletGoesOnToHomeOnceAcrossAPause() {
        TestWallet.importWallet();
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // With a wallet stored, the create button is hidden.
        assertEquals(View.GONE, splash.get().findViewById(R.id.btn_createWallet).getVisibility());
        // Drains every intent already recorded on the splash screen, so the next one read is the
        // start that follows the pause and resume.
        while (shadowOf(splash.get()).getNextStartedActivity() != null) {
            // the screens opened before this one
        }
        splash.pause().resume();
        // Moves the main looper 1600 ms ahead, far enough for the delayed start of the home screen
        // to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertEquals(HomeActivity.class.getName(), started(splash.get()).getComponent().getClassName());
        // Only one start is recorded, so resuming did not send the user home twice.
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }

    @Test
    public void forgotPasswordShowsTheTips() {
        TestWallet.importWallet();
        PwdActivity pwd = openFromList(SystemSettingActivity.class, 0, PwdActivity.class);
        pwd.findViewById(R.id.tv_forget_pwd).performClick();
        TipsActivity tips = open(pwd, TipsActivity.class);
        assertEquals(tips.getString(R.string.forget_pwd), text(tips, R.id.tv_user_title));
        // startsWith, because the tips text carries more after the password_tips string.
        assertTrue(text(tips, R.id.tv_tips).startsWith(tips.getString(R.string.password_tips)));
        tips.findViewById(R.id.btn_sure).performClick();
        assertTrue(tips.isFinishing());
    }

    /**
     * Builds the list screen, taps the given row and returns the screen it started, asserted to be
     * of class next.
     */
    private static <T extends Activity> T openFromList(Class<? extends Activity> list, int row, Class<T> next) {
        Activity screen = Robolectric.buildActivity(list).setup().get();
        shadowOf((ListView) screen.findViewById(R.id.lv_setting)).performItemClick(row);
        return open(screen, next);
    }

    /**
     * The screen the given one started last, brought up as Android would.
     */
    private static <T extends Activity> T open(Activity from, Class<T> next) {
        Intent intent = started(from);
        assertEquals(next.getName(), intent.getComponent().getClassName());
        // Building from the recorded intent passes its extras to the new screen.
        return Robolectric.buildActivity(next, intent).setup().get();
    }

    private static Intent started(Activity from) {
        Intent[] next = new Intent[1];
        // Polled, because some screens start the next one later. The one-element array lets the
        // lambda hand out the intent it found.
        TestWallet.waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    private static void type(Activity screen, String digits) {
        ((EditText) screen.findViewById(R.id.view_pwd_input)).setText(digits);
    }

    /**
     * Reads a TextView's current text as a plain String.
     */
    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Taps the first word chip of the shuffled list with this text that is not picked yet.
     */
    private static void pick(Activity check, String word) {
        // Lays the list out first, so the chips show the state after the previous tap.
        layOut();
        RecyclerView shuffled = check.findViewById(R.id.recycler_check_mnemonicWord);
        // A mnemonic may repeat a word, so text alone cannot tell its chips apart. A picked chip's
        // background turns this colour.
        int picked = check.getResources().getColor(R.color.main_brown);
        for (int i = 0; i < shuffled.getChildCount(); i++) {
            TextView chip = shuffled.getChildAt(i).findViewById(R.id.id_num);
            if (chip.getText().toString().equals(word) && ((ColorDrawable) chip.getBackground()).getColor() != picked) {
                shuffled.getChildAt(i).performClick();
                return;
            }
        }
        // No unpicked chip has this text, so the words on screen do not match the words given.
        throw new AssertionError("no chip " + word);
    }

    /**
     * Runs the main looper past the next frame, where the lists lay out their changed chips.
     */
    private static void layOut() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private static HdExtendedKey masterKey(String mnemonic) {
        // Splits the mnemonic on single spaces into the word list that createMasterKey takes.
        return MnemonicManager.createMasterKey(RuntimeEnvironment.getApplication(), Arrays.asList(mnemonic.split(" ")), "");
    }

    /**
     * The four addresses stored are those the keys derive for the mnemonic.
     */
    private static void assertStoredAddressesOf(String mnemonic) {
        HdExtendedKey key = masterKey(mnemonic);
        String[] derived = {ACTHelper.toAccount(key).getEncodedAddress(),
                BitcoinAddressChecker.toBitcoinKey(key).getAddress(), EthUtils.createKeyPair(key).getAddress(),
                TransactionUtils.toAddress(key).getAddress()};
        for (int i = 0; i < ADDRESS_KEYS.length; i++) {
            // The key name is the failure message, so a mismatch names the address that differs.
            assertEquals(ADDRESS_KEYS[i], derived[i], SpUtils.get(ADDRESS_KEYS[i], ""));
        }
    }
}
