package app.dive.editor;

import app.dive.LogbookState;
import app.dive.profile.DiveProfileAdapter;
import app.dialogs.ChangeCallback;
import app.dialogs.InfoPagerController;

/**
 * Handles dive record page management for the detail view pager.
 */
public class GalmeDexPager extends DivePagerBase {

    public GalmeDexPager(InfoPagerController host) {
        this.host = host;
        // The array's runtime type is DiveProfileAdapter[], matching the casts in this class.
        views = new DiveProfileAdapter[3];
        currentIndex = 0;
    }

    @Override
    public void refreshViews(boolean restartPos) {
        // Refresh host
        for (int i = 0; i <= 2; i++) {
            // Fragments are made visible and told they are not user-visible before the adapters
            // refresh.
            if (host.fragments[i] != null) {
                host.fragments[i].setContentVisible(true);
                host.fragments[i].onUserVisibleChanged(false);
            }
        }
        super.refreshViews(restartPos);
    }

    /** Populates all 3 view pages based on current position */
    @Override
    public void refreshPages(int position) {
        for (int i = 0; i < 3; i++) {
            DiveProfileAdapter view = (DiveProfileAdapter) views[i];
            // Unlike bindPage, positions pass through absolutePosition; with offset 2 and position
            // 4 the pages show dives 6, 7 and 8.
            view.setDive(LogbookState.getInstance().getActiveGalmeDex().getDive(absolutePosition(position + i)));
        }
    }

    @Override
    public int getOffset() {
        return LogbookState.getInstance().getActiveGalmeDex().getIndex();
    }

    @Override
    public int getTotalCount() {
        return LogbookState.getInstance().getActiveGalmeDex().getDiveCount();
    }

    @Override
    public void onPageSelected() {
        // Only the current page's profile scale is reset.
        if (views[currentIndex] != null)
            ((DiveProfileAdapter) views[currentIndex]).resetProfileScale();
    }

    /** Passes the highlight state and page views to the host fragments */
    @Override
    public void setHighlight(boolean highlight)
    {
        for (int i = 0; i <= 2; i++) {
            if (host.fragments[i] != null) host.fragments[i].bindPage((DiveProfileAdapter) views[i], highlight);
        }
    }

    /**
     * Called when the ViewPager page changes. Selects the dive at the new
     * position in the active dive list and refreshes dependent views.
     * On wide screens the dive site pager is restored and the map shows the dive.
     */
    @Override
    public void changePage(final int deltaDirection) {

        /*
         * Update dive on page change
         */
        if (deltaDirection == 0) {
            // Direction 0 selects the dive on the middle page. Otherwise deltaDirection is a list
            // position, which is offset-adjusted and selected only when in range.
            LogbookState.getInstance().getActiveGalmeDex().addDive(((DiveProfileAdapter) views[1]).getDive());
        } else if (isPositionValid(deltaDirection)) {
            LogbookState.getInstance().getActiveGalmeDex().addDive(LogbookState.getInstance().getActiveGalmeDex().getDive(absolutePosition(deltaDirection)));
        }

        LogbookState.getInstance().getActiveGalmeDex().updateIndex();

        // Wide layouts restore the dive site pager and move the map to the selected dive, and the
        // title is updated in both layouts.
        if (!host.callback.isNarrow) {
            if (host.callback.getGalmeDexFragment() != null) {
                host.callback.getGalmeDexFragment().getDiveAdapter();
                host.callback.getGalmeDexFragment().scrollToCurrentDive();
            }

            host.callback.showMapForDive(LogbookState.getInstance().getActiveGalmeDex().getSelectedDive());

            LogbookState.getInstance().updateTitle();
        } else {
            LogbookState.getInstance().updateTitle();
        }
    }

    @Override
    public void bindPage(int index, int position, boolean isHighlighted, int pageId)
    {
        // The position is used as a direct list index, with no offset applied.
        if (views[index] != null) ((DiveProfileAdapter) views[index]).setDive(LogbookState.getInstance().getActiveGalmeDex().getDive(position));
    }

    /** Creates adapter view objects for pager pages */
    @Override
    public void createViews() {
        for (int i = 0; i <= 2; i++) {
            if (views[i] == null)
                views[i] = new DiveProfileAdapter(host.activity);
        }
    }

    /**
     * Dives are not edited here, so there is never anything to save.
     */
    @Override
    public boolean hasUnsavedChanges() {
        return false;
    }

    // Editing operations are no-ops for dives
    @Override
    public boolean saveCurrent(boolean animate) { return false; }
    @Override
    public void restoreState() {}
    @Override
    public void openDetails() {}
    @Override
    public void setSelectedState(boolean select) {}
    @Override
    public boolean removeIfNew(boolean removeIfNew) { return false; }
    @Override
    public boolean applyFilter(ChangeCallback callback) { return false; }
    @Override
    public void clearPlace() {}
    @Override
    public void onResume() {}
    @Override
    public void onPause() {}
    @Override
    public boolean showInfo() {
        // This returns true although no export or sharing happens for dives.
        return true;
    }
}
