package app.dive.editor;

import app.dive.DiveDatabase;
import app.dive.DiveRecord;
import app.dive.LogbookState;
import app.dive.PlaceList;
import app.dive.ScreenNavigator;
import app.dive.SuggestionCache;
import app.dive.Entry;
import app.dive.profile.DiveSiteCards;
import app.dialogs.ActionModeManager;
import app.dialogs.ChangeCallback;
import app.dialogs.AlveZoHelper;
import app.dialogs.InfoPagerController;
import app.export.DiveExporter;

import com.brilalix.divemateusb.DiveCommonActivity;
import com.brilalix.divemateusb.Place;

/**
 * Handles dive site page management for the detail view pager.
 */
public class PlacePager extends DivePagerBase {

    // --- PlaceRecord-specific fields ---

    /** Cached place data before modification, used to compute diffs for propagation */
    public Place lastPlace = null;

    /** Active place list (selected item or filtered subset) */
    public PlaceList placeList = null;

    // --- Constructor ---

    public PlacePager(InfoPagerController host) {
        this.host = host;
        // The array's runtime type is DiveSiteCards[], so the casts in this class hold; storing
        // another adapter type would throw ArrayStoreException.
        views = new DiveSiteCards[3];
        currentIndex = 0;
    }

    // --- Public methods ---

    /** Updates the place list source (called when data list changes) */
    public void setPlaceList(PlaceList list) {
        placeList = list;
        // This calls the base refresh directly and bypasses this class's override.
        super.refreshViews(false);
    }

    @Override
    public void onPause() {
        // Place references are cleared in the shared state and in both fragments; either fragment
        // may be absent, hence the null checks.
        LogbookState.getInstance().clearPlace();
        // Refresh all pages
        refreshViews(false);

        if (ScreenNavigator.getInstance().getScreen().getSiteListFragment() != null) {
            ScreenNavigator.getInstance().getScreen().getSiteListFragment().refreshAll();
        }
        if (ScreenNavigator.getInstance().getScreen().getGalmeDexFragment() != null) {
            ScreenNavigator.getInstance().getScreen().getGalmeDexFragment().refreshAll();
        }
    }

    @Override
    public void restoreState() {
        if (views[currentIndex] != null)
            ((DiveSiteCards) views[currentIndex]).getPlace().set(lastPlace);
    }

    @Override
    public void setSelectedState(boolean selected) {
        // A snapshot is taken only when the page is not already editable, so a repeated call keeps
        // the pre-edit state.
        if (selected && views[currentIndex] != null && !views[currentIndex].isEditable()) {
            ((DiveSiteCards) views[currentIndex]).setEditable(selected);
            // Snapshot the current place to compute diffs on save
            lastPlace = new Place();
            // A new Place object is filled from the selected place, giving propagateEdits and
            // hasUnsavedChanges a pre-edit baseline.
            lastPlace.set(placeList.getSelectedPlace());
        } else if (!selected) {
            // Leaving edit mode switches off the first editable page found and stops there.
            for (int i = 0; i < 3; i++) {
                if (views[i] != null && views[i].isEditable()) {
                    ((DiveSiteCards) views[i]).setEditable(selected);
                    return;
                }
            }
        }
    }

    /** Clears cached place reference */
    @Override
    public void clearPlace() {
        lastPlace = null;
    }

    @Override
    public int getOffset() {
        return placeList.getIndex();
    }

    @Override
    public int getTotalCount() {
        return placeList.getPlaceCount();
    }

    /** Returns the active place list */
    public PlaceList getPlaceList() {
        return placeList;
    }

    /** Refreshes all view pages on the UI thread */
    @Override
    public void refreshViews(final boolean restartPos) {
        for (int i = 0; i <= 2; i++) {
            if (host.fragments[i] == null) {
            }
        }
        super.refreshViews(restartPos);
    }

    /** Populates all 3 view pages based on current position */
    @Override
    public void refreshPages(int position) {
        for (int i = 0; i < 3; i++) {
            DiveSiteCards view = (DiveSiteCards) views[i];
            // Page i shows the place at offset + position + i; with offset 2 and position 5 the
            // pages hold places 7, 8 and 9.
            Place place = placeList.getPlace(getOffset() + position + i);
            view.setPlace(place);
        }
    }

    @Override
    public void onResume() {
    }

    /** Passes the highlight state and page views to the host fragments */
    @Override
    public void setHighlight(boolean highlight)
    {
        for (int i = 0; i <= 2; i++) {
            if (host.fragments[i] != null) host.fragments[i].bindPage((DiveSiteCards) views[i], highlight);
        }
    }

