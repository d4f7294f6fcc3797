/*
 * Runs a short background job behind busy dialog 149. onPreExecute shows the dialog on the second
 * activity and doInBackground closes the DiveDatabase singleton. onPostExecute acts only while the
 * second activity is still alive: it refreshes the side panel, removes the dialog and shows an
 * info dialog on the main activity.
 */
package app.dialogs;

import android.os.AsyncTask;

import app.dive.settings.AppSettings;
import app.dive.DiveDatabase;
import app.dive.ScreenNavigator;

import com.brilalix.divemateusb.DiveCommonActivity;
import com.brilalix.divemateusb.R;

public class ApplySelectionTask extends AsyncTask<Void, Void, Void> {

    @Override
    public void onPreExecute() {
        AppSettings.secondActivity.showDialog(149);
    }

    @Override
    public Void doInBackground(Void... voids) {
        DiveDatabase.getInstance().close();

        return null;
    }

    @Override
    public void onPostExecute(Void aVoid) {
        if (AppSettings.secondActivity != null && !AppSettings.secondActivity.isFinishing()) {
            if (ScreenNavigator.getInstance().getSidePanel() != null)
                ScreenNavigator.getInstance().getSidePanel().notifyAdapterChanged();

            AppSettings.secondActivity.removeDialog(149);

            // If the fragment manager refuses the show, for example after the activity saved its
            // state, the exception is caught and no info dialog appears.
            try {
                InfoDialogFragment.newInstance(2131231017, R.string.dlg_divesites_selected, R.string.dlg_all_divesites_selected)
                        .show(((DiveCommonActivity) AppSettings.mainActivity).getSupportFragmentManager(), "GeneralDlgFragment");
            } catch (IllegalStateException e) {

            }

        }
    }

}
