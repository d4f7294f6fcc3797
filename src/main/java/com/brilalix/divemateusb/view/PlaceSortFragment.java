/*
 * Sort dialog for places: the criteria from a string array become radio buttons, and the Ascending
 * and Descending buttons both apply the checked criterion with direction 1 or -1. applySort stores
 * mode and direction in Place's static fields, posts a message to the current activity's handler
 * and closes the dialog.
 */
package com.brilalix.divemateusb.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.brilalix.app.AppContext;
import com.brilalix.divemateusb.DiveCommonActivity;
import com.brilalix.divemateusb.Place;
import com.brilalix.divemateusb.R;

public class PlaceSortFragment extends GeneralLayoutFragment {
    public static PlaceSortFragment newInstance(int layoutID, int titleID) {
        PlaceSortFragment fragment = new PlaceSortFragment();
        Bundle args = new Bundle();
        args.putInt("layoutID", layoutID);
        args.putInt("titleID", titleID);
        args.putInt("actionID", -1);
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = createView();
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(getActivity())
                                        .setView(view);
        // Only a positive resource id sets a title.
        if (titleID > 0)
            builder.setTitle(titleID);
        final RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.sort_radiogroup);
        builder .setPositiveButton(R.string.ascending, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Converts the checked button back to its position in the group, which equals the
                // criterion index because createView adds buttons in array order.
                int selectedId = radioGroup.getCheckedRadioButtonId();
                View btn = radioGroup.findViewById(selectedId);
                int idx = radioGroup.indexOfChild(btn);
                applySort(idx, 1);
            }
        });
        builder .setNegativeButton(R.string.descending, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                int selectedId = radioGroup.getCheckedRadioButtonId();
                View btn = radioGroup.findViewById(selectedId);
                int idx = radioGroup.indexOfChild(btn);
                applySort(idx, -1);
            }
        });
        AlertDialog dlg = builder.create();
        return dlg;
    }

    @Override
    protected View createView() {
        View view = LayoutInflater.from(getActivity()).inflate(layoutID, null);
        String array[] = getActivity().getResources().getStringArray(R.array.dlg_array_sort_placenew);
        RadioGroup group = (RadioGroup) view.findViewById(R.id.sort_radiogroup);
        for (int i=0; i<array.length;i++) {
           RadioButton rb = new RadioButton(getActivity());
           // Generated ids 10000+i keep each button distinct so the RadioGroup can keep exactly
           // one checked.
           rb.setId(10000 + i);
           rb.setText(array[i]);
           rb.setTag(i);
            group.addView(rb);
        }
        ((RadioButton) group.getChildAt(Place.sortMode)).setChecked(true);
        return view;
    }

    private void applySort(int mode, int dir) {
        // Static fields are set before the message is sent, so the handler already sees the new
        // mode and direction; arg2 repeats the mode.
        Place.sortMode = mode;
        Place.sortOrder = dir;
        Message m = new Message();
        // message code handled by the activity's handler
        m.arg1 = 9780;
        m.arg2 = mode;
        ((DiveCommonActivity)(AppContext.currentActivity)).handler.sendMessage(m);
        dismiss();
    }
}
