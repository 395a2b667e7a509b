/*
 * Shows a title bar whose left button closes the screen, plus a version line filled in from
 * AppInfo.
 */
package com.dalmetix.wallet.ui.activity.setting;

import android.view.View;
import android.widget.TextView;

import com.dalmetix.wallet.R;
import com.dalmetix.wallet.ui.base.BaseActivity;
import com.dalmetix.wallet.util.AppInfo;

/**
 * The app's name and version.
 */
public class AboutUsActivity extends BaseActivity implements View.OnClickListener {

    @Override
    public int layoutId() {
        return R.layout.activity_about_us;
    }

    @Override
    public void initView() {
        findViewById(R.id.title_ib_left).setOnClickListener(this);
        ((TextView) findViewById(R.id.tv_user_title)).setText(R.string.about_us_title);
    }

    /**
     * Puts the version name into the about_version format string once, when the screen is created.
     */
    @Override
    public void initData() {
        ((TextView) findViewById(R.id.tv_about_version)).setText(getString(R.string.about_version, AppInfo.getVersionName()));
    }

    @Override
    public void onClick(View v) {
        // Only the title bar's left button is handled. It simply closes the screen.
        if (v.getId() == R.id.title_ib_left) {
            finish();
        }
    }
}
