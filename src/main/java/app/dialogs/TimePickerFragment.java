/*
 * Wraps a TimePickerDialog around the static DiveDataListener, which supplies the starting hour
 * and minute and receives the picked time. newInstance stores a picker id that onCreate reads
 * back. onCreateDialog asks the listener for the initial values by that id, and onTimeSet forwards
 * the chosen time with the id. onDestroy passes the id to the listener's setMode.
 */
package app.dialogs;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import app.dive.DiveDataListener;

/**
 *  Time picker dialog.
 */
public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

    /**
     * Static, so only one listener is held across all pickers; it must be set before the dialog is
     * created and is cleared in onDestroy unless the activity is changing configuration.
     */
    public static DiveDataListener listener = null;
    public int pickerId = 0;

    public static TimePickerFragment newInstance(int id) {

        TimePickerFragment f = new TimePickerFragment();

        Bundle args = new Bundle();
        args.putInt("id", id);

        f.setArguments(args);

        return f;
    }

    /**
     * Although called on an instance, this sets the shared static field, so it replaces the
     * listener of every picker.
     */
    public void setListener(DiveDataListener listener) {
        TimePickerFragment.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pickerId = getArguments().getInt("id", 0);

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The listener must be non-null here. lookupCode supplies the starting hour and getDepthAt
        // the starting minute, both looked up by pickerId. The 24-hour mode follows the device
        // setting.
        return new TimePickerDialog(getActivity(), this, listener.lookupCode(pickerId), listener.getDepthAt(pickerId), DateFormat.is24HourFormat(getActivity()));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Any exception raised while dismissing during destroy is caught and ignored.
        try {
            dismiss();
        } catch (Exception e) {
        }

        // setMode is called on every destroy, including one caused by a configuration change.
        if (listener != null)
            listener.setMode(pickerId);

        if (getActivity() == null || !getActivity().isChangingConfigurations())
            listener = null;
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

        // The picked time is dropped if the listener has already been cleared.
        if (listener != null)
            listener.onSample(pickerId, hourOfDay, minute);

    }

}
