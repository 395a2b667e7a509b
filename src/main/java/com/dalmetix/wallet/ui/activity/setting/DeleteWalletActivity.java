/*
 * Shows a confirm button that wipes the wallet from local storage and restarts the app's flow at
 * SplashActivity. It first removes every key in walletKeys from the default preferences file, then
 * clears the saved transaction records, then starts the splash screen and asks ActivityRouter to
 * finish the screens it holds.
 */
package com.dalmetix.wallet.ui.activity.setting;

import android.view.View;
import android.widget.TextView;

import com.dalmetix.wallet.R;
import com.dalmetix.wallet.common.ActivityRouter;
import com.dalmetix.wallet.record.TxRecordUtil;
import com.dalmetix.wallet.ui.activity.SplashActivity;
import com.dalmetix.wallet.ui.base.BaseActivity;
import com.dalmetix.wallet.util.SpUtils;

/**
 * The last step of deleting the wallet (TipsActivity warns first). Its button removes the wallet's
 * keys, addresses and saved transactions and starts over at SplashActivity.
 */
public class DeleteWalletActivity extends BaseActivity implements View.OnClickListener {

    /**
     * What SetPwdActivity, PwdActivity, CheckMnemonicWordActivity and AddAssetsActivity store for a
     * wallet.
     */
    private static final String[] walletKeys = {"mnemonicWord", "md5_mnemonicWord", "walletPwd",
            "walletAddress", "btcAddress", "ethAddress", "ltcAddress", "walletPublicKey", "assetsList", "pwdEroorNum", "pwdErrorTime"};

    @Override
    public int layoutId() {
        return R.layout.activity_delete_wallet;
    }

    @Override
    public void initView() {
        findViewById(R.id.title_ib_left).setOnClickListener(this);
        ((TextView) findViewById(R.id.tv_user_title)).setText(R.string.delete_wallet_title);
        findViewById(R.id.btn_delete_wallet).setOnClickListener(this);
    }

    @Override
    public void initData() {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_ib_left:
                finish();
                break;
            // Removal only touches the default preferences file that SpUtils.remove opens. Keys
            // kept in other files, or not listed in walletKeys, survive the delete.
            case R.id.btn_delete_wallet:
                for (String key : walletKeys) {
                    SpUtils.remove(this, key);
                }
                TxRecordUtil.getInstance().clear();
                // SplashActivity is started before the open screens are finished, so the app is
                // left with a screen to show.
                intent2Activity(this, SplashActivity.class);
                // With null as the exception, this screen is finished along with the others it
                // holds.
                ActivityRouter.getInstance().finishAllExcept(null);
                break;
        }
    }
}
