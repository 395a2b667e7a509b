/*
 * Drives the redeem screen and its history screen under Robolectric against the StandIn backend,
 * opening each from the settings list as a user would. Each test restarts StandIn and reimports
 * the test wallet, because a redeemed code stays used on the server. Codes are typed in and
 * submitted, and tipAfter reads and closes the tip dialog that follows. Balances are read back
 * through the same API services the app uses. The history tests redeem extra ACT codes so the list
 * needs a second page, then drive scrolling, a pull to refresh and a failed page load.
 */
package com.dalmetix.wallet.ui.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmetix.wallet.R;
import com.dalmetix.wallet.StandIn;
import com.dalmetix.wallet.TestWallet;
import com.dalmetix.wallet.api.ApiClient;
import com.dalmetix.wallet.api.RequestHelper;
import com.dalmetix.wallet.ui.activity.setting.RedeemActivity;
import com.dalmetix.wallet.ui.activity.setting.RedeemHistoryActivity;
import com.dalmetix.wallet.ui.activity.setting.SettingListActivity;
import com.dalmetix.wallet.util.SpUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * Redeem codes of the stand-in's list (prefix 0 ACT, 1 BTC, 2 ETH, 3 LTC) and their history,
 * opened from the settings list's redeem row.
 */
@RunWith(RobolectricTestRunner.class)
public class RedeemTest {

    @Before
    public void freshStandInAndWallet() {
        // the stand-in's codes are used once: each test starts from its data file
        StandIn.stop();
        // StandIn.get() after stop() starts it afresh, and the wallet is imported after that, so
        // its addresses are stored before any screen reads them.
        StandIn.get();
        TestWallet.importWallet();
    }

    @Test
    public void codeCreditsItsCoinOnceAndBadCodesAreRefused() {
        RedeemActivity redeem = openRedeem();
        // Six characters, one fewer than every valid code below, so the app refuses it with a
        // toast and opens no tip dialog, as the next lines check.
        submit(redeem, "0Act01");
        assertEquals(redeem.getString(R.string.invalid_redeem_code), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());

        // Each row holds the code, the coin, the SpUtils key of the address it credits, how much
        // the balance grows and the amount the success tip shows. For BTC the balance grows by
        // 100000 while the tip says 0.001BTC, so that balance is counted in units of 1e-8.
        String[][] codes = {{"0Act001", "ACT", "walletAddress", "5", "5.0ACT"},
                {"1Btc001", "BTC", "btcAddress", "100000", "0.001BTC"},
                {"2Eth001", "ETH", "ethAddress", "0.01", "0.01ETH"},
                {"3Ltc001", "LTC", "ltcAddress", "0.1", "0.1LTC"}};
        for (String[] c : codes) {
            String address = (String) SpUtils.get(c[2], "");
            BigDecimal before = balance(c[1], address);
            assertEquals(redeem.getString(R.string.code_redeem_sucess_content, c[4]), tipAfter(redeem, c[0]));
            // compareTo rather than equals, because BigDecimal.equals also compares scale, so 5
            // and 5.0 would differ.
            assertEquals(0, before.add(new BigDecimal(c[3])).compareTo(balance(c[1], address)));
        }
        // Taken after all four codes, so the two refused codes below can be shown to leave the ACT
        // balance as it was.
        BigDecimal act = balance("ACT", (String) SpUtils.get("walletAddress", ""));
        // A code that was already redeemed gets its own tip, distinct from the tip for a code that
        // does not exist.
        assertEquals(redeem.getString(R.string.code_redeem_code_used), tipAfter(redeem, "0Act001"));
        assertEquals(redeem.getString(R.string.code_redeem_code_error), tipAfter(redeem, "0Zzz999"));
        assertEquals(act, balance("ACT", (String) SpUtils.get("walletAddress", "")));
    }

    @Test
    public void ltcCodeBeforeLtcIsActivatedShowsTheActivationTip() {
        // a wallet made before LTC: no LTC address until it is activated
        SpUtils.remove(RuntimeEnvironment.getApplication(), "ltcAddress");
        RedeemActivity redeem = openRedeem();
        submit(redeem, "3Ltc001");
        assertEquals(redeem.getString(R.string.activate_ltc), tip());
    }

    @Test
    public void historyListsNewestFirstPagedByTenAndRefreshedByPull() {
        RedeemActivity redeem = openRedeem();
        // Redeems 0Act002 to 0Act012, eleven codes. The first page holds ten of them plus a footer
        // row, and newest first puts 0Act012 at position 0.
        RedeemHistoryActivity history = historyAfter(redeem, 12);
        RecyclerView list = history.findViewById(R.id.recycleview);
        assertEquals("0Act012", codeAt(list, 0));

        // Reaching the end loads the second page with the one code left: 11 code rows plus the
        // footer make 12, with 0Act002 at 10 and the footer last.
        TestWallet.scrollToEnd(list, 12);
        assertEquals("0Act002", codeAt(list, 10));
        assertEquals(history.getString(R.string.no_more), footerText(list));

        // One more code, now the newest, which the list shows only after a refresh.
        tipAfter(redeem, "1Btc001");
        // a pull starts at the top of the list
        list.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        // The refresh reloads page one only: ten codes led by 1Btc001 plus the footer, 11 items.
        // The older rows wait for the next scroll.
        history.onRefresh();
        TestWallet.waitFor(() -> "1Btc001".equals(codeAt(list, 0)));
        assertEquals(11, list.getAdapter().getItemCount());
        // Page two now holds two codes, so 12 code rows plus the footer make 13, and 0Act002 moves
        // to position 11.
        TestWallet.scrollToEnd(list, 13);
        assertEquals("0Act002", codeAt(list, 11));
    }

