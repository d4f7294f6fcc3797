package app.dive.editor;

import app.dive.Entry;
import app.dive.profile.DiveInfoAdapter;
import app.dialogs.ChangeCallback;
import app.dialogs.InfoPagerController;

/**
 * Abstract base class for dive page management in the detail view.
 * Owns the views array and index, delegates data to per-type implementations
 * (GalmeDexPager, PlacePager).
 */
public abstract class DivePagerBase {

    // --- Common fields ---

    /** Host fragment reference */
    public InfoPagerController host;

    /** Page views (3 pages: prev, current, next) */
    public DiveInfoAdapter[] views;

    /** Current page index (0-2) */
    public int currentIndex;

    /** Page offset */
    public int pageOffset;

    // --- Data access (implemented by GalmeDexPager / PlacePager) ---

    /** Creates adapter view objects for pager pages */
    public abstract void createViews();

    /** Binds dive/place data to a specific page at a given view index */
    public abstract void bindPage(int index, int position, boolean isHighlighted, int pageId);

    /** Populates all 3 view pages based on current position */
    public abstract void refreshPages(int position);

    /** Returns the total item count for the active data source */
    public abstract int getTotalCount();

    /** Returns the sliding window offset for the data source */
    public abstract int getOffset();

    /** Returns whether there are unsaved user changes on the current page */
    public abstract boolean hasUnsavedChanges();

    /** Resets the profile scale for dives. No-op for places. */
    public void onPageSelected() {}

    /** Passes the highlight state and page views to the host fragments */
    public abstract void setHighlight(boolean highlight);

    /** Called on page change — navigates to the new position and updates UI */
    public abstract void changePage(int deltaDirection);

    /** Saves unsaved changes for the current page.
     * @return true if the rating of the saved place changed */
    public abstract boolean saveCurrent(boolean animate);

    /** Restores the last saved snapshot of the current page (revert) */
    public abstract void restoreState();

    /** Opens the detail view for the current page */
    public abstract void openDetails();

    /** Switches the edit mode of the current page on or off */
    public abstract void setSelectedState(boolean select);

    /** Exports and shares the current place; dives do nothing */
    public abstract boolean showInfo();

    // --- Shared navigation methods ---

    public abstract void onResume();

    public abstract void onPause();

    /** Clears cached place reference */
    public abstract void clearPlace();

    // --- Shared utility methods ---

    /** Returns true if the given position is within the expanded list range */
    public boolean isPositionValid(int position) {
        // Valid means the offset-adjusted index lies in [0, getTotalCount()); with offset 3 and 10
        // items, positions -3 through 6 pass.
        return (absolutePosition(position) >= 0) && (absolutePosition(position) < getTotalCount());
    }

    /** Converts an expanded list position to the actual data index */
    public int absolutePosition(int position) {
        // A negative offset is treated as 0, so the position is then used unchanged; offset 5 maps
        // position 2 to index 7.
        int offset = getOffset();
        if (offset < 0) offset = 0;
        return position + offset;
    }

    /** Refreshes all view pages on the UI thread; restartPos=true refreshes the rows instead of notifying a data set change */
    public void refreshViews(final boolean restartPos) {
        // The adapter notifications are posted to the UI thread, so this may be called from any
        // thread, and the refresh happens after this method returns.
        host.activity.runOnUiThread(new Runnable() {
            public void run() {
                for (int i = 0; i <= 2; i++) {
                    // Each page is guarded separately so an exception on one page does not stop
                    // the other pages from refreshing.
                    try {
                        if (views[i] != null) {
                            if (restartPos)
                                views[i].refreshRows();
                            else
                                views[i].notifyDataSetChanged();
                        }
                    } catch (Exception e) {
                        // do nothing
                    }
                }
            }
        });
    }

    /** Updates the list item at the given index without a full refresh */
    public void refreshItem(int position) {
        // This runs on the calling thread, unlike refreshViews, and all three pages receive the
        // same position.
        for (int i = 0; i <= 2; i++) {
            if (views[i] != null) {
                try {
                    views[i].notifyItemChanged(position);
                } catch (Exception e) {
                    // do nothing
                }
            }
        }
    }

    /** Returns the pending update count of the current page, 0 if there is no page */
    public int currentPageCount() {
        // This and the two accessors below read only the page at currentIndex, which must stay
        // within 0..2 like the views array.
        return (views[currentIndex] != null) ? views[currentIndex].getPendingUpdate() : 0;
    }

    /** Returns the row position reported by the current page, -1 if there is no page */
    public int currentPosition() {
        return (views[currentIndex] != null) ? views[currentIndex].lastPictureRow() : -1;
    }

    /** Returns the index of the specified picture thumbnail */
    public int indexOf(Entry pic) {
        return (views[currentIndex] != null) ? views[currentIndex].indexOfPictureRow(pic) : -1;
    }

    /** Removes the dive/place if it is new */
    public abstract boolean removeIfNew(boolean removeIfNew);

    /** Passes the callback to the current page */
    public abstract boolean applyFilter(ChangeCallback callback);
}
