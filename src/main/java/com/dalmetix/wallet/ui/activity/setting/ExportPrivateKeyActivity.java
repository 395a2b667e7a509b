/*
 * Rebuilds the wallet's key from the stored mnemonic each time the screen opens and shows the
 * resulting WIF. The password decrypts the mnemonic. The words derive a master key, and ACTHelper
 * turns that key into an ACT account. If decryption or conversion yields null, a failure text is
 * shown instead.
 */
package com.dalmetix.wallet.ui.activity.setting;

import android.view.View;
import android.widget.TextView;

import com.dalmetix.wallet.R;
import com.dalmetix.wallet.blockchain.account.HdExtendedKey;
import com.dalmetix.wallet.blockchain.account.MnemonicManager;
import com.dalmetix.wallet.blockchain.achain.ACTAccount;
import com.dalmetix.wallet.blockchain.achain.ACTHelper;
import com.dalmetix.wallet.ui.base.BaseActivity;
import com.dalmetix.wallet.util.CryptoUtils;
import com.dalmetix.wallet.util.SpUtils;

import java.util.Arrays;

/**
 * Shows the wallet's private key (the ACT account's WIF). PwdActivity opens it with the checked
 * password in the "password" extra, which decrypts the stored mnemonic.
 */
public class ExportPrivateKeyActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The text view that shows either the WIF or the failure message.
     */
    private TextView keyView;

    @Override
    public int layoutId() {
        return R.layout.activity_export_private_key;
    }

    @Override
    public void initView() {
        findViewById(R.id.title_ib_left).setOnClickListener(this);
        ((TextView) findViewById(R.id.tv_user_title)).setText(R.string.export_key_title);
        keyView = (TextView) findViewById(R.id.tv_private_key);
    }

    @Override
    public void initData() {
        String password = getIntent().getStringExtra("password");
        // An absent stored mnemonic is passed in as an empty string.
        String mnemonic = CryptoUtils.decryptString(password, (String) SpUtils.get("mnemonicWord", ""));
        ACTAccount account = null;
        if (mnemonic != null) {
            // Splits the mnemonic on single spaces into its word list and passes an empty
            // passphrase.
            HdExtendedKey masterKey = MnemonicManager.createMasterKey(this, Arrays.asList(mnemonic.split(" ")), "");
            account = ACTHelper.toAccount(masterKey);
        }
        // Account stays null if decryption gave null or ACTHelper returned null; both cases show
        // export_key_failed.
        if (account != null) {
            keyView.setText(account.getWif());
        } else {
            keyView.setText(R.string.export_key_failed);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.title_ib_left) {
            finish();
        }
    }
}
