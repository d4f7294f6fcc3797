/*
 * Deletes every verified entry from either the diver list (mode 1) or the buddy list (any other
 * mode) on a background thread, removing each from DiveDatabase and from the in-memory
 * LogbookState lists. onPreExecute shows dialog 149 on AppSettings.secondActivity, doInBackground
 * deletes entries and moves any selection that pointed at a deleted entry, and onPostExecute
 * closes the dialog, signals ScreenNavigator with a code chosen by mode and ends the action mode.
 */
package app.dialogs;

import android.app.Activity;
import android.os.AsyncTask;

import app.dive.DiveDatabase;
import app.dive.DiveRecord2;
import app.dive.LogbookState;
import app.dive.ScreenNavigator;
import app.dive.settings.AppSettings;

public class DeleteDivesTask2 extends AsyncTask<Integer, Void, Void> {
	public int mode = 0;

	@Override
	public Void doInBackground(Integer... m) {
		// The mode is kept in a field because onPostExecute reads it to choose which data-changed
		// code to send, so execute must be given at least one argument.
		mode = m[0];
		if(mode == 1){
			for(int i=0;i<LogbookState.getInstance().diverList.count();i++){
				DiveRecord2 diver = LogbookState.getInstance().diverList.getAt(i);
				if(diver!=null&&diver.verified){
					// delete diver
					DiveDatabase.getInstance().deleteDiver(diver);
					if(diver==LogbookState.getInstance().diverList.getSelected()){
						// new active diver
						int activeId = LogbookState.getInstance().diverList.getIndex()-1;
						if(activeId >= 0){
							LogbookState.getInstance().diverList.setCurrent(LogbookState.getInstance().diverList.getAt(activeId));
						}else{
							LogbookState.getInstance().diverList.setCurrent(null);
						}
					}
					// This runs after setCurrent, so selectedDiver takes the newly selected diver
					// rather than the deleted one.
					if(diver==LogbookState.getInstance().selectedDiver){
						LogbookState.getInstance().selectedDiver =
								LogbookState.getInstance().diverList.getSelected();
					}
					LogbookState.getInstance().diverList.remove(diver);
					// Removing an entry shifts later ones down by one, so stepping i back makes
					// the loop examine the entry that moved into slot i instead of skipping it.
					i--;
				}
			}
		}else{
			for(int i=0;i<LogbookState.getInstance().buddyList.count();i++){
				DiveRecord2 buddy = LogbookState.getInstance().buddyList.getBuddy(i);
				if(buddy!=null&&buddy.verified){
					// delete buddy
					DiveDatabase.getInstance().deleteDiver(buddy);
					if(buddy==LogbookState.getInstance().buddyList.getCurrent()){
						// no active buddy
						LogbookState.getInstance().buddyList.setCurrent(null);
					}
					LogbookState.getInstance().buddyList.removeBuddy(buddy);
					i--;
				}
			}
		}
		return null;
	}

	@Override
	public void onPreExecute() {
		AppSettings.secondActivity.showDialog(149);
	}

	@Override
	public void onPostExecute(Void v) {
		Activity activity = AppSettings.secondActivity;
		// The activity may have finished while the task ran; in that case the dialog and the
		// refresh are skipped.
		if(activity==null||activity.isFinishing())
			return;
		AppSettings.secondActivity.removeDialog(149);
		if(mode == 1){
			// divers
			LogbookState.getInstance().equipmentList.refresh(null);
			ScreenNavigator.getInstance().onDataChanged(256);
		}else{
			// buddy
			ScreenNavigator.getInstance().onDataChanged(1024);
		}
		ActionModeManager.getInstance().finishActionMode();
	}
}
