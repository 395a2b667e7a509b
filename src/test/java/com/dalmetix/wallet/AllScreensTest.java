package com.dalmetix.wallet;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.ViewGroup;

import com.dalmetix.wallet.bean.AssetsBean;
import com.dalmetix.wallet.bean.TradeListBean;
import com.dalmetix.wallet.ui.activity.user.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Every activity of the manifest opens with its layout, given the extras its opener gives.
 */
@RunWith(RobolectricTestRunner.class)
public class AllScreensTest {

    @Test
    public void everyActivityOpensWithItsLayout() throws Exception {
        StandIn.get();
        TestWallet.importWallet();
        // the red packet screens need a login
        TestWallet.logIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), "13800138000");
        // One asset and one trade serve every screen; a screen ignores the extras it does not
        // read.
        AssetsBean.DataBean act = new AssetsBean.DataBean();
        act.setName("ACT");
        act.setBlockChain("ACT");
        act.setContractId("");
        TradeListBean.DataBean.DataListBean trade = new TradeListBean.DataBean.DataListBean();
        TradeListBean.DataBean.DataListBean.FromsBean from = new TradeListBean.DataBean.DataListBean.FromsBean();
        from.setAddress("ACTfrom");
        TradeListBean.DataBean.DataListBean.TosBean to = new TradeListBean.DataBean.DataListBean.TosBean();
        to.setAddress("ACTto");
        List<TradeListBean.DataBean.DataListBean.FromsBean> froms = new ArrayList<>();
        froms.add(from);
        List<TradeListBean.DataBean.DataListBean.TosBean> tos = new ArrayList<>();
        tos.add(to);
        trade.setFroms(froms);
        trade.setTos(tos);

        ActivityInfo[] activities = RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo(BuildConfig.APPLICATION_ID, PackageManager.GET_ACTIVITIES).activities;
        // Guards against an empty or cut-short activity list, which would let the loop pass
        // without checking anything.
        assertTrue(activities.length > 30);
        for (ActivityInfo info : activities) {
            if (info.name.endsWith(".WXEntryActivity")) {
                continue; // no layout: it hands WeChat's reply on and finishes
            }
            Intent intent = new Intent().setClassName(BuildConfig.APPLICATION_ID, info.name)
                    .putExtra("customListBean", act)
                    .putExtra("tradeData", trade)
                    .putExtra("pwd_pagefrom_key", "pwd_pagefrom_update")
                    .putExtra("backup_pagefrom_key", "backup_pagefrom_backup")
                    .putExtra("tips_pagefrom_key", "tips_forger_pwd")
                    .putExtra("web_key", "web_help_value")
                    .putExtra("jumpType", "1")
                    .putExtra("mnemonicword_key", "mnemonicword_from_setting")
                    .putExtra("mnemonicWord", TestWallet.MNEMONIC)
                    .putExtra("password", TestWallet.PASSWORD);
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(info.name);
            // setup() drives the activity from creation to visible, so a screen that fails to
            // build its layout throws here and fails the test.
            Activity screen = Robolectric.buildActivity(type, intent).setup().get();
            ViewGroup content = screen.findViewById(android.R.id.content);
            // The activity name is the failure message, so a failing run names the screen whose
            // content frame stayed empty.
            assertTrue(info.name, content.getChildCount() > 0);
        }
    }
}
