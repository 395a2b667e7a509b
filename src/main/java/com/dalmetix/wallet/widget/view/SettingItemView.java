package com.dalmetix.wallet.widget.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalmetix.wallet.R;

/**
 * One row of a settings list: icon, title, a badge dot (hidden unless shown) and an arrow.
 */
public class SettingItemView extends LinearLayout {

    private ImageView iconView;
    private TextView titleView;
    private View badgeView;

    public SettingItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        inflate(context, R.layout.view_setting_item, this);
        iconView = (ImageView) findViewById(R.id.iv_setting_icon);
        titleView = (TextView) findViewById(R.id.tv_setting_title);
        badgeView = findViewById(R.id.v_setting_badge);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setItemIcon(int iconRes) {
        iconView.setImageResource(iconRes);
    }

    public void hideBadge() {
        badgeView.setVisibility(GONE);
    }

    /**
     * Lays the row out again after its title or icon changed.
     */
    public void refreshView() {
        requestLayout();
        invalidate();
    }
}
