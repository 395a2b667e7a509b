package com.dalmetix.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dalmetix.wallet.ui.activity.HomeActivity;
import com.dalmetix.wallet.ui.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WalletStartTest {

    @Test
    public void storedWalletGoesOnToHomeWithBalancesAndPrices() {
        StandIn.get();
        TestWallet.importWallet();
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals(View.GONE, splash.get().findViewById(R.id.btn_createWallet).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        Intent home = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());

        HomeActivity screen = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        final RecyclerView list = screen.findViewById(R.id.view_recycle_assets);
        TestWallet.waitFor(() -> TestWallet.textOf(list).contains("ACT") && !TestWallet.textOf(list).contains("-- --"));
        System.out.println(TestWallet.textOf(list));
        assertTrue(TestWallet.textOf(list).contains("ACT"));
    }
}
