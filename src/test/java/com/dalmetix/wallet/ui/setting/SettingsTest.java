/*
 * Walks the app's settings screens with Robolectric: rows of the settings list and of the system
 * settings are clicked, each started intent is taken from the shadow's queue and, where the test
 * goes on, the next screen is built from it. Language and currency choices are checked both at
 * once and after a simulated restart, made by building SplashActivity again and calling the
 * application's onCreate. BaseApplication.monetaryUnit and the login cache are process-wide state,
 * so the after method resets both for the next test.
 */
package com.dalmetix.wallet.ui.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmetix.wallet.R;
import com.dalmetix.wallet.StandIn;
import com.dalmetix.wallet.TestWallet;
import com.dalmetix.wallet.bean.user.LoginBean;
import com.dalmetix.wallet.common.BaseApplication;
import com.dalmetix.wallet.ui.activity.HomeActivity;
import com.dalmetix.wallet.ui.activity.SplashActivity;
import com.dalmetix.wallet.ui.activity.red_packet.RedPacketAdminActivity;
import com.dalmetix.wallet.ui.activity.setting.AboutUsActivity;
import com.dalmetix.wallet.ui.activity.setting.JionUsActivity;
import com.dalmetix.wallet.ui.activity.setting.RedeemActivity;
import com.dalmetix.wallet.ui.activity.setting.SelectLanguageActivity;
import com.dalmetix.wallet.ui.activity.setting.SelectMonetaryUnitActivity;
import com.dalmetix.wallet.ui.activity.setting.SettingListActivity;
import com.dalmetix.wallet.ui.activity.setting.SystemSettingActivity;
import com.dalmetix.wallet.ui.activity.setting.WalletToolsActivity;
import com.dalmetix.wallet.ui.activity.setting.WebViewActivity;
import com.dalmetix.wallet.ui.activity.user.AccountActivity;
import com.dalmetix.wallet.ui.activity.user.LoginActivity;
import com.dalmetix.wallet.ui.activity.user.LoginCache;
import com.dalmetix.wallet.util.JsonUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.time.Duration;

