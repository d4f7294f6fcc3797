/*
 * Pages through and edits the records of LogbookState's buddyList, three DiverInfoCards views at a
 * time, with no multi-edit copying. setSelectedState(true) copies the list's current record into
 * pendingSnapshot. hasUnsavedChanges compares against that copy, restoreState copies it back, and
 * saveCurrent saves the record and its entries and then refreshes it. changePage moves the list's
 * current record and updates the main screen.
 */
package app.dive.editor;

import app.dive.DiveDatabase;
import app.dive.DiveRecord2;
import app.dive.LogbookState;
import app.dive.ScreenNavigator;
import app.dive.Entry;
import app.export.DiveExporter;
import app.dialogs.ChangeCallback;
import app.dialogs.AlveZoHelper;
import app.dialogs.InfoPagerController;
import app.dialogs.MainScreenController;
import app.dive.profile.DiverInfoCards;

import com.brilalix.divemateusb.DiveCommonActivity;

public class LocalDiveEditor extends DivePagerBase {

    /**
     * Null outside editing; saveCurrent and restoreState use it without a check, so editing must
     * start through setSelectedState(true).
     */
    public DiveRecord2 pendingSnapshot = null;

    public LocalDiveEditor(InfoPagerController callback) {
        this.host = callback;
        views = new DiverInfoCards[3];
        currentIndex = 0;
    }

    @Override
    public void createViews() {
        for (int i = 0; i <= 2; i++) {
            if (views[i] == null) {
                views[i] = new DiverInfoCards(host.activity);
            }
        }
    }

    @Override
    public void refreshPages(int side) {
        // Positions are computed directly as offset + side + i; for example, offset 5 and side -1
        // load records 4, 5 and 6.
        for (int i = 0; i < 3; i++) {
            DiverInfoCards divCard = (DiverInfoCards) views[i];
            divCard.setDiver(LogbookState.getInstance().buddyList.getBuddy(getOffset() + side + i));
        }
    }

    @Override
    public void clearPlace() {
        pendingSnapshot = null;
    }

    @Override
    public int getOffset() {
        return LogbookState.getInstance().buddyList.getIndex();
    }

    @Override
    public boolean hasUnsavedChanges() {
        // Only an editable current view can report changes; the snapshot is compared with the
        // list's current record through equalsRecord.
        if (views[currentIndex] != null && ((DiverInfoCards) views[currentIndex]).isEditable()) {
            return pendingSnapshot != null &&
                    !pendingSnapshot.equalsRecord(LogbookState.getInstance().buddyList.getCurrent());
        }
        return false;
    }

    @Override
    public void setSelectedState(boolean selected) {
        // Takes a snapshot only on the first select, and deselecting turns off only the first
        // editable view found.
        if (selected && views[currentIndex] != null && !((DiverInfoCards) views[currentIndex]).isEditable()) {
            ((DiverInfoCards) views[currentIndex]).setEditable(selected);
            pendingSnapshot = new DiveRecord2();
            pendingSnapshot.copyFrom(LogbookState.getInstance().buddyList.getCurrent());
        } else if (!selected) {
            for (int i = 0; i < 3; i++) {
                if (views[i] != null && views[i].isEditable()) {
                    ((DiverInfoCards) views[i]).setEditable(selected);
                    break;
                }
            }
        }
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
        // Notifies buddy listeners, refreshes the pages, and refreshes the buddy fragment if it
        // exists.
        LogbookState.getInstance().notifyBuddiesChanged();
        refreshViews(false);
        if (ScreenNavigator.getInstance().getScreen().getBuddyFragment() != null)
            ScreenNavigator.getInstance().getScreen().getBuddyFragment().refreshAll();
    }

    @Override
    public void restoreState() {
        if (views[currentIndex] != null) {
            DiverInfoCards divCard = (DiverInfoCards) views[currentIndex];
            divCard.getDiverData().copyFrom(pendingSnapshot);
        }
    }

    @Override
    public void refreshViews(boolean firstTime) {
        for (int i = 0; i <= 2; i++) {
            DiveInfoFragment fragment = host.fragments[i];
        }
        super.refreshViews(firstTime);
    }

    @Override
    public boolean showInfo() {
        // Exports the current record as a PNG and shares it with its profile, without checking the
        // action-mode selection.
        DiveRecord2 currentDiver = LogbookState.getInstance().buddyList.getCurrent();
        String filename = DiveExporter.getInstance().saveDiverPng(currentDiver);
        if (filename != null)
            AlveZoHelper.shareDive(filename, currentDiver.profile);
        return true;
    }

