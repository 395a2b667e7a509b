/*
 * Final screen after creating or importing a wallet, also reused as the entry to backup from
 * settings. The "backup_pagefrom_key" extra picks one of three modes in initData, which sets the
 * visible parts and fills password and mnemonicWord; onClick and onBackPressed branch on the same
 * value. In the create and settings modes the backup button forwards the phrase to
 * BackUpWalletActivity with a source key that tells the later screens which flow they belong to.
 */
package com.dalmetix.wallet.ui.activity.create_import;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalmetix.wallet.R;
import com.dalmetix.wallet.common.ActivityRouter;
import com.dalmetix.wallet.ui.activity.HomeActivity;
import com.dalmetix.wallet.ui.activity.backup.BackUpWalletActivity;
import com.dalmetix.wallet.ui.base.BaseActivity;
import com.dalmetix.wallet.util.CryptoUtils;
import com.dalmetix.wallet.util.NumberUtils;
import com.dalmetix.wallet.util.SpUtils;

/**
 * 钱包创建成功界面
 */
public class CreateWalletResultActivity extends BaseActivity implements View.OnClickListener {
    private Button mBackupBtn;
    private LinearLayout layoutResult;
    private RelativeLayout layoutBackupHeader;
    /**
     * Holds "backup_pagefrom_createkey", "backup_pagefrom_importkey", or any other value for the
     * settings flow; it is set in initData and needed by both click and back handling.
     */
    private String pageFrom;
    private TextView successDesc;
    private TextView backupDesc;

    private String password;
    private String mnemonicWord;


    @Override
    public int layoutId() {
        return R.layout.activity_create_result;
    }

    @Override
    public void initView() {
        layoutBackupHeader = (RelativeLayout) findViewById(R.id.layout_backup_toolbar);
        ImageButton mReturnBtn = (ImageButton) findViewById(R.id.title_ib_left);
        TextView titleView = (TextView) findViewById(R.id.tv_user_title);
        titleView.setText(getString(R.string.wallet_backup));
        mReturnBtn.setOnClickListener(this);
        layoutResult = (LinearLayout) findViewById(R.id.layout_result);
        successDesc = (TextView) findViewById(R.id.tv_succ_desc);
        backupDesc = (TextView) findViewById(R.id.tv_backup_tips);
        mBackupBtn = (Button) findViewById(R.id.btn_backup);
        mBackupBtn.setOnClickListener(this);
        backupDesc.setText(NumberUtils.colorText(
                getString(R.string.wallet_backup_tips),
                0,
                5,
                getResources().getColor(R.color.main_brown)));
    }

    @Override
    public void initData() {
        pageFrom = getIntent().getStringExtra("backup_pagefrom_key");
        if (pageFrom.equals("backup_pagefrom_createkey")) {
            layoutResult.setVisibility(View.VISIBLE);
            successDesc.setText(R.string.wallet_create_success);
        /*
        助记词
         */
            password = getIntent().getStringExtra("password");
            mnemonicWord = getIntent().getStringExtra("mnemonicWord");
            // A created wallet cannot be backed up without both values, so the screen closes when
            // either one is null or empty.
            if (TextUtils.isEmpty(mnemonicWord) || TextUtils.isEmpty(password)) {
                finish();
            }
        } else if (pageFrom.equals("backup_pagefrom_importkey")) {
            layoutResult.setVisibility(View.VISIBLE);
            successDesc.setText(R.string.wallet_import_success);
            // An imported wallet skips backup here, so the tip is hidden and the button is
            // relabelled to lead only to the home screen.
            backupDesc.setVisibility(View.GONE);
            mBackupBtn.setText(R.string.immediate_experience);
        } else {
            password = getIntent().getStringExtra("password");
            try {
                // In the settings flow the phrase is read back from storage and decrypted with the
                // password from the intent; if decryption throws, mnemonicWord stays null and the
                // screen still opens.
                String encryptMnemonicWord = (String) SpUtils.get("mnemonicWord", "");
                mnemonicWord = CryptoUtils.decryptString(password, encryptMnemonicWord);
            } catch (Exception e) {
                e.printStackTrace();
            }
            layoutBackupHeader.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_backup:
                if (pageFrom.equals("backup_pagefrom_importkey")) {
                    intent2Activity(CreateWalletResultActivity.this, HomeActivity.class);
                } else {
                    intent = new Intent(this, BackUpWalletActivity.class);
                    intent.putExtra("password", password);
                    intent.putExtra("mnemonicWord", mnemonicWord);
                    // Maps this screen's page key onto the key the backup screens understand:
                    // create stays create, and every other mode counts as settings.
                    if (pageFrom.equals("backup_pagefrom_createkey")) {
                        intent.putExtra("mnemonicword_key", "mnemonicword_from_create");
                    } else {
                        intent.putExtra("mnemonicword_key", "mnemonicword_from_setting");
                    }
                    startActivity(intent);
                }
                // This screen finishes in both branches once the button is handled, so going back
                // from the next screen does not return here.
                finish();
                break;
            case R.id.title_ib_left:
                finish();
                break;
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The settings flow only closes this screen, while the create and import flows call
        // ActivityRouter.finishAllExcept with null, passing no class to keep.
        if (!(pageFrom.equals("backup_pagefrom_createkey") || pageFrom.equals("backup_pagefrom_importkey"))) {
            finish();
        } else {
            ActivityRouter.getInstance().finishAllExcept(null);
        }
    }
}
