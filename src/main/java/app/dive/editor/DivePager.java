/*
 * Runs the three-page pager for divers on top of DivePagerBase. Each slot holds a DiverInfoAdapter
 * bound to a diver from LogbookState's diverList, and setHighlight passes those adapters to the
 * host's three DiveInfoFragments. setSelectedState starts editing and snapshots the selected diver
 * into pendingState. hasUnsavedChanges compares against that snapshot, restoreState copies it
 * back, and saveCurrent writes the edited diver to DiveDatabase and renews the snapshot.
 * changePage moves the list's current diver and updates the side panels or the header depending on
 * screen shape.
 */
package app.dive.editor;

import app.dialogs.AlveZoHelper;
import app.dialogs.InfoPagerController;
import app.dialogs.MainScreenController;
import app.dive.DiveDatabase;
import app.dive.DiveRecord2;
import app.dialogs.ChangeCallback;
import app.dive.LogbookState;
import app.dive.ScreenNavigator;
import app.dive.Entry;
import app.dive.profile.DiverInfoAdapter;
import app.export.DiveExporter;

import com.brilalix.divemateusb.DiveCommonActivity;

public class DivePager extends DivePagerBase {
    /**
     * Snapshot taken when editing starts and cleared by clearPlace; restoreState and saveCurrent
     * copy to and from it, so both expect an edit session to have begun.
     */
    public DiveRecord2 pendingState = null;

    public DivePager(InfoPagerController h)
    {
        host = h;
        views = new DiverInfoAdapter[3];
        currentIndex = 0;
    }

    /**
     * A negative page binds no diver (null) to the slot; otherwise the diver at that list position
     * is bound.
     */
    @Override
    public void bindPage(int pos, int page, boolean forceRefresh, int flags)
    {
        ((DiverInfoAdapter)views[pos]).setDiverAndRefresh(page < 0 ? null : LogbookState.getInstance().diverList.getAt(page), flags);
    }

    @Override
    public void setSelectedState(boolean b) {
        // Turning editing on acts only on the current slot and only when it is not yet editable,
        // so a repeat call keeps the first snapshot. Turning it off clears the first editable slot
        // found among the three.
        if(b && views[currentIndex] != null && !((DiverInfoAdapter)views[currentIndex]).isEditable()) {
            ((DiverInfoAdapter)views[currentIndex]).setEditable(b);
            // A separate DiveRecord2 holds the state from before editing, filled from the list's
            // selected diver.
            pendingState = new DiveRecord2();
            pendingState.copyFrom(LogbookState.getInstance().diverList.getSelected());
        }
        else if(!b)
        {
            for(int i =  0;i < 3;i++) {
                if (views[i] != null && ((DiverInfoAdapter)views[i]).isEditable()) {
                    ((DiverInfoAdapter)views[i]).setEditable(b);
                    break;
                }
            }
        }
    }

    @Override
    public void refreshViews(boolean detailsChanged) {
        for(int i = 0; i <= 2; i++){
            DiveInfoFragment fragment = host.fragments[i];
        }
        super.refreshViews(detailsChanged);
    }

    @Override
    public void refreshPages(int offset)
    {
        // Slot i gets the diver at offset + list index + i: with the list at index 5 and offset
        // -1, the slots show divers 4, 5 and 6.
        for(int i = 0; i < 3; i++)
        {
            ((DiverInfoAdapter)views[i]).setDiver(LogbookState.getInstance().diverList.getAt(offset + getOffset() + i));
        }
    }

    @Override
    public int getTotalCount()
    {
        return LogbookState.getInstance().diverList.count();
    }

    @Override
    public int getOffset()
    {
        return LogbookState.getInstance().diverList.getIndex();
    }

    @Override
    public boolean hasUnsavedChanges()
    {
        // True only while the current slot is being edited and its snapshot differs from the
        // list's selected diver.
        return views[currentIndex] != null && ((DiverInfoAdapter)views[currentIndex]).isEditable() && pendingState != null && !pendingState.equalsRecord(LogbookState.getInstance().diverList.getSelected());
    }

    @Override
    public void onPause()
    {
        // Signals that divers changed, rebinds the pages and refreshes the diver fragment if one
        // exists, so edits show elsewhere when the pager pauses.
        LogbookState.getInstance().notifyDiversChanged();
        refreshViews(false);
        if(ScreenNavigator.getInstance().getScreen().getDiverFragment() != null)
            ScreenNavigator.getInstance().getScreen().getDiverFragment().refreshAll();
    }

    @Override
    public void onResume()
    {
    }

    @Override
    public void restoreState()
    {
        // Discards edits by copying the snapshot back into the current slot's diver.
        if(views[currentIndex] != null)
            ((DiverInfoAdapter)views[currentIndex]).getDiverData().copyFrom(pendingState);
    }

    @Override
    public boolean showInfo() {
        DiveRecord2 record = LogbookState.getInstance().diverList.getSelected();
        // A null path from the PNG export skips sharing; the method returns true either way.
        String path = DiveExporter.getInstance().saveDiverPng(record);
        if(path != null)
            AlveZoHelper.shareDive(path, record.profile);
        return true;
    }