    @Test
    public void historyPageThatFailedIsAskedForAgainOnTheNextScroll() {
        // Ten codes, 0Act002 to 0Act011, fill the first page exactly, so the app still asks for a
        // second one.
        RedeemHistoryActivity history = historyAfter(openRedeem(), 11);
        RecyclerView list = history.findViewById(R.id.recycleview);
        // With StandIn down, the request for the next page fails and the footer shows load_fail.
        StandIn.stop();
        TestWallet.scrollToEnd(list, 11);
        TestWallet.waitFor(() -> TestWallet.textOf(list).contains(history.getString(R.string.load_fail)));
        // the server is back, with its starting data: no second page
        StandIn.get();
        TestWallet.scrollToEnd(list, 11);
        TestWallet.waitFor(() -> TestWallet.textOf(list).contains(history.getString(R.string.no_more)));
    }

    /**
     * Redeems the codes 0Act002 up to the given one, then opens the history from the redeem screen
     * and waits for its first page of ten.
     */
    private static RedeemHistoryActivity historyAfter(RedeemActivity redeem, int lastCode) {
        // String.format pads to three digits, so i = 2 gives 0Act002 and i = 12 gives 0Act012.
        for (int i = 2; i <= lastCode; i++) {
            tipAfter(redeem, String.format("0Act%03d", i));
        }
        // The right title icon opens the history. Robolectric only records the started intent, so
        // the activity is built from it by hand.
        redeem.findViewById(R.id.title_icon_right).performClick();
        Intent intent = shadowOf(redeem).getNextStartedActivity();
        assertEquals(RedeemHistoryActivity.class.getName(), intent.getComponent().getClassName());
        RedeemHistoryActivity history = Robolectric.buildActivity(RedeemHistoryActivity.class, intent).setup().get();
        RecyclerView list = history.findViewById(R.id.recycleview);
        // 11 items are the first page of ten codes plus the footer row.
        TestWallet.waitFor(() -> list.getAdapter().getItemCount() == 11);
        return history;
    }

    private static RedeemActivity openRedeem() {
        SettingListActivity settings = Robolectric.buildActivity(SettingListActivity.class).setup().get();
        ListView rows = settings.findViewById(R.id.lv_setting);
        // Row 1 of the settings list is the redeem entry. A null view only runs the list's item
        // click listener.
        rows.performItemClick(null, 1, 0);
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(RedeemActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(RedeemActivity.class, intent).setup().get();
    }

    private static void submit(RedeemActivity redeem, String code) {
        ((EditText) redeem.findViewById(R.id.et_redeem_code)).setText(code);
        redeem.findViewById(R.id.btn_submit).performClick();
        // Runs the work the click posted to the main thread, so any toast or dialog exists before
        // the asserts read it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Submits a code and returns the tip it ends in, closing the tip.
     */
    private static String tipAfter(RedeemActivity redeem, String code) {
        submit(redeem, code);
        // The redeem result arrives later, so this polls until the tip dialog shows.
        TestWallet.waitFor(() -> tip() != null);
        String tip = tip();
        // Closing the tip leaves no dialog showing, so the next call of tip() cannot read this
        // tip's text again.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_tips_sure).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return tip;
    }

    private static String tip() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // null while no dialog shows or the one showing lacks the tip text view, which is what the
        // waitFor above polls on.
        if (dialog == null || !dialog.isShowing() || dialog.findViewById(R.id.tv_tips_content) == null) {
            return null;
        }
        return ((TextView) dialog.findViewById(R.id.tv_tips_content)).getText().toString();
    }

    private static BigDecimal balance(String coin, String address) {
        // ACT and LTC balances come from getApiService2, which takes the address and coin as
        // arguments. BTC and ETH balances come from getApiService, which takes a JSON body.
        if (coin.equals("ACT") || coin.equals("LTC")) {
            return new BigDecimal(ApiClient.getApiService2().getAssetsBalance(address, coin)
                    .blockingFirst().getData().getBalance());
        }
        Map<String, String> params = new HashMap<>();
        params.put("tokentype", coin);
        params.put("address", address);
        return new BigDecimal(ApiClient.getApiService().getBalance(RequestHelper.createJsonBody(params))
                .blockingFirst().getData().getBalance());
    }

    private static String codeAt(RecyclerView list, int position) {
        return textAt(list, position, R.id.tv_address);
    }

    private static String footerText(RecyclerView list) {
        // The footer is the adapter's last item, after every code row.
        return textAt(list, list.getAdapter().getItemCount() - 1, R.id.foot_view_item_tv);
    }

    /**
     * A row as the adapter binds it.
     */
    private static String textAt(RecyclerView list, int position, int viewId) {
        RecyclerView.Adapter adapter = list.getAdapter();
        // Binds a new holder instead of reading laid-out children, so rows that are off screen can
        // be read too.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return ((TextView) holder.itemView.findViewById(viewId)).getText().toString();
    }
}
