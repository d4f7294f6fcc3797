/*
 * Shows a date picker for one data item and reports the chosen date, or a cleared date of all
 * zeros, to a listener kept in a static field. create stores the item id and the clear-button flag
 * in the fragment arguments, onCreate reads them back, and onCreateDialog seeds the picker from
 * the listener's values for that id. On destroy the listener is told through setMode and then
 * detached, so it must be set again before the next dialog.
 */
package app.dialogs;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import com.brilalix.divemateusb.R;

import app.dive.DiveDataListener;

public class DateDialogFragment  extends DialogFragment
 implements DatePickerDialog.OnDateSetListener {

	/**
	 * Static, so every instance reports to whichever listener was set last, and it stays set until
	 * the next onDestroy.
	 */
	public static DiveDataListener listener;
	public int dataId;

    public static DateDialogFragment newInstance(int id) {
    	return create(id, true);
    }

	public void setListener( DiveDataListener listener ) {
	 DateDialogFragment.listener = listener;
	}
	
	@Override
	   public void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 // Defaults apply only to missing keys: id 0 and a visible clear button.
		 dataId = getArguments().getInt("id", 0);
		 showClear =  getArguments().getBoolean("clear", true);
		 clearLabel = getActivity().getString(R.string.clear);
	}

	public String clearLabel;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		DiveDataListener l = listener;
		int year = l != null ? l.getTempAt(dataId) : 0;
		// With no listener, or a year of 0, the picker opens in 2018; month is zero-based as
		// DatePickerDialog expects, so 0 is the first month.
		if (year==0) year = 2018;
		int month = l != null ? l.getStatus(dataId) : 0;
		int day = l != null ? l.getValueAt(dataId) : 1;

		AlertDialog dialog = new DatePickerDialog(getActivity(), this, year, month, day);

		if (showClear)
			dialog.setButton ( AlertDialog.BUTTON_NEUTRAL, clearLabel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The zero year, month and day go through the same listener path as a real
					// date.
					onDateSet(null, 0, 0, 0); //report a cleared date
				}
			});

		return dialog;
	}
	
	public boolean showClear;

	@Override
	public void onDateSet(DatePicker view, int yearl, int month, int day) {
		if (listener!=null) listener.onEvent(dataId, yearl, month, day);
	}
	
	@Override
	public void onDestroy() {
	    super.onDestroy();
		try {
			// Exceptions from dismiss are swallowed so the listener is still notified and detached
			// below.
			dismiss();
		} catch ( Exception e) {
			;
		}

	    if (listener!=null) 
			listener.setMode(dataId);
		listener = null;
	}


	public static DateDialogFragment create(int id, boolean showClear) {
		DateDialogFragment f = new DateDialogFragment();
		// Supply index input as an argument.
		Bundle args = new Bundle();
		args.putInt("id", id);
		args.putBoolean("clear", showClear);
		f.setArguments(args);
		return f;
	}

}