    @Override
    public boolean hasUnsavedChanges() {
        // Unsaved changes require an open edit and a snapshot, and then the selected place is
        // compared against that snapshot.
        return views[currentIndex] != null
                && views[currentIndex].isEditable()
                && lastPlace != null
                && !lastPlace.isEqual(placeList.getSelectedPlace());
    }

    /** Called on page change — navigates to the new position and updates UI */
    @Override
    public void changePage(final int deltaDirection) {
        /*
         * Update site on page change
         */
        if (deltaDirection == 0) {
            // Direction 0 selects the place already bound to the middle page. Otherwise
            // deltaDirection is taken as a list position and selected only if it is in range.
            placeList.setCurrent(((DiveSiteCards) views[1]).getPlace());
        } else if (isPositionValid(deltaDirection)) {
            placeList.setCurrent(placeList.getPlace(getOffset() + deltaDirection));
        }

        // The list index is updated in every case, even when an out-of-range position selected
        // nothing.
        placeList.updateIndex();

        // Wide layouts refresh the info panel and move the map to the selected place. Narrow
        // portrait layouts reload the header image and title instead, and narrow landscape layouts
        // do neither.
        if (!host.callback.isNarrow) {
            if (host.callback.getSiteListFragment() != null) {
                host.callback.getSiteListFragment().scrollToOpenGroup();
                host.callback.getSiteListFragment().onPause();
            }
            if (placeList.getSelectedPlace() != null) {
                host.callback.showMap(placeList.getSelectedPlace().preferredMap, placeList.getSelectedPlace().tp);
            }
        } else {
            if (!host.callback.isLandscape) {
                host.callback.loadHeaderImageForMode(512);
                LogbookState.getInstance().updateTitle();
            }
        }
    }

    /**
     * A negative position binds a null place to the page.
     */
    @Override
    public void bindPage(int index, final int position, boolean isHighlighted, int pageId)
    {
        ((DiveSiteCards) views[index]).setPlaceAndRefresh(position < 0 ? null : placeList.getPlace(position), pageId);
    }

    /** Creates adapter view objects for pager pages */
    @Override
    public void createViews() {
        for (int i = 0; i <= 2; i++) {
            if (views[i] == null)
                views[i] = new DiveSiteCards(host.activity);
        }
    }

    /**
     * Multi-select propagation — copies changed fields to all other selected places.
     * Only fields changed from the last saved state are propagated.
     * (Applies only to places, not dives)
     */
    public final boolean propagateEdits(Place place) {
        boolean edited = false;
        boolean editRecord;

        // Propagation happens only in multi-edit mode; otherwise nothing is written and false is
        // returned.
        if (!ActionModeManager.getInstance().multiEdit)
            return edited;

        for (int i = 0; i < placeList.getPlaceCount(); i++) {

            editRecord = false;
            Place otherPlace = placeList.getPlace(i);

            // The edited place itself, empty slots and unselected places are skipped.
            if (otherPlace == null || otherPlace == place || otherPlace.selected == false)
                continue;

            // Each field is copied only if it differs from the snapshot in lastPlace, so this must
            // run before that snapshot is updated to the saved state.
            if (place.rating != lastPlace.rating) {
                otherPlace.rating = place.rating;
                editRecord = true;
            }
            if  (place.type != lastPlace.type) {
                otherPlace.type = place.type;
                editRecord = true;
            }
            if  (place.water != lastPlace.water) {
                otherPlace.water = place.water;
                editRecord = true;
            }
            if  (!DiveRecord.areStringsEqual(place.difficulty, lastPlace.difficulty)) {
                otherPlace.difficulty = place.difficulty;
                editRecord = true;
            }
            if  (!DiveRecord.areStringsEqual(place.region, lastPlace.region)) {
                otherPlace.region = place.region;
                editRecord = true;
            }
            if  (!DiveRecord.areStringsEqual(place.waterName, lastPlace.waterName)) {
                otherPlace.waterName = place.waterName;
                editRecord = true;
            }
            if  (!DiveRecord.areStringsEqual(place.country, lastPlace.country)) {
                otherPlace.country = place.country;
                editRecord = true;
            }
            if  (!DiveRecord.areStringsEqual(place.preferredMap, lastPlace.preferredMap)) {
                otherPlace.preferredMap = place.preferredMap;
                editRecord = true;
            }
            // Only places that actually received a changed field are written back to the database.
            if (editRecord) {
                DiveDatabase.getInstance().savePlaceId(otherPlace);
                edited = true;
            }
        }
        return edited;
    }