    @Override
    public void setHighlight(boolean highlight) {
        for (int i = 0; i <= 2; i++) {
            if (host.fragments[i] != null) {
                host.fragments[i].bindPage((DiverInfoCards) views[i], highlight);
            }
        }
    }

    @Override
    public void changePage(int delta) {

        // With delta 0 the record in the middle card becomes current; otherwise the record at
        // offset + delta becomes current, but only if that position is valid.
        if (delta == 0) {
            LogbookState.getInstance().buddyList.setCurrent(((DiverInfoCards) views[1]).getDiverData());
        } else {

            if (isPositionValid(delta))
                LogbookState.getInstance().buddyList.setCurrent(LogbookState.getInstance().buddyList.getBuddy(getOffset() + delta));
        }

        LogbookState.getInstance().buddyList.updateIndex();

        MainScreenController activity = host.callback;
        // Wide layouts pause and resume the buddy fragment and show the map for the current
        // record's profile. Narrow portrait layouts reload the header image and title.
        if (!activity.isNarrow) {
            if (activity.getBuddyFragment() != null) {
                activity.getBuddyFragment().onPause();
                activity.getBuddyFragment().onResume();
            }
            if (LogbookState.getInstance().buddyList.getCurrent() != null) {
                activity.showMap(null, LogbookState.getInstance().buddyList.getCurrent().profile);
            }
        } else if (!activity.isLandscape) {
            activity.loadHeaderImageForMode(1024);
            LogbookState.getInstance().updateTitle();
        }
    }

    public final void commitPictures(DiveRecord2 diver) {
        // Each entry in diver.tanks is stored with the diver's timestamp and cacheSize set to its
        // 1-based position. The records of extraTanks are then deleted by lastModified, and that
        // list is emptied.
        int n = 0;
        while (diver.tanks != null && n < diver.tanks.size()) {
            Entry p = diver.tanks.get(n++);
            p.cacheSize = n;
            DiveDatabase.getInstance().addDiveSummary(0, 0, 0, diver.timestamp, 0, p, p.path);
        }
        if (diver.extraTanks != null) {
            for (n = 0; n < diver.extraTanks.size(); n++) {
                Entry p = diver.extraTanks.get(n);
                DiveDatabase.getInstance().deleteDiverById(p.lastModified);
            }
            diver.extraTanks.clear();
        }
    }

    @Override
    public boolean saveCurrent(boolean back) {

        if (views[currentIndex] != null) {
            DiveRecord2 diver = ((DiverInfoCards)views[currentIndex]).getDiverData();
            DiveDatabase.getInstance().saveDiver(diver);
            commitPictures(diver);
            pendingSnapshot.copyFrom(diver); // update snapshot to current values
        }
        return false;
    }

    @Override
    public void openDetails() {
        ((DiveCommonActivity) host.activity).resetTripSelection();
        ScreenNavigator.getInstance().getInfoPanel().refreshAll();
    }

    @Override
    public boolean applyFilter(ChangeCallback originator) {

        if (views[currentIndex] != null) {

            return (((DiverInfoCards)views[currentIndex]).acceptSuggestion(originator));
        }
        return false;
    }

    @Override
    public int getTotalCount() {
        return LogbookState.getInstance().buddyList.count();
    }

    @Override
    public boolean removeIfNew(boolean back) {
        boolean removed = false;
        if (views[currentIndex] != null) {
            DiveRecord2 diver = ((DiverInfoCards)views[currentIndex]).getDiverData();
            // takeModified serves as the test here. With back set, the record is removed and the
            // record now at its index, or the one before it, becomes current; for example,
            // removing index 2 of 3 selects index 1.
            removed = diver.takeModified();
            if (removed && back) {

                int n = LogbookState.getInstance().buddyList.indexOfBuddy(diver);
                LogbookState.getInstance().buddyList.removeBuddy(diver);
                if (n >= LogbookState.getInstance().buddyList.count())
                    n--;
                if (n >= 0)
                    LogbookState.getInstance().buddyList.setCurrent(LogbookState.getInstance().buddyList.getBuddy(n));
            }
        }
        return removed;
    }

    @Override
    public void bindPage(int viewIndex, int absolutePosition, boolean hasGap, int screenIndex) {
        // A negative position binds null, and hasGap is not used.
        DiveRecord2 diver = absolutePosition < 0 ? null : LogbookState.getInstance().buddyList.getBuddy(absolutePosition);
        ((DiverInfoCards) views[viewIndex]).setDiverAndRefresh(diver, screenIndex);
    }
}
