/*
 * Launch screen that either shows the create and import buttons or, when a mnemonic is already
 * stored, hides them and moves on to HomeActivity after 1.5 s. initData also loads the saved
 * password error count and, on first launch only, removes the stored assetsList. onResume uses the
 * buttons looked up in initView.
 */
package com.dalmetix.wallet.ui.activity;

import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.dalmetix.wallet.R;
import com.dalmetix.wallet.common.constants.UrlConstants;
import com.dalmetix.wallet.util.LogUtils;
import com.dalmetix.wallet.util.SpUtils;
import com.dalmetix.wallet.ui.activity.create_import.ImportWalletActivity;
import com.dalmetix.wallet.ui.activity.password.SetPwdActivity;
import com.dalmetix.wallet.ui.base.BaseActivity;

public class SplashActivity extends BaseActivity implements View.OnClickListener {
    private Button createWalletButton;
    private Button importWalletButton;
    /**
     * Created with the activity on the main thread, so posted runnables run on the UI thread. It
     * holds only the delayed HomeActivity jump.
     */
    private final Handler handler = new Handler();

    @Override
    public int layoutId() {
        return R.layout.activity_splash;
    }

    @Override
    public void initView() {
        bindViews(); //初始化控件
        setListeners(); //设置监听事件
    }

    @Override
    public void initData() {
        // The stored "pwdEroorNum" count is loaded into UrlConstants.pwdErrorCount on every
        // launch.
        UrlConstants.pwdErrorCount = (Integer) SpUtils.get("pwdEroorNum", 0);
        if ((Boolean) SpUtils.get("isFirstStart", true)) { //是否是第一次启动
            // Once this flag is false, later launches skip the block and keep the stored
            // assetsList.
            SpUtils.put("isFirstStart", false);
            SpUtils.remove(this, "assetsList");
        }
    }

    /**
     * 初始化控件
     */
    private void bindViews() {
        createWalletButton = (Button) findViewById(R.id.btn_createWallet);
        importWalletButton = (Button) findViewById(R.id.btn_importWallet);
    }

    /**
     * 设置监听事件
     */
    private void setListeners() {
        createWalletButton.setOnClickListener(this);
        importWalletButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_importWallet: //导入钱包
                intent2Activity(this, ImportWalletActivity.class);
                break;
            case R.id.btn_createWallet: //创建钱包
                // Create passes "pwd_pagefrom_key" = "pwd_pagefrom_createkey" to SetPwdActivity,
                // while import passes no extra.
                intent2Activity(this, SetPwdActivity.class, "pwd_pagefrom_key", "pwd_pagefrom_createkey");
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtils.d("splash---resume");
        //自动登录，判断是否钱包里面是否已经有钱包
        if (TextUtils.isEmpty((String) SpUtils.get("mnemonicWord", ""))) {
            createWalletButton.setVisibility(View.VISIBLE);
            importWalletButton.setVisibility(View.VISIBLE);
        } else {
            createWalletButton.setVisibility(View.GONE);
            importWalletButton.setVisibility(View.GONE);
            // Each resume with a wallet schedules the 1.5 s jump; onPause cancels it if the user
            // leaves first.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    intent2Activity(SplashActivity.this, HomeActivity.class);
                }
            }, 1500);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // A null token removes every pending callback and message on this handler.
        handler.removeCallbacksAndMessages(null);
    }

}
