/*
 * Warning screen whose title, text and confirm action depend on the "tips_pagefrom_key" extra.
 * "tips_forger_pwd" shows the forgotten-password notice. "tips_delete_wallet" shows the deletion
 * warning and, on confirm, moves on to DeleteWalletActivity. Both variants colour the be_careful
 * phrase with main_brown.
 */
package com.dalmetix.wallet.ui.activity;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dalmetix.wallet.R;
import com.dalmetix.wallet.util.NumberUtils;
import com.dalmetix.wallet.ui.activity.setting.DeleteWalletActivity;
import com.dalmetix.wallet.ui.base.BaseActivity;

public class TipsActivity extends BaseActivity implements View.OnClickListener {

    private ImageButton ibLeft;
    private TextView tvTitle;
    private TextView tips;
    private Button sure;
    private String pageFrom;

    @Override
    public int layoutId() {
        return R.layout.activity_tips;
    }

    @Override
    public void initView() {
        ibLeft = (ImageButton) findViewById(R.id.title_ib_left);
        tvTitle = (TextView) findViewById(R.id.tv_user_title);
        ibLeft.setOnClickListener(this);
        tips = (TextView) findViewById(R.id.tv_tips);
        sure = (Button) findViewById(R.id.btn_sure);
        sure.setOnClickListener(this);

    }

    @Override
    public void initData() {
        // Read once here and reused by onClick. Any other value leaves the title and tip text as
        // the layout sets them.
        pageFrom = getIntent().getStringExtra("tips_pagefrom_key");
        String mainTip = getString(R.string.be_careful);
        if (pageFrom.equals("tips_forger_pwd")) {
            tvTitle.setText(R.string.forget_pwd);
            String disTipContent = getResources().getString(R.string.password_tips) + "\n" + mainTip + getResources().getString(R.string.wallet_delete_tips);
            // The coloured range starts at the newline after password_tips and spans
            // mainTip.length() + 1 characters. With a 10-character password_tips and a 4-character
            // mainTip, the offsets are 10 and 15.
            tips.setText(NumberUtils.colorText(disTipContent,
                    getResources().getString(R.string.password_tips).length(),
                    getResources().getString(R.string.password_tips).length() + mainTip.length() + 1,
                    getResources().getColor(R.color.main_brown)));
        } else if (pageFrom.equals("tips_delete_wallet")) {
            tvTitle.setText(R.string.delete_wallet);
            sure.setText(R.string.i_know_continue);
            String disTipContent = mainTip + " " + getResources().getString(R.string.wallet_delete_tips);
            tips.setText(NumberUtils.colorText(disTipContent,
                    0, mainTip.length(), getResources().getColor(R.color.main_brown)));

        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_ib_left:
                finish();
                break;
            case R.id.btn_sure:
                if (pageFrom.equals("tips_delete_wallet")) {
                    intent2Activity(this, DeleteWalletActivity.class);
                }
                // Both variants finish this screen on confirm, so it does not stay on the back
                // stack behind DeleteWalletActivity.
                finish();
                break;
        }
    }
}
