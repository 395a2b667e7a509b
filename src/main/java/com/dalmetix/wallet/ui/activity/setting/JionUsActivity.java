/*
 * Shows a static contact page with a title bar. Its only behaviour is the back button.
 */
package com.dalmetix.wallet.ui.activity.setting;

import android.view.View;
import android.widget.TextView;

import com.dalmetix.wallet.R;
import com.dalmetix.wallet.ui.base.BaseActivity;

/**
 * How to reach the team and its community.
 */
public class JionUsActivity extends BaseActivity implements View.OnClickListener {

    @Override
    public int layoutId() {
        return R.layout.activity_jion_us;
    }

    @Override
    public void initView() {
        findViewById(R.id.title_ib_left).setOnClickListener(this);
        ((TextView) findViewById(R.id.tv_user_title)).setText(R.string.join_us_title);
    }

    /**
     * Left empty because everything on this page comes from the layout itself.
     */
    @Override
    public void initData() {
    }

    @Override
    public void onClick(View v) {
        // Only the left title button is handled, and it closes the screen.
        if (v.getId() == R.id.title_ib_left) {
            finish();
        }
    }
}