/**
 * The settings screens, from Home's settings button on.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @After
    public void forgetStatics() {
        // A new process starts with these; Robolectric keeps statics across tests.
        BaseApplication.monetaryUnit = "CNY";
        LoginCache.clearLogin();
    }

    @Test
    public void settingsListRowsOpenTheirScreens() {
        // Logged out first, so each row opens its logged-out target.
        LoginCache.clearLogin();
        SettingListActivity list = openSettingsFromHome();
        ListView rows = list.findViewById(R.id.lv_setting);
        // Eight rows; index 5, share, opens a chooser and is tested on its own, so it is null in
        // the table below and skipped.
        assertEquals(8, rows.getAdapter().getCount());
        assertEquals("About us", rowTitle(rows, 7));

        Class<?>[] opens = {LoginActivity.class, RedeemActivity.class, WalletToolsActivity.class,
                SystemSettingActivity.class, JionUsActivity.class, null, WebViewActivity.class, AboutUsActivity.class};
        for (int i = 0; i < opens.length; i++) {
            if (opens[i] != null) {
                // clickRow builds the row's view, clicks it and returns the intent the screen
                // started.
                assertEquals(opens[i].getName(), clickRow(list, rows, i).getComponent().getClassName());
            }
        }
        list.findViewById(R.id.title_icon_right).performClick();
        assertEquals(LoginActivity.class.getName(), next(list).getComponent().getClassName());

        // Logged in, the same rows open the red packets and the account instead.
        LoginCache.saveLogin(JsonUtil.fromJson("{\"data\":{\"token\":\"t\"}}", LoginBean.class));
        assertEquals(RedPacketAdminActivity.class.getName(), clickRow(list, rows, 0).getComponent().getClassName());
        list.findViewById(R.id.title_icon_right).performClick();
        assertEquals(AccountActivity.class.getName(), next(list).getComponent().getClassName());
    }

    @Test
    public void shareOffersTheAppTextToSendApps() {
        SettingListActivity list = Robolectric.buildActivity(SettingListActivity.class).setup().get();
        // Row 5 starts a chooser that wraps a send intent carrying the share text from resources.
        Intent chooser = clickRow(list, (ListView) list.findViewById(R.id.lv_setting), 5);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(list.getString(R.string.kcash_share), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void helpLoadsTheShippedPageInTheAppLanguage() throws Exception {
        SettingListActivity list = Robolectric.buildActivity(SettingListActivity.class).setup().get();
        Activity help = Robolectric.buildActivity(WebViewActivity.class,
                clickRow(list, (ListView) list.findViewById(R.id.lv_setting), 6)).setup().get();
        assertEquals("Help center", ((TextView) help.findViewById(R.id.tv_user_title)).getText().toString());
        String url = shadowOf((WebView) help.findViewById(R.id.webview)).getLastLoadedUrl();
        // In English the help page file has the _en suffix.
        assertEquals("file:///android_asset/helpcenter_en.html", url);
        try (InputStream page = help.getAssets().open("helpcenter_en.html")) {
            // available() above zero shows the asset is packaged and not empty.
            assertTrue(page.available() > 0);
        }
    }

    @Test
    public void languageChangesTextsAtOnceAndAfterRestart() {
        // Index 0 is Chinese; the launcher's create button then reads in Chinese.
        chooseLanguage(0);
        assertEquals("创建钱包", startedScreenText());

        // A new process starts in the system language; BaseApplication applies the saved one.
        RuntimeEnvironment.setQualifiers("en-rUS");
        assertEquals("Create wallet", startedScreenText());
        RuntimeEnvironment.getApplication().onCreate();
        assertEquals("创建钱包", startedScreenText());

        SettingListActivity list = Robolectric.buildActivity(SettingListActivity.class).setup().get();
        Activity help = Robolectric.buildActivity(WebViewActivity.class,
                clickRow(list, (ListView) list.findViewById(R.id.lv_setting), 6)).setup().get();
        // In Chinese, help loads the page without a language suffix.
        assertEquals("file:///android_asset/helpcenter.html",
                shadowOf((WebView) help.findViewById(R.id.webview)).getLastLoadedUrl());

        // Choosing English switches the texts back at once.
        chooseLanguage(1);
        assertEquals("Create wallet", startedScreenText());
    }

    @Test
    public void currencyIsKeptPricedByTheStandInAndHeldAfterRestart() {
        SettingListActivity list = openSettingsFromHome();
        Activity system = Robolectric.buildActivity(SystemSettingActivity.class,
                clickRow(list, (ListView) list.findViewById(R.id.lv_setting), 3)).setup().get();
        Intent open = clickRow(system, (ListView) system.findViewById(R.id.lv_setting), 2);
        SelectMonetaryUnitActivity units = Robolectric.buildActivity(SelectMonetaryUnitActivity.class, open).setup().get();
        RecyclerView rv = units.findViewById(R.id.select_rv);
        rv.findViewHolderForAdapterPosition(7).itemView.performClick(); // EUR
        // The right title button saves the choice and sets the static unit.
        units.findViewById(R.id.title_tv_right).performClick();
        assertEquals("EUR", BaseApplication.monetaryUnit);

        // The app starts again from its launcher: Splash goes on to Home.
        Activity splash = Robolectric.buildActivity(SplashActivity.class, next(units)).setup().get();
        // 1600 ms of looper time lets Splash's delayed move to Home fire, so next(splash) finds
        // Home's intent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next(splash)).setup().get();
        final View assets = home.findViewById(R.id.view_recycle_assets);
        // ACT is 0.02 USD at the stand-in, 0.92 EUR a dollar.
        TestWallet.waitFor(() -> TestWallet.textOf(assets).contains("≈0.0184 EUR"));
        assertTrue(TestWallet.textOf(assets).contains("Total assets (EUR)"));

        // The static is set back to CNY before onCreate runs; getting EUR back shows the choice is
        // stored and not only held in memory.
        BaseApplication.monetaryUnit = "CNY";
        RuntimeEnvironment.getApplication().onCreate();
        assertEquals("EUR", BaseApplication.monetaryUnit);
    }

    private static SettingListActivity openSettingsFromHome() {
        StandIn.get();
        TestWallet.importWallet();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Home's settings button starts the settings list, which is then built from that intent.
        home.findViewById(R.id.btn_setting).performClick();
        return Robolectric.buildActivity(SettingListActivity.class, next(home)).setup().get();
    }

    /**
     * System settings' language row, the given language (0 Chinese, 1 English) and save.
     */
    private static void chooseLanguage(int index) {
        Activity system = Robolectric.buildActivity(SystemSettingActivity.class).setup().get();
        Intent open = clickRow(system, (ListView) system.findViewById(R.id.lv_setting), 1);
        SelectLanguageActivity languages = Robolectric.buildActivity(SelectLanguageActivity.class, open).setup().get();
        RecyclerView rv = languages.findViewById(R.id.select_rv);
        rv.findViewHolderForAdapterPosition(index).itemView.performClick();
        languages.findViewById(R.id.title_tv_right).performClick();
        // Every saved language choice restarts at SplashActivity, checked on each call.
        Intent restart = next(languages);
        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
    }

    /**
     * The create button's text on the launcher screen, built now.
     */
    private static String startedScreenText() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        return ((TextView) splash.findViewById(R.id.btn_createWallet)).getText().toString();
    }

    private static Intent clickRow(Activity screen, ListView rows, int position) {
        // The adapter makes the row's view rather than taking it from the list, so rows not laid
        // out can be clicked too; the result is the screen's next started intent, or null if none.
        rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, 0);
        return next(screen);
    }

    private static String rowTitle(ListView rows, int position) {
        // The adapter builds the view, so the title is read whether or not the row is on screen.
        View row = rows.getAdapter().getView(position, null, rows);
        return ((TextView) row.findViewById(R.id.tv_setting_title)).getText().toString();
    }

    private static Intent next(Activity screen) {
        // Pops the oldest recorded activity start not yet taken, or null if none.
        return shadowOf(screen).getNextStartedActivity();
    }
}
