/*
 * Shows a dialog listing dive statistics, either for all dives or only the selected ones. The
 * choice travels in the arguments, is read in onCreate and is then passed to
 * StatisticsAdapter.loadStatistics, which fills the list and handles the progress bar. The title
 * names the current computer's owner, and in selection mode it adds the number of selected dives.
 */
package com.brilalix.divemateusb.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.brilalix.divemateusb.DiveComputerSession;
import com.brilalix.divemateusb.DiveDataManager;
import com.brilalix.divemateusb.R;

public class StatisticsFragment extends DialogFragment {

	private boolean onlySelectedDives = false;

	public static StatisticsFragment newInstance( boolean onlySelectedDives ) {
		final StatisticsFragment f = new StatisticsFragment();
		Bundle bundle = new Bundle();
		bundle.putBoolean( "onlySelectedDives", onlySelectedDives );
		f.setArguments(bundle);
		return f;
	}

	@Override
	public void onCreate( Bundle savedInstanceState){
		super.onCreate( savedInstanceState );

		// Read in onCreate, which runs before onCreateDialog, so the flag is ready when statistics
		// are loaded.
		onlySelectedDives = getArguments().getBoolean("onlySelectedDives", false);
	}

	@Override
	public Dialog onCreateDialog( Bundle savedInstanceState ) {
		LayoutInflater inflater = LayoutInflater.from(getActivity());

		View v = inflater.inflate( R.layout.dialog_statistics, null );

		ListView listView = (ListView) v.findViewById(android.R.id.list);
		ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.stat_progress_bar);
		// The adapter gets the list and the progress bar so it can run the loading display itself.
		StatisticsAdapter adapter = new StatisticsAdapter( getActivity(), listView, progressBar );
		listView.setAdapter(adapter);

		adapter.loadStatistics( onlySelectedDives );

		// A single space is the fallback when no computer is current, giving the title non-empty
		// text.
		CharSequence titleString = " ";
		DiveComputerSession computer;
		if ( (computer = DiveDataManager.getInstance().currentComputer) != null ) {
			String owner = computer.getOwnerName();
			CharSequence[] args = {owner};
			// expandTemplate puts the owner name in place of the template's ^1 marker.
			titleString = TextUtils.expandTemplate(getActivity().getText(R.string.menu_statistics_of) , args);
		} 

		if ( onlySelectedDives ) {
			// Adds a second title line, e.g. 3 selected dives gives "\n3 dives selected" in the
			// current language; joining with + turns the title into a plain String.
			titleString = titleString + "\n" + Integer.toString(DiveSelection.getInstance().getSelectedCount());
			titleString = titleString + " " + getActivity().getString(R.string.dives);
			titleString = titleString + " " + getActivity().getString(R.string.selected);
		}

		// An icon of 0 means no icon.
		return new AlertDialog.Builder( getActivity() ).setIcon(0).setTitle(titleString)
				.setView(v)
				.setPositiveButton(R.string.button_close, new Dialog.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) { 
						// empty
						} } ).create();
	}       

}
