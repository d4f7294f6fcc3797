/*
 * Runs the place search on a background thread behind busy dialog 149, leaving siteList untouched
 * and writing only siteListAlt. After the search, siteListAlt's sections are rebuilt.
 * onPostExecute refreshes the side panel's adapter while the second activity is alive.
 */
package app.dialogs;

import android.os.AsyncTask;

import app.dive.settings.AppSettings;
import app.dive.LogbookState;
import app.dive.ScreenNavigator;

import com.brilalix.divemateusb.Place;

import java.util.TreeSet;

public class FilterPlacesTask extends AsyncTask<Void, Void, Void> {

    public String query;

    public FilterPlacesTask(String query) {
        this.query = query;
    }

    @Override
    public Void doInBackground(Void... voids) {

        // siteListAlt first takes siteList's full places and is cleared, then receives the
        // matches. The TreeSet keeps them sorted by Place's natural order without duplicates.
        LogbookState.getInstance().siteListAlt.setPlaces(LogbookState.getInstance().siteList.places);
        LogbookState.getInstance().siteListAlt.clearAll();

        TreeSet<Place> result = new TreeSet<>();

        LogbookState.getInstance().siteList.searchPlaces(query, result);

        LogbookState.getInstance().siteListAlt.setPlaces(result);
        LogbookState.getInstance().siteListAlt.rebuildSections();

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

            // getSidePanel is used without a null check, so the side panel must exist here.
            ScreenNavigator.getInstance().getSidePanel().refreshDiveAdapter();

        }
    }
}
