/*
 * Shows the mnemonic phrase handed in through the intent and forwards it, with the password and
 * the source key, to CheckMnemonicWordActivity when the user taps next. The source key decides
 * whether a back button is offered: only the settings flow can leave this screen that way.
 */
package com.dalmetix.wallet.ui.activity.backup;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dalmetix.wallet.R;
import com.dalmetix.wallet.ui.base.BaseActivity;

/**
 * 助记词
 */
public class BackUpWalletActivity extends BaseActivity implements View.OnClickListener {
    private ImageButton mBackBtn;
    private TextView mnemonicWordView;

    /**
     * Holds either "mnemonicword_from_setting" or another value such as
     * "mnemonicword_from_create"; it is passed on unchanged so the check screen can pick its save
     * path.
     */
    private String sourceKey;
    private String mnemonicWord;
    private String password;

    @Override
    public int layoutId() {
        return R.layout.activity_backup_wallet;
    }

    @Override
    public void initView() {
        mBackBtn = (ImageButton) findViewById(R.id.title_ib_left);
        ((TextView)findViewById(R.id.tv_user_title)).setText(R.string.wallet_backup);
        mnemonicWordView = (TextView) findViewById(R.id.tv_mnemonicWord);
        Button nextBtn = (Button) findViewById(R.id.btn_mnemonicWord_next);
        nextBtn.setOnClickListener(this);
    }

    @Override
    public void initData() {

        // Relies on initView having bound mBackBtn first; from any source other than settings the
        // back button is hidden, so the create flow can only go forward.
        sourceKey = getIntent().getStringExtra("mnemonicword_key");
        if (sourceKey.equals("mnemonicword_from_setting")) {
            mBackBtn.setOnClickListener(this);
        } else {
            mBackBtn.setVisibility(View.GONE);
        }

        mnemonicWord = getIntent().getStringExtra("mnemonicWord");
        password = getIntent().getStringExtra("password");
        mnemonicWordView.setText(mnemonicWord);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_mnemonicWord_next:
                // All three extras are forwarded under the same keys that
                // CheckMnemonicWordActivity reads.
                intent = new Intent(this, CheckMnemonicWordActivity.class);
                intent.putExtra("password", password);
                intent.putExtra("mnemonicWord", mnemonicWord);
                intent.putExtra("mnemonicword_key", sourceKey);
                startActivity(intent);
                break;
            case R.id.title_ib_left:
                finish();
                break;
        }
    }
}
