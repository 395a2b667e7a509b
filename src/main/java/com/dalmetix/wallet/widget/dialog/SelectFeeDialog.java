/*
 * Maps each fee level string to a radio button through the shared index of feeLevels and levelIds.
 * When the view is built it checks the stored level; on a change it reports the matching level
 * string and dismisses. selectedFee starts at "normal", and setFeeNote supplies the argument of
 * the fee_note format string. Both are read only in onCreateView, so they must be set before the
 * view is created.
 */
package com.dalmetix.wallet.widget.dialog;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dalmetix.wallet.R;

/**
 * Lets the user pick one of the four fee levels; a pick is reported through checkClick and closes
 * the dialog.
 */
public class SelectFeeDialog extends DialogFragment {

    /**
     * The levels from the fastest to the cheapest, in the order of the dialog's rows.
     */
    public static final String[] feeLevels = {"priority", "normal", "economy", "super_economy"};

    /**
     * Must keep the same length and order as feeLevels, since index i of one matches index i of
     * the other.
     */
    private static final int[] levelIds = {R.id.rb_fee_priority, R.id.rb_fee_normal, R.id.rb_fee_economy,
            R.id.rb_fee_super_economy};

    public interface FeeSelectListener {
        void checkClick(String feeLevel);
    }

    private FeeSelectListener listener;
    private String feeNote;
    private String selectedFee = feeLevels[1];

    public void setListener(FeeSelectListener listener) {
        this.listener = listener;
    }

    /**
     * @param feeNote the coin the fee is paid in
     */
    public void setFeeNote(String feeNote) {
        this.feeNote = feeNote;
    }

    public void setSelectedFee(String selectedFee) {
        this.selectedFee = selectedFee;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_select_fee, container, false);
        ((TextView) view.findViewById(R.id.tv_fee_note)).setText(getString(R.string.fee_note, feeNote));
        RadioGroup group = (RadioGroup) view.findViewById(R.id.rg_fee_levels);
        // A selectedFee that matches no level checks nothing. check runs before the change
        // listener is attached, so the initial check is not reported as a pick.
        for (int i = 0; i < feeLevels.length; i++) {
            if (feeLevels[i].equals(selectedFee)) {
                group.check(levelIds[i]);
            }
        }
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Example: tapping rb_fee_economy matches i = 2, reports "economy" and closes the
                // dialog.
                for (int i = 0; i < levelIds.length; i++) {
                    if (levelIds[i] == checkedId) {
                        listener.checkClick(feeLevels[i]);
                        dismiss();
                    }
                }
            }
        });
        return view;
    }
}