    @Override
    public void createViews()
    {
        // Adapters are created only for empty slots, so existing ones are reused.
        for(int i = 0; i <= 2; i++)
            if(views[i] == null)
                views[i] = new DiverInfoAdapter(host.activity);
    }

    @Override
    public void setHighlight(boolean doRefresh)
    {
        // Slots without a fragment are skipped; the fragment binds its adapter itself in
        // onActivityCreated.
        for(int i = 0; i <= 2; i++) {
            if(host.fragments[i] != null)
                host.fragments[i].bindPage((DiverInfoAdapter)views[i], doRefresh);
        }
    }

    @Override
    public void changePage(int pos)
    {
        // Position 0 makes the middle slot's diver current; any other valid position picks list
        // index + pos, so index 5 with pos 2 selects diver 7.
        if(pos == 0)
        {
            LogbookState.getInstance().diverList.setCurrent(((DiverInfoAdapter)(views[1])).getDiverData());
        }
        else if(isPositionValid(pos)) {
            LogbookState.getInstance().diverList.setCurrent(LogbookState.getInstance().diverList.getAt(getOffset() + pos));
        }
        MainScreenController callback = host.callback;
        // Wide layouts reload the diver list and show the selected diver's map beside the pager;
        // narrow portrait layouts reload the header image and title; narrow landscape does
        // neither.
        if(!callback.isNarrow) {
            if (callback.getDiverFragment() != null) {
                callback.getDiverFragment().reloadData();
                callback.getDiverFragment().scrollToCurrentDiver();
            }
            if (LogbookState.getInstance().diverList.getSelected() != null)
                callback.showMap(null, LogbookState.getInstance().diverList.getSelected().profile);
        }
        else if(!callback.isLandscape){
            callback.loadHeaderImageForMode(256);
            LogbookState.getInstance().updateTitle();
        }
    }

    @Override
    public void clearPlace()
    {
        pendingState = null;
    }

    /**
     * Each tank entry is stored as a dive summary with the record's timestamp and cacheSize set to
     * its 1-based order, so the first tank gets 1. Each extraTanks entry's lastModified is passed
     * to deleteDiverById, then the list is cleared so no entry is processed twice.
     */
    public final void syncDiveEntries(DiveRecord2 rec)
    {
        for(int i = 0;rec.tanks != null && i < rec.tanks.size();i++) {
            Entry thumb = rec.tanks.get(i);
            thumb.cacheSize = i + 1;
            DiveDatabase.getInstance().addDiveSummary(0, rec.timestamp, 0, 0, 0, thumb, thumb.path);
        }
        if(rec.extraTanks != null){
            for(int i = 0;i < rec.extraTanks.size(); i++) {
                Entry thumb = rec.extraTanks.get(i);
                DiveDatabase.getInstance().deleteDiverById(thumb.lastModified);
            }
            rec.extraTanks.clear();
        }
    }

    @Override
    public void openDetails()
    {
        ((DiveCommonActivity)host.activity).resetDiverSelection();
        ScreenNavigator.getInstance().getDiverPanel().reloadData();
    }

    @Override
    public boolean removeIfNew(boolean deleteAnyway)
    {
        boolean modified = false;
        if(views[currentIndex] != null) {
            DiveRecord2 toSave = ((DiverInfoAdapter) views[currentIndex]).getDiverData();
            // takeModified reports whether the record was modified; the record is removed only if
            // it was and deleteAnyway is set.
            modified = toSave.takeModified();
            if(modified && deleteAnyway) {
                int pos = LogbookState.getInstance().diverList.indexOf(toSave);
                LogbookState.getInstance().diverList.remove(toSave);
                // After removal the same position stays selected, stepping back one if the last
                // item went: removing pos 3 of 4 leaves 3 items, so pos becomes 2. An emptied list
                // gives -1 and nothing is selected.
                if(pos >= LogbookState.getInstance().diverList.count())
                    pos--;
                if(pos >= 0)
                    LogbookState.getInstance().diverList.setCurrent(LogbookState.getInstance().diverList.getAt(pos));
            }
        }
        return modified;
    }

    @Override
    public boolean saveCurrent(boolean clearDetails)
    {
        boolean delete = false;
        if(views[currentIndex] != null) {
            // Order matters: the diver is saved, its tank entries synced, and then the snapshot is
            // renewed so hasUnsavedChanges turns false; pendingState must already be set by
            // setSelectedState.
            DiveDatabase.getInstance().saveDiver(((DiverInfoAdapter) views[currentIndex]).getDiverData());
            syncDiveEntries(((DiverInfoAdapter) views[currentIndex]).getDiverData());
            pendingState.copyFrom(((DiverInfoAdapter) views[currentIndex]).getDiverData());
            if (clearDetails) {
                DiveRecord2 record = ((DiverInfoAdapter) views[currentIndex]).getDiverData();
                // With clearDetails, the dive matching the record's timestamp is selected as well.
                ScreenNavigator.getInstance().selectDive(record.timestamp, true);
            }
        }
        // delete is never set, so the result is always false.
        return delete;
    }

    @Override
    public boolean applyFilter(ChangeCallback filter)
    {
        // The suggestion goes to the current slot only; false when that slot has no adapter.
        if(views[currentIndex] != null)
            return ((DiverInfoAdapter)views[currentIndex]).acceptSuggestion(filter);
        return false;
    }
}
