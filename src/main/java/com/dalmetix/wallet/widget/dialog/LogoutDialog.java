/*
 * Asks the user to confirm logging out. The confirm button closes the dialog and then tells the
 * listener with index 0; cancel only closes it.
 */
package com.dalmetix.wallet.widget.dialog;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalmetix.wallet.R;

/**
 * Asks to log out. The log-out button closes the dialog and reports index 0; cancel only closes it.
 */
public class LogoutDialog extends DialogFragment {

    /**
     * Index 0 is the only value this dialog ever sends.
     */
    public interface LogoutListener {
        void onFragmentInteraction(int index);
    }

    /**
     * Must be set before the confirm button is pressed. It is kept only in this field, not in the
     * fragment's arguments.
     */
    private LogoutListener listener;

    public static LogoutDialog create() {
        return new LogoutDialog();
    }

    public void setListener(LogoutListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Drops the system title bar so that the layout supplies all of the content.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_logout, container, false);
        view.findViewById(R.id.btn_logout_sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses before notifying the listener, so the dialog is already closing when
                // the listener starts its work.
                dismiss();
                listener.onFragmentInteraction(0);
            }
        });
        view.findViewById(R.id.btn_logout_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }
}
