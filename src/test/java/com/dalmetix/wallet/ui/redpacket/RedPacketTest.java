/*
 * Exercises red packets from end to end: each test logs a phone in through LoginActivity, walks
 * from the settings list through the admin screen to the fill or list screen, and drives them with
 * clicks, dialogs found by tag and balances read straight from the API. The before method gets
 * StandIn and imports the test wallet, so every test starts with a wallet in place. Robolectric
 * queues activity starts instead of running them, so each hop takes the next started intent from a
 * shadow and builds the following screen by hand. click idles the main looper after each tap so
 * that posted work runs before the next check, and dialog returns a fragment only while its dialog
 * is showing.
 */
package com.dalmetix.wallet.ui.redpacket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.dalmetix.wallet.R;
import com.dalmetix.wallet.StandIn;
import com.dalmetix.wallet.TestWallet;
import com.dalmetix.wallet.api.ApiClient;
import com.dalmetix.wallet.ui.activity.red_packet.FillRedPacketActivity;
import com.dalmetix.wallet.ui.activity.red_packet.RedPacketAdminActivity;
import com.dalmetix.wallet.ui.activity.red_packet.RedPacketListActivity;
import com.dalmetix.wallet.ui.activity.setting.SettingListActivity;
import com.dalmetix.wallet.ui.activity.setting.WebViewActivity;
import com.dalmetix.wallet.ui.activity.user.LoginActivity;
import com.dalmetix.wallet.ui.activity.user.LoginCache;
import com.dalmetix.wallet.util.SpUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;
import java.time.Duration;

