/*
 * Shows a NumberPicker whose displayed values are the given strings. The confirm button passes the
 * string at the picked index to the listener. The items must be set before the view is created,
 * and the list must not be empty.
 */
package com.dalmetix.wallet.widget.dialog;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import com.dalmetix.wallet.R;

import java.util.List;

/**
 * Picks one of a list of texts on a wheel. Confirm hands the chosen text to the listener as data.
 */
public class PickViewDialog extends DialogFragment {

    /**
     * Index into this list equals the picker's value, from 0 to size - 1.
     */
    private List<String> items;
    private int selectedIndex;
    /**
     * Uses the listener interface declared in RedPacketDialog and calls its onPacketConfirm and
     * onCancel methods.
     */
    private RedPacketDialog.PacketClickListener listener;

    public void setItems(List<String> items) {
        this.items = items;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public void setPacketClickListener(RedPacketDialog.PacketClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_pick_view, container, false);
        final NumberPicker picker = (NumberPicker) view.findViewById(R.id.np_pick_items);
        // Blocks focus on the picker's inner text field, so the keyboard cannot open and free text
        // cannot be typed.
        picker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        // Displayed values must cover every value from min to max. That is why max is size - 1.
        picker.setDisplayedValues(items.toArray(new String[0]));
        picker.setMinValue(0);
        picker.setMaxValue(items.size() - 1);
        // No wrapping, so the wheel stops at the first and last items.
        picker.setWrapSelectorWheel(false);
        // Preselects the given index; 0 picks the first item when none is set.
        picker.setValue(selectedIndex);
        view.findViewById(R.id.btn_pick_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the picked text, not its index. The dialog does not close itself here.
                listener.onPacketConfirm(v, items.get(picker.getValue()));
            }
        });
        view.findViewById(R.id.btn_pick_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel also leaves closing the dialog to the listener.
                listener.onCancel(v);
            }
        });
        return view;
    }
}
