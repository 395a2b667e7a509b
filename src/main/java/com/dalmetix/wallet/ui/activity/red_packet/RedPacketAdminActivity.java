/*
 * Builds the red packet admin screen: it sets the header title and status bar colour, then sends
 * each tap to a destination. The title's right icon opens the red packet list. The two buttons
 * both open the fill screen, which receives the kind of packet to create under the "jumpType"
 * extra. Nothing is loaded in initData, so the screen has no state beyond its views.
 */
package com.dalmetix.wallet.ui.activity.red_packet;

import android.view.View;
import android.widget.TextView;

import com.dalmetix.wallet.R;
import com.dalmetix.wallet.ui.base.BaseActivity;

public class RedPacketAdminActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Extra key read by FillRedPacketActivity; the value travels as a String, so TYPE_LUCK_JUMP
     * arrives as "1" and TYPE_COMMON_JUMP as "0".
     */
    public static final String JUMP_TYPE = "jumpType";
    public static final int TYPE_COMMON_JUMP = 0;
    public static final int TYPE_LUCK_JUMP = 1;

    @Override
    public int layoutId() {
        return R.layout.activity_red_packet_admin;
    }

    @Override
    public void initView() {
        ((TextView) findViewById(R.id.tv_redpacket_title)).setText(R.string.red_packet_admin);
        findViewById(R.id.title_ib_left).setOnClickListener(this);
        findViewById(R.id.title_icon_right).setOnClickListener(this);
        findViewById(R.id.btnLuckRedPacket).setOnClickListener(this);
        findViewById(R.id.btnCommonRedPacket).setOnClickListener(this);
        initStatusBarBg(R.color.bg_red);
    }

    @Override
    public void initData() {

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.title_ib_left:
                finish();
                break;
            case R.id.title_icon_right:
                intent2Activity(RedPacketAdminActivity.this, RedPacketListActivity.class);
                break;
            case R.id.btnLuckRedPacket:
                // Both buttons open the same screen and differ only in the jumpType value passed.
                intent2Activity(RedPacketAdminActivity.this, FillRedPacketActivity.class, JUMP_TYPE, String.valueOf(TYPE_LUCK_JUMP));
                break;
            case R.id.btnCommonRedPacket:
                intent2Activity(RedPacketAdminActivity.this, FillRedPacketActivity.class, JUMP_TYPE, String.valueOf(TYPE_COMMON_JUMP));
                break;
            default:
                break;
        }

    }
}
