/*
 * Deletes every selected dive of the active logbook list on a background thread while a progress
 * dialog is shown. Each dive is removed from the database and from both dive lists. When the task
 * is done, the UI thread closes the dialog, clears selections, refreshes the panels and title, and
 * ends the action mode.
 */
package app.dialogs;

import android.os.AsyncTask;

import app.dive.DiveDatabase;
import app.dive.LogbookState;
import app.dive.ScreenNavigator;
import app.dive.settings.AppSettings;

import com.brilalix.divemateusb.Dive;

public class DeleteDivesTask extends AsyncTask<Void, Void, Void> {
    
    @Override	
    public Void doInBackground(Void... params) {

        for (int i = 0; i < LogbookState.getInstance().getActiveGalmeDex().getDiveCount(); i++) {
            Dive dive = LogbookState.getInstance().getActiveGalmeDex().getDive(i);
            if (dive != null && dive.selected) {
                deleteDive(dive);
                // Stepping the index back checks this slot again, since the next dive moves into
                // it once the current one is removed; without this, adjacent selected dives would
                // be skipped.
                i--;
            }
        }
        LogbookState.getInstance().getActiveGalmeDex().updateIndex();
        return null;    					
    }
    
    public final void deleteDive(Dive dive) {
        DiveDatabase.getInstance().deleteDive(dive);
        
        // If the deleted dive was the current one, the selection is cleared before the dive leaves
        // the lists.
        if (dive == LogbookState.getInstance().getActiveGalmeDex().getSelectedDive()) {
            LogbookState.getInstance().getActiveGalmeDex().setCurrent(null);
            LogbookState.getInstance().getActiveGalmeDex().updateIndex();
        }
        
        LogbookState.getInstance().galmeDex.removeDive(dive);
    	LogbookState.getInstance().galmeDexAlt.removeDive(dive);
    }
    
    public void onPreExecute() {
    	AppSettings.secondActivity.showDialog(149);
    }
    
    public void onPostExecute(Void v) {
    	// The dialog and views are only touched if the activity still exists, because it may have
    	// finished while the task ran.
    	if (AppSettings.secondActivity != null && !AppSettings.secondActivity.isFinishing()) {
    		AppSettings.secondActivity.removeDialog(149);
	        LogbookState.getInstance().galmeDexAlt.rebuildGroups();
	        if (ScreenNavigator.getInstance().getDataPanel() != null) {
	        	ScreenNavigator.getInstance().getDataPanel().clearSelectAll();
	        	ScreenNavigator.getInstance().getDataPanel().notifyAdapterChanged();
	        }
	        ScreenNavigator.getInstance().refreshState();
	        LogbookState.getInstance().updateTitle();
	        if (LogbookState.getInstance().getActiveGalmeDex().getSelectedDive() == null &&
	        		!ScreenNavigator.getInstance().isModeLocked())
	        	ScreenNavigator.getInstance().pushFlags(-2147483644, true);
	        ActionModeManager.getInstance().finishActionMode();
    	}
    }
}
