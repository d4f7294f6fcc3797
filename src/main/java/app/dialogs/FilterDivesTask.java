/*
 * Runs the dive search on a background thread behind busy dialog 149, leaving galmeDex untouched
 * and writing only galmeDexAlt. After the search, galmeDexAlt's groups are rebuilt. onPostExecute
 * refreshes the data panel summary while the second activity is alive.
 */
package app.dialogs;

import android.os.AsyncTask;

import app.dive.settings.AppSettings;
import app.dive.LogbookState;
import app.dive.ScreenNavigator;

import com.brilalix.divemateusb.Dive;

import java.util.TreeSet;

/**
 * Fills galmeDexAlt with the dives from galmeDex that match query.
 */
public class FilterDivesTask extends AsyncTask<Void, Void, Void> {

    public String query;

    public FilterDivesTask(String query) {
        this.query = query;
    }

    @Override
    public Void doInBackground(Void... voids) {

        // galmeDexAlt first takes galmeDex's full set and is cleared, then receives the matches.
        // The TreeSet keeps them sorted by Dive's natural order and drops duplicates.
        LogbookState.getInstance().galmeDexAlt.setDives(LogbookState.getInstance().galmeDex.m_Dives);
        LogbookState.getInstance().galmeDexAlt.clearAll();

        TreeSet<Dive> result = new TreeSet<>();

        LogbookState.getInstance().galmeDex.findDivesMatching(query, result);

        LogbookState.getInstance().galmeDexAlt.setDives(result);
        LogbookState.getInstance().galmeDexAlt.rebuildGroups();

        return null;
    }

    @Override
    public void onPreExecute() {
        AppSettings.secondActivity.showDialog(149);
    }

    @Override
    public void onPostExecute(Void aVoid) {
        if (AppSettings.secondActivity != null && !AppSettings.secondActivity.isFinishing()) {
            AppSettings.secondActivity.removeDialog(149);

            // getDataPanel is used without a null check, so the data panel must exist when the
            // task finishes.
            ScreenNavigator.getInstance().getDataPanel().refreshSummary();
        }
    }
}
