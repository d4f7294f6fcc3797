/*
 * Removes every selected entry from the logbook's equipment list behind busy dialog 149.
 * doInBackground passes each selected item to deleteDive, clears the selected diver's site if it
 * referred to that item, removes the item, and finally regroups the list. onPostExecute runs only
 * while the second activity is alive: it removes the dialog, refreshes the top panel, navigator
 * and title, and ends the action mode.
 */
package app.dialogs;

import android.os.AsyncTask;

import app.dive.settings.AppSettings;
import app.dive.DiveDatabase;
import app.dive.EquipmentItem;
import app.dive.LogbookState;
import app.dive.ScreenNavigator;

/**
 * Task for deleting all selected dives.
 */
public class DeleteSelectedDivesTask extends AsyncTask<Void, Void, Void> {


    @Override
    public Void doInBackground(Void... voids) {

        // count() is read again on every pass, so the bound follows the shrinking list.
        for (int i = 0; i < LogbookState.getInstance().equipmentList.count(); i++) {
            EquipmentItem eq = LogbookState.getInstance().equipmentList.getAt(i);

            if (eq != null && eq.selected) {

                deleteDive(eq);

                // selectedDiver must be non-null here, since its site is read without a check. The
                // comparison is by identity.
                if (eq == LogbookState.getInstance().selectedDiver.site) {
                    LogbookState.getInstance();
                    LogbookState.getInstance().selectedDiver.site = null;
                }

                LogbookState.getInstance().equipmentList.remove(eq);
                // the list shrank, so stay on the same index
                i--;

            }
        }

        // The groups are built again from the remaining entries.
        LogbookState.getInstance().equipmentList.regroup();

        return null;

    }

    @Override
    public void onPreExecute() {
        AppSettings.secondActivity.showDialog(149);
    }

    /**
     * Passes the item's serverId to DiveDatabase.selectDive. If the item is the list's current
     * selection, that selection is cleared so it does not point at a removed entry.
     */
    public final void deleteDive(EquipmentItem eq) {
        if (eq != null) {
            DiveDatabase.getInstance().selectDive(eq.serverId);
            if (eq == LogbookState.getInstance().equipmentList.getSelected())
                LogbookState.getInstance().equipmentList.setCurrent(null);
        }
    }

    @Override
    public void onPostExecute(Void dives) {
        if (AppSettings.secondActivity != null && !AppSettings.secondActivity.isFinishing()) {
            AppSettings.secondActivity.removeDialog(149);

            if (ScreenNavigator.getInstance().getTopPanel() != null)
                ScreenNavigator.getInstance().getTopPanel().notifyAdapterChanged();

            ScreenNavigator.getInstance().refreshState();

            LogbookState.getInstance().updateTitle();

            // Only when nothing is selected afterwards and the navigator mode is not locked does
            // the flag value -2147483638 get pushed.
            if (LogbookState.getInstance().equipmentList.getSelected() == null && !ScreenNavigator.getInstance().isModeLocked())
                ScreenNavigator.getInstance().pushFlags(-2147483638, true);

            ActionModeManager.getInstance().finishActionMode();
        }
    }
}
