/*
 * Keeps the texts and the listener in fields, and once onCreateView has built the view it also
 * holds the title, tips and confirm views. Setters always write the fields and push to the views
 * only when those references exist. Calls made before showing therefore take effect at creation,
 * and calls made while showing update the screen. Both buttons forward to the one
 * PacketClickListener; confirm passes null as its data.
 */
package com.dalmetix.wallet.widget.dialog;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dalmetix.wallet.R;

/**
 * A red packet's state: title, message, an optional tips line, a confirm button and a close
 * button. The listener decides what the buttons do; the texts can change while it shows.
 */
public class RedPacketDialog extends DialogFragment {

    /**
     * Shared with PickViewDialog, whose confirm hands on the chosen item as data.
     */
    public interface PacketClickListener {
        void onPacketConfirm(View v, Object data);

        void onCancel(View v);
    }

    private String title;
    private String message;
    private String confirm;
    private String tips;
    private boolean showTips;
    private PacketClickListener listener;

    private TextView titleView;
    private TextView tipsView;
    private Button confirmButton;

    public void setContent(String title, String message, String confirm, String tips) {
        // Delegates with showTips true and then stores tips, so the four-string form always shows
        // the tips line.
        setContent(title, message, confirm, true);
        this.tips = tips;
    }

    public void setContent(String title, String message, String confirm, boolean showTips) {
        this.title = title;
        this.message = message;
        this.confirm = confirm;
        this.showTips = showTips;
    }

    public void setTips(String tips) {
        this.tips = tips;
        this.showTips = true;
        // tipsView is null until onCreateView runs; before that the stored fields are enough,
        // because onCreateView applies them.
        if (tipsView != null) {
            tipsView.setText(tips);
            tipsView.setVisibility(View.VISIBLE);
        }
    }

    public void updateStatus(String title, String confirm) {
        this.title = title;
        this.confirm = confirm;
        // titleView stands for all three view references, since onCreateView assigns them
        // together.
        if (titleView != null) {
            titleView.setText(title);
            confirmButton.setText(confirm);
        }
    }

    public void setPacketClickListener(PacketClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_red_packet, container, false);
        titleView = (TextView) view.findViewById(R.id.tv_packet_title);
        tipsView = (TextView) view.findViewById(R.id.tv_packet_tips);
        confirmButton = (Button) view.findViewById(R.id.btn_packet_confirm);
        titleView.setText(title);
        ((TextView) view.findViewById(R.id.tv_packet_message)).setText(message);
        tipsView.setText(tips);
        // GONE rather than INVISIBLE, so a hidden tips line takes no space; after setContent with
        // showTips false it stays hidden until setTips is called.
        tipsView.setVisibility(showTips ? View.VISIBLE : View.GONE);
        confirmButton.setText(confirm);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This dialog has no chosen item, so its data is always null.
                listener.onPacketConfirm(v, null);
            }
        });
        view.findViewById(R.id.ib_packet_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCancel(v);
            }
        });
        return view;
    }
}
