/*
 * Deletes every selected place in the active site list on a background thread while the host
 * activity shows progress dialog 149. Each selected place goes through deletePlace and is then
 * removed from both siteList and siteListAlt. After the loop the active list's sections are
 * rebuilt. onPostExecute closes the dialog and refreshes the side panel and screen, but only if
 * the activity is still running.
 */
package app.dialogs;

import android.os.AsyncTask;

import app.dive.DiveDatabase;
import app.dive.LogbookState;
import app.dive.ScreenNavigator;
import app.dive.settings.AppSettings;

import com.brilalix.divemateusb.Place;

public class PlaceDeleteTask extends AsyncTask<Void,Void,Void>
{

	@Override
	public Void doInBackground(Void... params) 
	{
		// The count is read again on each pass because removals shrink the list while it is being
		// walked.
		for(int i=0; i<LogbookState.getInstance().getActiveSiteList().getPlaceCount(); i++)
		{
			Place place = LogbookState.getInstance().getActiveSiteList().getPlace(i);
			if (place != null)
			{
				if (place.selected)
				{
					deletePlace(place);
					LogbookState.getInstance().siteList.removePlace(place);
					LogbookState.getInstance().siteListAlt.removePlace(place);
					// check the same index again after the removal
					i--;
				}
			}
		}
		// The sections are built again from the remaining places.
		LogbookState.getInstance().getActiveSiteList().rebuildSections();
	    return null;
	}
	
	@Override
	public void onPreExecute()
	{
		AppSettings.secondActivity.showDialog(149);
	}  
	
	public final void deletePlace(Place place) 
	{
		if (place!=null) {
			DiveDatabase.getInstance().savePlace(place);
			// If the deleted place was the current selection, the active list's current place is
			// cleared so it does not keep pointing at it.
			if (place==LogbookState.getInstance().getActiveSiteList().getSelectedPlace())
				LogbookState.getInstance().getActiveSiteList().setCurrent(null);		
		}
	}	
	
	@Override    
	public void onPostExecute(Void unused) 
	{
		// Skips the UI updates when the activity is gone or finishing, leaving the dialog and
		// views untouched.
		if(AppSettings.secondActivity!=null&&!AppSettings.secondActivity.isFinishing())
		{
			AppSettings.secondActivity.removeDialog(149);
			LogbookState.getInstance().siteListAlt.rebuildSections();
			ScreenNavigator.getInstance().getSidePanel().reloadData();
			ScreenNavigator.getInstance().onDataChanged(512);
			ActionModeManager.getInstance().finishActionMode();
		}
    }
}
