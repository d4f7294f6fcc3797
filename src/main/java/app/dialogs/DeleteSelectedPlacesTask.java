/*
 * Merges selected places into the current place behind busy dialog 149. Each selected place other
 * than the current one goes through four steps: its id and the current place's id go to
 * DiveDatabase.getLastDiveId, its loaded dives are repointed to the current place, it is passed to
 * deletePlace, and it is removed from the site list. onPostExecute then rebuilds sections, clears
 * the place and refreshes panels, title and navigator. It also ends the action mode and shows a
 * toast.
 */
package app.dialogs;

import android.os.AsyncTask;

import android.widget.Toast;

import app.dive.settings.AppSettings;
import app.dive.DiveDatabase;
import app.dive.LogbookState;
import app.dive.ScreenNavigator;

import com.brilalix.divemateusb.Place;
import com.brilalix.divemateusb.R;

public class DeleteSelectedPlacesTask extends AsyncTask<Void, Void, Void> {

    public final Place getCurrentPlace() {
        return LogbookState.getInstance().currentPlace;
    }

    @Override
    public void onPreExecute() {
        AppSettings.secondActivity.showDialog(149);
    }

    @Override
    public Void doInBackground(Void... voids) {
        long lowId = 0;

        // Without a current place there is no target for the dives, so nothing is changed. The UI
        // refresh in onPostExecute still runs.
        if (getCurrentPlace() != null)
            lowId = getCurrentPlace().id;
        else
            return null;

        for (int i = 0; i < LogbookState.getInstance().siteList.getPlaceCount(); i++) {
            Place tempPlace = LogbookState.getInstance().siteList.getPlace(i);

            if (tempPlace != null && tempPlace.selected) {

                // The current place is skipped even when it is selected, so it survives as the
                // merge target.
                if (tempPlace != getCurrentPlace()) {
                    DiveDatabase.getInstance().getLastDiveId(tempPlace.id, lowId);
                    // the loaded dives move with their logbook rows
                    for (int d = 0; d < LogbookState.getInstance().galmeDex.getDiveCount(); d++)
                        if (LogbookState.getInstance().galmeDex.getDive(d).placeID == tempPlace.id)
                            LogbookState.getInstance().galmeDex.getDive(d).setPlace(getCurrentPlace());
                    deletePlace(tempPlace);
                    LogbookState.getInstance().siteList.removePlace(tempPlace);
                    // the list shrank, so stay on the same index
                    i--;
                }
            }
        }

        return null;
    }

    /**
     * Passes the place to DiveDatabase.savePlace and clears the site list's current entry if this
     * place is the current one.
     */
    public final void deletePlace(Place tempPlace) {
        if (tempPlace != null) {
            DiveDatabase.getInstance().savePlace(tempPlace);
            if (tempPlace == getCurrentPlace())
                LogbookState.getInstance().siteList.setCurrent(null);
        }
    }

    @Override
    public void onPostExecute(Void voids) {
        // Returns before any refresh when the second activity is gone. In that case dialog 149 is
        // left in place and no toast is shown.
        if (AppSettings.secondActivity == null || AppSettings.secondActivity.isFinishing())
            return;

        LogbookState.getInstance().siteList.rebuildSections();
        LogbookState.getInstance().clearPlace();

        if (ScreenNavigator.getInstance().getSidePanel() != null)
            ScreenNavigator.getInstance().getSidePanel().notifyAdapterChanged();

        if (ScreenNavigator.getInstance().getDataPanel() != null)
            ScreenNavigator.getInstance().getDataPanel().notifyAdapterChanged();
        ScreenNavigator.getInstance().showInfoIfNeeded();

        LogbookState.getInstance().updateTitle();

        // The flag value -2147483642 is pushed only when no place is selected afterwards and the
        // navigator mode is not locked.
        if (LogbookState.getInstance().siteList.getSelectedPlace() == null && !ScreenNavigator.getInstance().isModeLocked())
            ScreenNavigator.getInstance().pushFlags(-2147483642, true);

        ScreenNavigator.getInstance().onDataChanged(512);

        ActionModeManager.getInstance().finishActionMode();
        // The activity is checked again after the refresh before the dialog is removed and the
        // toast is shown on the main activity.
        if ((AppSettings.secondActivity != null) && !AppSettings.secondActivity.isFinishing()) {
            AppSettings.secondActivity.removeDialog(149);
            Toast.makeText(AppSettings.mainActivity, R.string.toast_divesites_replace, Toast.LENGTH_LONG).show();
        }
    }
}