    /** Saves/updates all images attached to places and deletes the ones marked for deletion */
    public final void savePictures(Place place) {
        int size;
        int size2;
        if (place.pictures != null)
            size = place.pictures.size();
        else
            size = 0;

        // Every picture is saved again on each call, with its list order recorded.
        for (int i = 0; i < size; i++) {
            Entry picture = place.pictures.get(i);
            // 1-based order of the picture
            picture.cacheSize = i + 1;
            DiveDatabase.getInstance().addDiveSummary(0, 0, place.id, 0, 0, picture, picture.path);
        }
        if (place.picturesToDelete != null)
            size2 = place.picturesToDelete.size();
        else
        size2 = 0;

        for (int i = 0; i < size2; i++) {
            Entry picture = place.picturesToDelete.get(i);
            DiveDatabase.getInstance().deleteDiverById(picture.lastModified);
        }
        // Clearing the deletion list after the deletes keeps a later save from repeating them.
        if (place.picturesToDelete != null)
            place.picturesToDelete.clear();
    }

    /** Saves unsaved changes for the current page */
    @Override
    public boolean saveCurrent(boolean animate) {
        boolean updateDiveSummary = false;

        if (views[currentIndex] != null) {
            // Save current page
            Place place = ((DiveSiteCards) views[currentIndex]).getPlace();

            // This is computed before lastPlace.set below, because afterwards the two ratings
            // always match.
            updateDiveSummary = (place.rating != lastPlace.rating);

            // This runs before the snapshot is updated because it compares the edited place
            // against the old snapshot.
            boolean propagated = propagateEdits(place);

            // Save place; a new one joins the dive editor's site suggestions
            if (DiveDatabase.getInstance().savePlaceId(place) != 0)
                SuggestionCache.getInstance().setSelectedSite(place, true);

            savePictures(place);

            // The saved state becomes the baseline for the next change comparison.
            lastPlace.set(place);

            // When the busy flag is set, the saved place is attached to the selected dive, and the
            // flag is then always cleared.
            // The dive is stored with it, as the lists reload from the logbook when the editor closes.
            if (ScreenNavigator.getInstance().busy) {
                LogbookState.getInstance().getActiveGalmeDex().getSelectedDive().setPlace(place);
                DiveDatabase.getInstance().saveDive(LogbookState.getInstance().getActiveGalmeDex().getSelectedDive());
            }

            ScreenNavigator.getInstance().busy = false;

            // Other places were changed as well, so the data display is refreshed.
            if (propagated)
                ScreenNavigator.getInstance().showDataIfNeeded();
        }

        return updateDiveSummary;
    }

    @Override
    public void openDetails() {
        ((DiveCommonActivity) host.activity).resetSiteSelection();
        ScreenNavigator.getInstance().getSidePanel().scrollToOpenGroup();
    }

    /** Exports the current place and shares the result */
    @Override
    public boolean showInfo() {
        Place place = ((DiveSiteCards) views[currentIndex]).getPlace();
        String path = DiveExporter.getInstance().saveSitePng(place);
        if (path != null) {
            AlveZoHelper.shareDive(path, place.tp);
        }
        // This returns true whether or not the export produced a file.
        return true;
    }

    /** Returns whether the current place is new; if so and removeIfNew is set, removes it from the site list */
    @Override
    public boolean removeIfNew(boolean removeIfNew) {
        boolean removed = false;
        if (views[currentIndex] != null) {
            Place place = ((DiveSiteCards) views[currentIndex]).getPlace();
            removed = place.getNew();
            if (removed && removeIfNew) {
                // The index is read before removal so the same slot can be reselected. With 5
                // places, removing the last one (index 4) selects index 3, and removing the only
                // place selects nothing.
                int item = LogbookState.getInstance().siteList.indexOfPlace(place);
                LogbookState.getInstance().siteList.removePlace(place);
                // If it was the last, select the previous one
                if (item >= LogbookState.getInstance().siteList.getPlaceCount())
                    item--;
                if (item >= 0)
                    LogbookState.getInstance().siteList.setCurrent(LogbookState.getInstance().siteList.getPlace(item));
            }
        }
        return removed;
    }

    @Override
    public boolean applyFilter(ChangeCallback callback) {
        if (views[currentIndex] != null)
            return ((DiveSiteCards) views[currentIndex]).acceptSuggestion(callback);
        else
            return false;
    }
}
