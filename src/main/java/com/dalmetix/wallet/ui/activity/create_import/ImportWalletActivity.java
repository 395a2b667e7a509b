/*
 * Reads a mnemonic phrase typed by the user, normalizes its spacing and validates it through
 * MnemonicManager. A valid phrase goes to SetPwdActivity, where a password is chosen for the
 * imported wallet.
 */
package com.dalmetix.wallet.ui.activity.create_import;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dalmetix.wallet.R;
import com.dalmetix.wallet.blockchain.account.MnemonicManager;
import com.dalmetix.wallet.ui.activity.password.SetPwdActivity;
import com.dalmetix.wallet.ui.base.BaseActivity;
import com.dalmetix.wallet.util.ToastUtils;

import java.util.Arrays;

public class ImportWalletActivity extends BaseActivity implements View.OnClickListener {

    private EditText input;

    @Override
    public int layoutId() {
        return R.layout.activity_importwallet;
    }

    @Override
    public void initView() {
        ImageButton mReturnBtn = (ImageButton) findViewById(R.id.title_ib_left);
        mReturnBtn.setOnClickListener(this);
        TextView titleView = (TextView) findViewById(R.id.tv_user_title);
        input = (EditText) findViewById(R.id.et_privkey);
        Button walletImport = (Button) findViewById(R.id.btn_importWallet);
        // Clicks on the input field reach onClick but match no case, so they do nothing.
        input.setOnClickListener(this);
        walletImport.setOnClickListener(this);
        titleView.setText(R.string.import_wallet);
    }

    @Override
    public void initData() {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_importWallet:
                // Trims the ends and collapses every whitespace run, newlines included, to one
                // space, so "  apple   banana\ncherry " becomes "apple banana cherry" and splits
                // into three words, with no empty entries unless the input is blank.
                String mnemonicWord = input.getText().toString().trim().replaceAll("\\s+", " ");
                if (MnemonicManager.validateMnemonic(this, Arrays.asList(mnemonicWord.split(" ")))) {

                    intent = new Intent(this, SetPwdActivity.class);
                    intent.putExtra("mnemonicWord", mnemonicWord);
                    // The page key tells SetPwdActivity that the phrase comes from an import; only
                    // the normalized phrase is passed, with no password yet.
                    intent.putExtra("pwd_pagefrom_key", "pwd_pagefrom_importkey");
                    startActivity(intent);
                } else {
                    ToastUtils.show(this, getString(R.string.mnemonic_error_input_agin));
                }
                break;
            case R.id.title_ib_left:
                finish();
                break;
        }

    }
}
