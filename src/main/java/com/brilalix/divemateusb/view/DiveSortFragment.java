/*
 * Sort-choice dialog: createView adds one radio button per entry of a string array and pre-checks
 * the one at the static sortIndex. Ascending and Descending buttons pass the checked button's
 * index with order 1 or -1 to applySort. applySort stores both in statics, sends a message to the
 * current activity's handler and dismisses the dialog. Because the statics outlive the dialog, the
 * next dialog opens on the last chosen entry.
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

import com.brilalix.common.AppGlobals;
import com.brilalix.divemateusb.AppFlags;
import com.brilalix.divemateusb.DiveCommonActivity;
import com.brilalix.divemateusb.R;

public class DiveSortFragment extends GeneralLayoutFragment {
	/**
	 * Static and shared by all instances; it must be a valid child index of the group when
	 * createView runs.
	 */
	public static int sortIndex = 0;
	/**
	 * The order is not put in the message, so it reaches others only through this field.
	 */
	public static int sortOrder = -1;
	public static DiveSortFragment newInstance(int layout, int title) {
		DiveSortFragment f = new DiveSortFragment();
		Bundle b = new Bundle();
		b.putInt("layoutID", layout);
		b.putInt("titleID", title);
		// No action id is used for this dialog.
		b.putInt("actionID", -1);
		f.setArguments(b);
		return f;
	}
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final View v = createView();
		AlertDialog.Builder b=new AlertDialog.Builder(getActivity()).setView(v);
		if (titleID > 0)
			b.setTitle(titleID);
		final RadioGroup known_gases = (RadioGroup) v
				.findViewById(R.id.sort_radiogroup);
		b.setPositiveButton(R.string.ascending, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// The index is the checked button's position among the group's children, so it
				// matches the array index while the group holds only the added buttons; for
				// example the button with id 10002 gives 2.
				int selectedRadioButtonId = known_gases
						.getCheckedRadioButtonId();
				View rd = known_gases.findViewById(selectedRadioButtonId);
				int idx = known_gases.indexOfChild(rd);
				applySort(idx,1);
			}
		});
		b.setNegativeButton(R.string.descending, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				int selectedRadioButtonId = known_gases
						.getCheckedRadioButtonId();
				View rd = known_gases.findViewById(selectedRadioButtonId);
				int idx = known_gases.indexOfChild(rd);
				applySort(idx,-1);
			}
		});
		return b.create();
	}
	@Override
	protected View createView() {
		final View v = LayoutInflater.from(getActivity())
				.inflate(layoutID, null);
		final String[] sortItems = getActivity().getResources()
				.getStringArray(R.array.dlg_array_sortnew);
		final RadioGroup group = (RadioGroup) (v
				.findViewById(R.id.sort_radiogroup));
		for (int i = 0; i < sortItems.length; i++) {
			RadioButton rb = new RadioButton(getActivity());
			// Ids start at 10000 and the array index is stored as the tag.
			rb.setId(10000 + i);
			rb.setText(sortItems[i]);
			rb.setTag(i);
			// The entry at index 9 is disabled unless premium is set.
			if (i==9 && !AppFlags.premium) rb.setEnabled(false);
			group.addView(rb);
		}
		((RadioButton) group.getChildAt(sortIndex)).setChecked(true);
		return v;
	}
	private void applySort(int idx, int order) {
		sortIndex=idx;
		sortOrder=order;
		Message msg = new Message();
		// The message is marked by arg1 9730 and carries the index in arg2.
		msg.arg1 = 9730;
		msg.arg2 = idx;
		((DiveCommonActivity) AppGlobals.currentActivity).handler.sendMessage(msg);
		dismiss();
	}
}
