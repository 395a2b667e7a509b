/*
 * Holds the message and the listener in fields set before showing, and builds the view from them
 * when the fragment creates it. Only onCreateView copies content into the TextView, so content set
 * after that does not reach the shown text.
 */
package com.dalmetix.wallet.widget.dialog;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmetix.wallet.R;

/**
 * A message with one confirm button. The listener decides what the button does; the dialog does
 * not close itself.
 */
public class ProTipsDialog extends DialogFragment {

    public interface SureClickListener {
        void doSureClick();
    }

    private String content;
    private SureClickListener listener;

    public void setContent(String content) {
        this.content = content;
    }

    public void setListener(SureClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NO_TITLE drops the system title bar, so only the inflated layout shows; theme 0
        // keeps the default dialog theme.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_pro_tips, container, false);
        ((TextView) view.findViewById(R.id.tv_tips_content)).setText(content);
        view.findViewById(R.id.btn_tips_sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at click time, so one set after the view is built is still
                // the one called.
                listener.doSureClick();
            }
        });
        return view;
    }
}
