/*
 * Shows a date picker for a numeric picker id, reading the starting date from a static
 * DatePickerListener and reporting the chosen date back to it. newInstance stores the id and a
 * flag for the Clear button in the arguments, and onCreate reads them. setListener must have been
 * called before the dialog is built, because onCreateDialog calls the listener without a null
 * check. A neutral Clear button reports year, month and day as 0.
 */
package com.brilalix.divemateusb.view;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import com.brilalix.divemateusb.DatePickerListener;
import com.brilalix.divemateusb.R;

public class DatePickerFragment extends DialogFragment implements
		DatePickerDialog.OnDateSetListener {
	/**
	 * Static, so it is shared by every instance. Any instance's onDestroy clears it, unless the
	 * activity is being recreated.
	 */
	private static DatePickerListener listener=null;
	public void setListener(DatePickerListener l) {
		listener=l;
	}
	/**
	 * Shows the Clear button by default.
	 */
	public static DatePickerFragment newInstance(int id) {
		return newInstance(id, true);
	}
	public static DatePickerFragment newInstance(int id, boolean clear) {
		DatePickerFragment f = new DatePickerFragment();
		Bundle b = new Bundle();

		b.putInt("id", id);
		b.putBoolean("clear", clear);
		f.setArguments(b);
		return f;
	}
	private String clearLabel;
	private int pickerId;
	private boolean showClear;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pickerId = getArguments().getInt("id", 0);
		showClear = getArguments().getBoolean("clear", true);
		// The label is resolved here, so the fragment must already be attached to an activity.
		clearLabel = getActivity().getString(R.string.clear);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		int year = listener.getYear(pickerId);
		// A year of 0 means no date is set; the dialog then opens on a fixed year but keeps the
		// listener's month and day.
		if (year==0) year=2018;
		final DatePickerDialog d = new DatePickerDialog(getActivity(), this,
				year, listener.getMonth(pickerId), listener.getDay(pickerId));
		if (showClear) {
			d.setButton(DialogInterface.BUTTON_NEUTRAL, clearLabel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Clear goes through the same path as a picked date, with all three
							// values 0.
							onDateSet(null, 0, 0, 0);
						}
					});
		}
		return d;
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		// The listener can already be cleared by another instance's onDestroy.
		if (listener != null) {
			listener.onDateChanged(pickerId, year, monthOfYear, dayOfMonth);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Any exception from dismiss is ignored, so the cleanup below still runs.
		try {
			dismiss();
		} catch (Exception e) {
		}
		if (listener != null) {
			// The picker is cleared before the listener may be dropped.
			listener.clearPicker(pickerId);
		}
		// kept while the activity is recreated, so the rebuilt picker still has its listener
		if (getActivity() == null || !getActivity().isChangingConfigurations())
			listener = null;
	}
}
