/*
 * Shows a radio list of export formats with the remembered one pre-checked, and on the button
 * press dismisses itself and calls the matching export handler of the hosting DiveCommonActivity.
 * The choice is kept in the static selectedFormat: newInstance loads it from the
 * "pref_fileexport_sel" preference, createContentView checks that child, the click handler updates
 * it, and onDestroy writes it back.
 */
package app.dialogs;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.brilalix.divemateusb.DiveCommonActivity;
import com.brilalix.divemateusb.R;

import app.dive.settings.AppSettings;

public class ExportDialog extends InfoDialogFragment2  {

	/**
	 * Child index of the checked radio button, shared by every instance of the dialog; 0 is the
	 * first button.
	 */
	public static int selectedFormat = 0;

	public RadioGroup exportGroup;

	@Override
	public View createContentView() {

		View v = LayoutInflater.from(getActivity()).inflate(layoutRes,null);

		// The group's children are addressed by position, so child order in the layout must match
		// the switch below.
		exportGroup = v.findViewById(R.id.radio_export);

		((RadioButton)exportGroup.getChildAt(selectedFormat)).setChecked(true);

		// Children are scanned in order and the first checked index is stored and mapped: 0
		// DiveMate, 1 DivingLog, 2 UDDF, 3 Subsurface; any other index starts no export. Each
		// handler gets null as its View argument.
		View.OnClickListener listener1 = new View.OnClickListener() {
			public void onClick(View v) {
				ExportDialog.this.dismiss();
				DiveCommonActivity activity = (DiveCommonActivity)getActivity();
				for (int i = 0; i < getExportGroup(ExportDialog.this).getChildCount(); i++) {
					if (((RadioButton)getExportGroup(ExportDialog.this).getChildAt(i)).isChecked()) {
						setSelectedFormat(i);
						switch (i) {
							case 0: activity.onExportDiveMate(null);     break;
							case 1: activity.onExportDivingLog(null);    break;
							case 2: activity.onExportUDDF(null);         break;
							case 3: activity.onExportSubsurface(null);   break;
						}
						break;
					}
				}
			}
		};

		Button button_download_data = (Button) v.findViewById(R.id.button_export_download);
		button_download_data.setOnClickListener(listener1);

		return(v);
	}

	@Override
	public void onDestroy() {
		// Remember the checked format; keeps the previous one if none is checked
		for (int i = 0; i < exportGroup.getChildCount(); i++) {
			if (((RadioButton)exportGroup.getChildAt(i)).isChecked()) {
				selectedFormat = i;
				break;
			}
		}
		// commit writes synchronously, so the value is stored before the fragment goes away.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		SharedPreferences.Editor prefsEditor = sp.edit();
		prefsEditor.putInt("pref_fileexport_sel", selectedFormat);
		prefsEditor.commit();
		super.onDestroy();
	}

	/**
	 * The preference is read through AppSettings.appContext because the new fragment has no
	 * activity yet.
	 */
	public static ExportDialog newInstance(int layout, int title) {
		ExportDialog frag = new ExportDialog();
		Bundle args = new Bundle();
		args.putInt("layoutID", layout);
		args.putInt("titleID", title);
		args.putInt("actionID", -1);
		frag.setArguments(args);
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(AppSettings.appContext);
		selectedFormat  = sp.getInt("pref_fileexport_sel", 0);
		return frag;
	}

	/**
	 * Static accessors used from the anonymous click listener.
	 */
	public static RadioGroup getExportGroup(ExportDialog dlg) {
		return dlg.exportGroup;
	}

	/**
	 * Returns the index it stored.
	 */
	public static int setSelectedFormat(int id) {
		return selectedFormat = id;
    }

}