/**
 * Red packets from the settings list, logged in through the login screen, against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class RedPacketTest {

    /**
     * Two phones logged in as different users, so one can send a packet that the other claims.
     */
    private static final String SENDER = "13800138001";
    private static final String RECEIVER = "13900139002";

    @Before
    public void wallet() {
        StandIn.get();
        TestWallet.importWallet();
    }

    @Test
    public void equalActPacketPaysTheEscrowThenSharesAndOpensItsDetail() {
        login(SENDER);
        String address = (String) SpUtils.get("walletAddress", "");
        // The balance is read through ApiClient rather than from the screen, so the check covers
        // what was actually taken from the address.
        BigDecimal before = balance(address, "ACT");
        // A screen left before does not stop the next one polling the packet's status.
        fillScreen(R.id.btnCommonRedPacket).destroy();
        FillRedPacketActivity fill = fillScreen(R.id.btnCommonRedPacket).get();
        pickToken(fill, "ACT");
        // 2 ACT each to 5: 10 ACT and 0.01 ACT a packet, the chain's fee 0.01 on top.
        pay(fill, "2", "5", "for the test", "10.05");
        // The 10.05 paid plus the chain fee of 0.01 gives 10.06 gone from the ACT balance.
        assertEquals(new BigDecimal("10.06"), before.subtract(balance(address, "ACT")));

        // No WeChat here: the share reports an error and the detail page opens.
        click(dialog(fill, "sendPacket").getView().findViewById(R.id.btn_packet_confirm));
        // After the share, the next started activity is the detail page, whose packetId extra must
        // appear in the URL it loads.
        Intent detail = shadowOf(fill).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), detail.getComponent().getClassName());
        String id = detail.getStringExtra("packetId");
        Activity page = Robolectric.buildActivity(WebViewActivity.class, detail).setup().get();
        WebView web = find(page.getWindow().getDecorView(), WebView.class);
        // The trailing & ends the match at the id, so a longer id that begins with the same
        // characters would not pass.
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("packetId=" + id + "&"));
    }

    @Test
    @Config(qualifiers = "zh")
    public void limitsAreRefusedWithTheirTexts() {
        login(SENDER);
        FillRedPacketActivity fill = fillScreen(R.id.btnCommonRedPacket).get();
        // Each case must end in a toast; with the zh qualifier the expected texts are the Chinese
        // resources, looked up by id.
        assertRefused(fill, "201", "5", R.string.red_packet_amount_limit);
        assertRefused(fill, "0", "5", R.string.input_one_red_packet_amount);
        assertRefused(fill, "1", "101", R.string.input_right_red_packet_count);
        // 200 each to 100 is within the limits checked above but is more than the balance.
        assertRefused(fill, "200", "100", R.string.balance_notEnough);
        EditText blessing = fill.findViewById(R.id.et_input_blessing);
        blessing.setText("0123456789012345678901234567890123456789");
        // The blessing field cuts input at 30 characters, so the 40-character text keeps 30.
        assertEquals(30, blessing.length());

        FillRedPacketActivity luck = fillScreen(R.id.btnLuckRedPacket).get();
        // The luck screen has its own bounds: 1001 and 0.04 are both refused with the amount-limit
        // text.
        assertRefused(luck, "1001", "5", R.string.red_packet_amount_limit);
        assertRefused(luck, "0.04", "5", R.string.red_packet_amount_limit);
    }

    @Test
    public void receivedPacketOpensOnceThenShowsItsDetail() {
        login(SENDER);
        // A random KCASH packet: the fee is 0.02 ACT's worth of KCASH a packet at the stand-in's prices.
        FillRedPacketActivity fill = fillScreen(R.id.btnLuckRedPacket).get();
        // 3.08 is the 3 KCASH plus 0.08 in fees, 0.04 for each of the 2 packets.
        pay(fill, "3", "2", "", "3.08");
        // The receiver logs in after the packet is paid, so its list includes the new packet.
        login(RECEIVER);
        String address = (String) SpUtils.get("walletAddress", "");
        BigDecimal before = balance(address, "KCASH");
        RedPacketListActivity list = listScreen();
        RecyclerView rows = list.findViewById(R.id.recycleview_redpacket);
        TextView total = list.findViewById(R.id.tv_reapacket_totalnum);
        TestWallet.waitFor(() -> rows.getAdapter().getItemCount() > 2);
        // The newest packet of another user comes first: this one.
        int row = 1;
        assertTrue(TestWallet.textOf(rows.getChildAt(row)).contains(list.getString(R.string.claim)));
        // The received count is the digits of the total label, kept to compare after claiming.
        int received = Integer.parseInt(total.getText().toString().replaceAll("\\D", ""));

        // Tapping an unclaimed row claims it; the result dialog is shown under list.initTag().
        click(rows.getChildAt(row));
        TestWallet.waitFor(() -> dialog(list, list.initTag()) != null);
        BigDecimal share = balance(address, "KCASH").subtract(before);
        // A random share of a 3 KCASH packet split two ways is above zero and below the whole 3.
        assertTrue(share.signum() > 0 && share.compareTo(new BigDecimal("3")) < 0);
        click(dialog(list, list.initTag()).getView().findViewById(R.id.btn_tips_sure));
        TestWallet.waitFor(() -> TestWallet.textOf(rows).contains(list.getString(R.string.claimed)));
        assertEquals(received + "", total.getText().toString().replaceAll("\\D", ""));

        // A second tap on the same row, now claimed, opens its detail page with type get instead
        // of claiming again.
        click(rows.getChildAt(row));
        Intent detail = shadowOf(list).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("get", detail.getStringExtra("type"));

        // The sent tab, for the sender: the packet, one of two opened, then a pull refreshes it.
        login(SENDER);
        RedPacketListActivity sent = listScreen();
        click(sent.findViewById(R.id.btn_red_sent));
        RecyclerView mine = sent.findViewById(R.id.recycleview_redpacket);
        // " 1/2" in the sent list means one of the two packets has been opened, by the claim
        // above.
        TestWallet.waitFor(() -> TestWallet.textOf(mine).contains(" 1/2"));
        sent.onRefresh();
        // The no_more text appears once the refreshed sent list has been loaded to its end.
        TestWallet.waitFor(() -> TestWallet.textOf(mine).contains(sent.getString(R.string.no_more)));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp") // a screen that the first page overfills, so it scrolls
    public void receivedListLoadsThePageAfterTheFirstAgainAfterAPull() {
        login(RECEIVER);
        RedPacketListActivity list = listScreen();
        RecyclerView rows = list.findViewById(R.id.recycleview_redpacket);
        TextView total = list.findViewById(R.id.tv_reapacket_totalnum);
        // header, the first ten, footer; the rest at the end, again after a pull
        for (int pull = 0; pull < 2; pull++) {
            // The wait runs on each pass, so the second pass checks that the pull put the list
            // back to its first page.
            TestWallet.waitFor(() -> rows.getAdapter().getItemCount() == 12);
            // The received total plus 2, for header and footer, is the item count the list should
            // reach once every page has loaded.
            TestWallet.scrollToEnd(rows, Integer.parseInt(total.getText().toString().replaceAll("\\D", "")) + 2);
            list.onRefresh();
        }
    }

    @Test
    public void noLoginOrARefusedTokenOpensTheLoginScreen() {
        // With no login, the first settings row opens LoginActivity instead of the admin screen.
        LoginCache.clearLogin();
        SettingListActivity settings = Robolectric.buildActivity(SettingListActivity.class).setup().get();
        ListView items = settings.findViewById(R.id.lv_setting);
        items.performItemClick(items.getChildAt(0), 0, 0);
        assertEquals(LoginActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        login(SENDER);
        StandIn.stop();
        // StandIn is stopped and got again between login and the paid request; the test expects
        // that request to be refused and LoginActivity to open.
        StandIn.get();
        FillRedPacketActivity fill = fillScreen(R.id.btnCommonRedPacket).get();
        pickToken(fill, "ACT");
        enter(fill, "1", "1");
        click(fill.findViewById(R.id.btn_fill_redpacket));
        password(fill);
        // peek waits without taking the intent, so the next line can read it.
        TestWallet.waitFor(() -> shadowOf(fill).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(),
                shadowOf(fill).getNextStartedActivity().getComponent().getClassName());

        // refused when the paid packet is created: the login screen, and no spinner left
        login(SENDER);
        FillRedPacketActivity paid = fillScreen(R.id.btnCommonRedPacket).get();
        pickToken(paid, "ACT");
        enter(paid, "1", "1");
        // Here the restart comes after the form is filled, so the refusal comes at the pay step.
        StandIn.stop();
        StandIn.get();
        click(paid.findViewById(R.id.btn_fill_redpacket));
        password(paid);
        TestWallet.waitFor(() -> shadowOf(paid).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(),
                shadowOf(paid).getNextStartedActivity().getComponent().getClassName());
        Dialog spinner = ShadowDialog.getLatestDialog();
        // The latest dialog must be the progress spinner, no longer showing after the refusal.
        assertTrue(spinner instanceof ProgressDialog && !spinner.isShowing());
    }

    private static void login(String phone) {
        // Clearing the cache first makes each call log the given phone in afresh.
        LoginCache.clearLogin();
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TestWallet.logIn(screen, phone);
        // The first-nickname screen it may open is not followed here.
        while (shadowOf(screen).getNextStartedActivity() != null) {
            continue;
        }
    }

    /**
     * Returns the controller rather than the activity, so a caller can destroy the screen, as the
     * first test does.
     */
    private static ActivityController<FillRedPacketActivity> fillScreen(int button) {
        SettingListActivity settings = Robolectric.buildActivity(SettingListActivity.class).setup().get();
        ListView items = settings.findViewById(R.id.lv_setting);
        items.performItemClick(items.getChildAt(0), 0, 0);
        Intent next = shadowOf(settings).getNextStartedActivity();
        RedPacketAdminActivity admin = Robolectric.buildActivity(RedPacketAdminActivity.class, next).setup().get();
        click(admin.findViewById(button));
        ActivityController<FillRedPacketActivity> fill = Robolectric.buildActivity(FillRedPacketActivity.class,
                shadowOf(admin).getNextStartedActivity()).setup();
        TextView balance = fill.get().findViewById(R.id.tv_wallet_balance);
        // The balance label ends in KCASH once loaded, so later actions run after the screen's
        // first fetch.
        TestWallet.waitFor(() -> balance.getText().toString().matches("[0-9.,]+KCASH"));
        return fill;
    }

    private static RedPacketListActivity listScreen() {
        SettingListActivity settings = Robolectric.buildActivity(SettingListActivity.class).setup().get();
        ListView items = settings.findViewById(R.id.lv_setting);
        items.performItemClick(items.getChildAt(0), 0, 0);
        RedPacketAdminActivity admin = Robolectric.buildActivity(RedPacketAdminActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        // The admin screen's right title icon opens the packet list.
        click(admin.findViewById(R.id.title_icon_right));
        return Robolectric.buildActivity(RedPacketListActivity.class,
                shadowOf(admin).getNextStartedActivity()).setup().get();
    }

    private static void pickToken(FillRedPacketActivity fill, String token) {
        click(fill.findViewById(R.id.ll_red_packet_token));
        View picker = dialog(fill, "selectToken").getView();
        NumberPicker wheel = picker.findViewById(R.id.np_pick_items);
        // The wheel's value is the token's index among its displayed values.
        wheel.setValue(java.util.Arrays.asList(wheel.getDisplayedValues()).indexOf(token));
        click(picker.findViewById(R.id.btn_pick_confirm));
        TextView balance = fill.findViewById(R.id.tv_wallet_balance);
        // Waits for the balance label to end in the chosen token, which shows the pick was
        // applied.
        TestWallet.waitFor(() -> balance.getText().toString().matches("[0-9.,]+" + token));
    }

    private static void enter(FillRedPacketActivity fill, String amount, String count) {
        ((EditText) fill.findViewById(R.id.et_input_coin_amount)).setText(amount);
        ((EditText) fill.findViewById(R.id.et_red_packet_count)).setText(count);
    }

    private static void assertRefused(FillRedPacketActivity fill, String amount, String count, int text) {
        enter(fill, amount, count);
        click(fill.findViewById(R.id.btn_fill_redpacket));
        assertEquals(fill.getString(text), ShadowToast.getTextOfLatestToast());
    }

    private static void password(FillRedPacketActivity fill) {
        // The pay dialog is shown under fill.initTag(); setting the password text is enough, and
        // no confirm is clicked.
        DialogFragment pay = dialog(fill, fill.initTag());
        ((EditText) pay.getView().findViewById(R.id.view_pay_pwd)).setText(TestWallet.PASSWORD);
    }

    /**
     * Fills and pays; waits (the stand-in confirming meanwhile) until the packet is ready to send.
     */
    private static void pay(FillRedPacketActivity fill, String amount, String count, String blessing, String total) {
        // The total shown (fee included) once the stand-in's prices are in.
        TextView shown = fill.findViewById(R.id.tv_fill_amount_result);
        // The amount and count are entered again on each poll, so the total is computed again once
        // the prices have come in.
        TestWallet.waitFor(() -> {
            enter(fill, amount, count);
            return shown.getText().toString().contains(total);
        });
        ((EditText) fill.findViewById(R.id.et_input_blessing)).setText(blessing);
        click(fill.findViewById(R.id.btn_fill_redpacket));
        password(fill);
        // The refresh dialog appears once payment is made; its confirm starts the wait for the
        // packet to become ready.
        TestWallet.waitFor(() -> dialog(fill, "refresh") != null);
        click(dialog(fill, "refresh").getView().findViewById(R.id.btn_packet_confirm));
        TestWallet.waitFor(() -> {
            // Each poll moves the main looper's clock on by a second, so status checks the screen
            // posts with a delay get to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return dialog(fill, "sendPacket") != null;
        });
        String msg = ((TextView) dialog(fill, "sendPacket").getView().findViewById(R.id.tv_packet_message))
                .getText().toString();
        // The send message must mention the packet count.
        assertTrue(msg, msg.contains(count));
    }

    private static BigDecimal balance(String address, String token) {
        // Blocks on the first emission of the balance call; the balance text becomes a BigDecimal
        // so the subtractions are exact.
        return new BigDecimal(ApiClient.getApiService2().getAssetsBalance(address, token)
                .blockingFirst().getData().getBalance());
    }

    private static DialogFragment dialog(Activity activity, String tag) {
        FragmentManager fm = activity.getFragmentManager();
        // Pending transactions are run first, since a fragment that was just shown is not yet
        // findable by tag until they run.
        fm.executePendingTransactions();
        DialogFragment d = (DialogFragment) fm.findFragmentByTag(tag);
        // Null unless the fragment exists and its dialog is showing, so waits on this end only
        // when the dialog is visible.
        return d != null && d.getDialog() != null && d.getDialog().isShowing() ? d : null;
    }

    private static void click(View view) {
        view.performClick();
        // Idling the main looper runs whatever the click posted before the caller checks the
        // results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search for the first view of the given type, the starting view included; null if
     * there is none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
