package com.brilalix.divemateusb.view;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import com.brilalix.divemateusb.DatePickerListener;

/**
 * Time picker whose result goes to a static listener, keyed by pickerId.
 */
public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

	/**
	 * Static, so all instances share it. It must be set before the dialog is created, because
	 * onCreateDialog uses it without a null check; onDestroy keeps it across a recreation.
	 */
	private static DatePickerListener timeSettings;
	private int pickerId;

	public void setTimeSettings ( DatePickerListener timeSettings ) {
		TimePickerFragment.timeSettings = timeSettings;
	}

	public static TimePickerFragment newInstance( int pickerId ) {
		final TimePickerFragment f = new TimePickerFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("id", pickerId );
		f.setArguments(bundle);
		return f;
	}

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		// Returned to the listener so one listener can tell several pickers apart. Defaults to 0.
		pickerId = getArguments().getInt("id", 0 );

	}

	@Override
	public Dialog onCreateDialog ( Bundle savedInstanceState ) {

		return new TimePickerDialog( 
				getActivity(), 
				this, 
				timeSettings.getHour(pickerId), 
				timeSettings.getMinute(pickerId), 
				DateFormat.is24HourFormat( getActivity() ) );
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute ) {
		if ( timeSettings != null ) {
			timeSettings.setTime( pickerId, hourOfDay, minute );
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Exceptions from dismiss are ignored so onPickerClosed still runs.
		try { dismiss(); } 	catch (Exception e) {}
		if ( timeSettings != null ) timeSettings.onPickerClosed( pickerId );
		// Kept while the activity is recreated, so the rebuilt picker still has its listener.
		if ( getActivity() == null || !getActivity().isChangingConfigurations() ) timeSettings = null;
	}

}
