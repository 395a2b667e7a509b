/*
 * Shows a dialog built from a title, content text and two button labels set through setters. Each
 * button only forwards its click to the listener, so the listener must also dismiss the dialog
 * when it wants it closed.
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
 * A title, a text and two buttons. The listener decides what each button does; the dialog does
 * not close itself.
 */
public class PaddingTipsTitleDialog extends DialogFragment {

    public interface DialogButtonListener {
        void doPositiveClick();

        void doNegativeClick();
    }

    /**
     * The texts and the listener must be set before the view is created, because onCreateView
     * reads them once. They live only in fields, not in arguments.
     */
    private String title;
    private String content;
    private String negativeText;
    private String positiveText;
    private DialogButtonListener listener;

    public void setTitleAndContent(String title, String content) {
        this.title = title;
        this.content = content;
    }

    public void setButtonTexts(String negativeText, String positiveText) {
        this.negativeText = negativeText;
        this.positiveText = positiveText;
    }

    public void setListener(DialogButtonListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hides the system title bar because the layout has its own title view.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Null texts leave the views blank.
        View view = inflater.inflate(R.layout.dialog_padding_tips_title, container, false);
        ((TextView) view.findViewById(R.id.tv_padding_title)).setText(title);
        ((TextView) view.findViewById(R.id.tv_padding_content)).setText(content);
        Button negative = (Button) view.findViewById(R.id.btn_padding_negative);
        Button positive = (Button) view.findViewById(R.id.btn_padding_positive);
        negative.setText(negativeText);
        positive.setText(positiveText);
        negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does not dismiss; the dialog stays open until the listener closes it.
                listener.doNegativeClick();
            }
        });
        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.doPositiveClick();
            }
        });
        return view;
    }
}
