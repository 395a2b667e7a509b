/*
 * Drives Home and the screens it opens through Robolectric, with the test wallet imported by
 * TestWallet and prices and balances served by StandIn. Each test starts from openHome, which
 * waits until the refresh spinner stops and the ETH row shows a nonzero balance, so later reads of
 * rows see fetched data. Rows are found by scanning the asset RecyclerView's laid-out children for
 * a matching name. Robolectric records started activities instead of launching them, so each
 * started intent is taken from a shadow's queue and the next screen is built from it by hand.
 * BaseApplication.monetaryUnit is a static that the refresh test changes and puts back in a
 * finally block.
 */
package com.dalmetix.wallet.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dalmetix.wallet.R;
import com.dalmetix.wallet.StandIn;
import com.dalmetix.wallet.TestWallet;
import com.dalmetix.wallet.bean.AssetsBean;
import com.dalmetix.wallet.common.BaseApplication;
import com.dalmetix.wallet.service.UpdateService;
import com.dalmetix.wallet.ui.activity.ACTActivity;
import com.dalmetix.wallet.ui.activity.AddAssetsActivity;
import com.dalmetix.wallet.ui.activity.HomeActivity;
import com.dalmetix.wallet.ui.activity.password.PwdActivity;
import com.dalmetix.wallet.ui.activity.setting.WebViewActivity;
import com.dalmetix.wallet.ui.adapter.AddAssetsListAdapter;
import com.dalmetix.wallet.util.JsonUtil;
import com.dalmetix.wallet.util.SpUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Home, the version check, Add assets and LTC activation, from Home against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class HomeScreensTest {

    @Test
    public void homeShowsPricesBalancesAndTotalAndRefreshFetchesAgain() {
        HomeActivity home = openHome();
        // row only searches children the RecyclerView has laid out, so a row that is not laid out
        // gives null and the text() calls on it would then throw.
        View eth = row(home, "ETH");
        // price in CNY from the stand-in (3000 USD x 7.2), balance: the wallet's history there
        assertEquals("≈21600.00 CNY", text(eth, R.id.tv_assets_price));
        // parseDouble throws on non-numeric text, so this also checks that the balance is shown as
        // a plain number.
        assertTrue(Double.parseDouble(text(eth, R.id.tv_assets_account)) > 0);
        double sum = 0;
        // Adds up the converted value of the six rows named here, dropping the " CNY" suffix from
        // each, to compare with the header total.
        for (String name : new String[]{"ACT", "LTC", "BTC", "BCH", "ETC", "ETH"}) {
            sum += Double.parseDouble(text(row(home, name), R.id.tv_assets_rmb).replace(" CNY", ""));
        }
        // The 0.01 tolerance absorbs rounding, since each row's value and the total are separately
        // formatted text.
        assertEquals(sum, Double.parseDouble(((TextView) home.findViewById(R.id.assets_top_account)).getText().toString()), 0.01);

        // pulled twice: each pull asks again (the currency changed meanwhile shows it) and the spinner waits
        final SwipeRefreshLayout refresh = home.findViewById(R.id.layout_sw_refresh);
        // Kept so the finally block can put the static unit back for later tests in the same
        // process.
        String unit = BaseApplication.monetaryUnit;
        try {
            for (String now : new String[]{"USD", "EUR"}) {
                BaseApplication.monetaryUnit = now;
                // onRefresh is called directly, so the spinner is set first, as a pull would set
                // it; the check right after shows the fetch has not finished synchronously.
                refresh.setRefreshing(true);
                home.onRefresh();
                assertTrue(refresh.isRefreshing());
                final HomeActivity screen = home;
                // Both parts of the condition are needed: the spinner alone could stop before the
                // row is rebound, and the suffix alone could match while the spinner still runs.
                TestWallet.waitFor(() -> !refresh.isRefreshing() && text(row(screen, "ETH"), R.id.tv_assets_price).endsWith(now));
            }
            // 3000 USD at 0.92 EUR a dollar gives 2760.00, the price left by the second pass.
            assertEquals("≈2760.00 EUR", text(row(home, "ETH"), R.id.tv_assets_price));
        } finally {
            BaseApplication.monetaryUnit = unit;
        }
    }

    @Test
    public void announcementOpensItsPageAndOnceClosedStaysClosed() {
        HomeActivity home = openHome();
        RecyclerView list = home.findViewById(R.id.view_recycle_assets);
        // The announcement banner is expected at child index 1 of the asset list.
        View banner = list.getChildAt(1);
        assertEquals("Served by the stand-in backend.", text(banner, R.id.tv_announcement));

        banner.performClick();
        // getNextStartedActivity pops the oldest recorded start not yet taken.
        Intent page = shadowOf(home).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://www.cryptowallet.example/notice", page.getStringExtra("url"));

        banner.findViewById(R.id.img_close_announcement).performClick();
        // The close stores 1 under activeId, read here with a default of 0, so a stored value
        // shows the close was saved.
        assertEquals(1, (int) SpUtils.get("activeId", 0));
        TestWallet.waitFor(() -> !TestWallet.textOf(list).contains("stand-in backend"));
        // A second openHome builds a new Home; the banner staying away there shows the closed
        // state outlives the screen that closed it.
        assertFalse(TestWallet.textOf(openHome().findViewById(R.id.view_recycle_assets)).contains("stand-in backend"));
    }

    @Test
    public void newerVersionOffersDownloadAndTheServiceChecksTheFile() {
        // External storage is reported mounted before Home starts, so the update flow sees it as
        // available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        HomeActivity home = openHome();
        // The version dialog is looked up by home.initTag(), the tag Home shows it under.
        DialogFragment dialog = (DialogFragment) home.getFragmentManager().findFragmentByTag(home.initTag());
        assertNotNull(dialog);
        assertEquals("Stand-in update: nothing new.", text(dialog.getView(), R.id.tv_padding_content));
        dialog.getView().findViewById(R.id.btn_padding_positive).performClick();

        // The positive button starts UpdateService, not an activity, so its intent comes from the
        // application's started-service queue.
        Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(UpdateService.class.getName(), download.getComponent().getClassName());
        // Drains every activity start recorded so far, so the next one found after the service
        // runs is the one the service started.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // the screens opened before this one
        }
        // Robolectric does not run started services, so the captured intent is delivered by hand:
        // create, then onStartCommand with flags 0 and startId 1.
        Robolectric.buildService(UpdateService.class, download).create().startCommand(0, 1);
        // peek leaves the intent in the queue for the next line to take.
        TestWallet.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The package-archive MIME type makes this a view intent that opens the downloaded file
        // for install.
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void addAssetsSavesTheTickedOnesAndRefusesNone() {
        HomeActivity home = openHome();
        RecyclerView homeList = home.findViewById(R.id.view_recycle_assets);
        // Add assets is started for a result; the intent is kept to build the screen and later to
        // hand the result back to Home.
        Intent open = addAssetsFrom(home);
        AddAssetsActivity add = Robolectric.buildActivity(AddAssetsActivity.class, open).setup().get();
        RecyclerView list = add.findViewById(R.id.add_assets_rv);
        // every token of the config, the chosen ones first
        assertEquals(9, list.getAdapter().getItemCount());
        String shown = TestWallet.textOf(list);
        assertTrue(shown, shown.startsWith("ACT - Achain|") && shown.contains("SMT - Stand-in media token|"));

        // The first six rows are Home's six coins, listed first as chosen; tapping each unticks it
        // and leaves none ticked, so back is refused with a toast and the screen stays open.
        for (int i = 0; i < 6; i++) {
            list.getChildAt(i).performClick();
        }
        add.onBackPressed();
        assertEquals(add.getString(R.string.one_assetes_at_least), ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());

        // Row 7 ticks SMT and row 5 ticks ETH again; the saved list puts ETH before SMT, the
        // list's order, not the tap order.
        list.getChildAt(7).performClick();
        list.getChildAt(5).performClick();
        add.onBackPressed();
        assertTrue(add.isFinishing());
        // The choice is stored as JSON under assetsList, read back here with an empty-string
        // default.
        AssetsBean saved = JsonUtil.fromJson((String) SpUtils.get("assetsList", ""), AssetsBean.class);
        assertEquals("ETH", saved.getAssetslist().get(0).getName());
        assertEquals("SMT", saved.getAssetslist().get(1).getName());
        assertEquals(2, saved.getAssetslist().size());

        // Delivering RESULT_OK to Home makes it reload; the wait needs SMT present and ACT gone
        // from Home's list.
        shadowOf(home).receiveResult(open, Activity.RESULT_OK, null);
        TestWallet.waitFor(() -> TestWallet.textOf(homeList).contains("SMT") && !TestWallet.textOf(homeList).contains("ACT|"));
        assertEquals("≈0.036 CNY", text(row(home, "SMT"), R.id.tv_assets_price));
    }

    @Test
    public void addAssetsTapAfterADragTogglesTheTappedRowAndTheOrderIsKept() {
        Intent open = addAssetsFrom(openHome());
        AddAssetsActivity add = Robolectric.buildActivity(AddAssetsActivity.class, open).setup().get();
        RecyclerView list = add.findViewById(R.id.add_assets_rv);
        AddAssetsListAdapter adapter = (AddAssetsListAdapter) list.getAdapter();
        // ETH dragged above ETC, whose row is then tapped twice: ETC is unticked, then ticked again
        RecyclerView.ViewHolder etc = list.findViewHolderForAdapterPosition(4);
        // onItemMove is called directly with ETH's holder at 5 and ETC's at 4, as a drag would,
        // after which ETC sits at position 5.
        adapter.onItemMove(list.findViewHolderForAdapterPosition(5), etc);
        // etc is the holder taken before the move, so this tap checks that the click acts on the
        // row now at its new position, ETC, and not on the item that used to sit there.
        etc.itemView.performClick();
        assertEquals("ETC", adapter.getAssets().get(5).getName());
        assertFalse(adapter.getAssets().get(5).isCheckedStatus());
        etc.itemView.performClick();
        // With ETC ticked again, back is accepted and saves the dragged order.
        add.onBackPressed();

        // A new Add assets screen built from the same intent reads the saved order back.
        String shown = TestWallet.textOf(Robolectric.buildActivity(AddAssetsActivity.class, open).setup().get()
                .findViewById(R.id.add_assets_rv));
        assertTrue(shown, shown.indexOf("ETH - ") < shown.indexOf("ETC - "));
    }

    @Test
    public void ltcWithoutAddressIsActivatedWithThePassword() {
        HomeActivity home = openHome();
        // The stored LTC address is kept so the test can check that activation stores the same one
        // again.
        String ltc = (String) SpUtils.get("ltcAddress", "");
        SpUtils.remove(home, "ltcAddress");
        // With no LTC address stored, tapping the LTC row asks for the password instead of opening
        // the coin's detail.
        row(home, "LTC").performClick();
        Intent ask = shadowOf(home).getNextStartedActivity();
        assertEquals(PwdActivity.class.getName(), ask.getComponent().getClassName());

        final PwdActivity pwd = Robolectric.buildActivity(PwdActivity.class, ask).setup().get();
        ((EditText) pwd.findViewById(R.id.view_pwd_input)).setText(TestWallet.PASSWORD);
        // Entering the full password is enough to finish the screen; no button is tapped.
        TestWallet.waitFor(() -> pwd.isFinishing());
        assertEquals(ltc, SpUtils.get("ltcAddress", ""));
        // The detail screen is started from PwdActivity, with the LTC bean passed under
        // customListBean.
        Intent detail = shadowOf(pwd).getNextStartedActivity();
        assertEquals(ACTActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("LTC", ((AssetsBean.DataBean) detail.getSerializableExtra("customListBean")).getName());
    }

    /**
     * Home opened for the test wallet, once its prices and balances have come.
     */
    static HomeActivity openHome() {
        StandIn.get();
        TestWallet.importWallet();
        final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        final SwipeRefreshLayout refresh = home.findViewById(R.id.layout_sw_refresh);
        // The spinner check alone is not enough: the ETH row may already exist while still showing
        // a 0 balance.
        TestWallet.waitFor(() -> !refresh.isRefreshing() && row(home, "ETH") != null
                && !"0".equals(text(row(home, "ETH"), R.id.tv_assets_account)));
        return home;
    }

    /**
     * Add assets, as Home's last row opens it.
     */
    private static Intent addAssetsFrom(HomeActivity home) {
        RecyclerView homeList = home.findViewById(R.id.view_recycle_assets);
        // Add assets is opened by the last child of Home's list, so that child must be laid out.
        homeList.getChildAt(homeList.getChildCount() - 1).performClick();
        // The start was made for a result, so the intent is taken from the for-result queue.
        return shadowOf(home).getNextStartedActivityForResult().intent;
    }

    /**
     * Compares each laid-out child's tv_assets_name text exactly, skipping children without that
     * view, and returns the first match or null.
     */
    static View row(HomeActivity home, String name) {
        RecyclerView list = home.findViewById(R.id.view_recycle_assets);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.tv_assets_name);
            if (title != null && name.equals(title.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Throws if the view is missing or is not a TextView, so a missing field fails the test at
     * once.
     */
    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
