/*
 * Runs the three-page pager for equipment items from LogbookState's equipmentList. Each slot is an
 * EquipmentAdapter shown by one of the host's DiveInfoFragments. setSelectedState snapshots the
 * selected item into pendingPlan when editing begins. That snapshot is the baseline for
 * hasUnsavedChanges, for restoreState and for finding which fields the user changed. On save,
 * mergePlanFields copies those changed fields to the other selected items when multi-edit is
 * active; the item's entries are then synced and the snapshot renewed. changePage moves the list's
 * current item and refreshes the equipment panel or the header.
 */
package app.dive.editor;

import app.dialogs.ActionModeManager;
import app.dialogs.AlveZoHelper;
import app.dialogs.InfoPagerController;
import app.dialogs.MainScreenController;
import app.dive.DiveRecord;
import app.dive.DiveDatabase;
import app.dive.EquipmentItem;
import app.dialogs.ChangeCallback;
import app.dive.LogbookState;
import app.dive.ScreenNavigator;
import app.dive.Entry;
import app.dive.profile.EquipmentAdapter;
import app.export.DiveExporter;

import com.brilalix.divemateusb.DiveCommonActivity;

public class PlanPager extends DivePagerBase {
    /**
     * Baseline taken when editing starts; mergePlanFields compares the edited item against it
     * field by field, so it must be set before saving.
     */
    public EquipmentItem pendingPlan = null;

    public PlanPager(InfoPagerController h)
    {
        host = h;
        views = new EquipmentAdapter[3];
        currentIndex = 0;
    }

    /**
     * A negative page binds no item (null) to the slot.
     */
    @Override
    public void bindPage(int pos, int page, boolean forceRefresh, int flags)
    {
        ((EquipmentAdapter)views[pos]).setEquipmentAndRefresh(page < 0 ? null : LogbookState.getInstance().equipmentList.getAt(page), flags);
    }

    @Override
    public void setSelectedState(boolean b) {
        // Starts editing the current slot only if it is not yet editable, so a repeat call keeps
        // the earlier baseline; turning editing off clears the first editable slot.
        if(b && views[currentIndex] != null && !((EquipmentAdapter)views[currentIndex]).isEditable()) {
            ((EquipmentAdapter)views[currentIndex]).setEditable(b);
            // The baseline is a new item built for the selected diver and then filled from the
            // list's selected item.
            pendingPlan = new EquipmentItem(LogbookState.getInstance().selectedDiver, false);
            pendingPlan.copyFrom(LogbookState.getInstance().equipmentList.getSelected());
        }
        else if(!b)
        {
            for(int i =  0;i < 3;i++) {
                if (views[i] != null && ((EquipmentAdapter)views[i]).isEditable()) {
                    ((EquipmentAdapter)views[i]).setEditable(b);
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
        // Slot i shows the item at list index + offset + i: index 2 with offset -1 gives items 1,
        // 2 and 3.
        for(int i = 0; i < 3; i++)
        {
            ((EquipmentAdapter)views[i]).setEquipment(LogbookState.getInstance().equipmentList.getAt(getOffset() + offset + i));
        }
    }

    @Override
    public int getTotalCount()
    {
        return LogbookState.getInstance().equipmentList.count();
    }

    @Override
    public int getOffset()
    {
        return LogbookState.getInstance().equipmentList.getIndex();
    }

    @Override
    public boolean hasUnsavedChanges()
    {
        // True only while the current slot is being edited and its content differs from the
        // baseline.
        return views[currentIndex] != null && ((EquipmentAdapter)views[currentIndex]).isEditable() && pendingPlan != null && !pendingPlan.equalsContent(LogbookState.getInstance().equipmentList.getSelected());
    }

    @Override
    public void onPause()
    {
        // Signals that equipment changed, rebinds the pages and refreshes the equipment fragment
        // if present, so edits show elsewhere on pause.
        LogbookState.getInstance().notifyEquipmentChanged();
        refreshViews(false);
        if(ScreenNavigator.getInstance().getScreen().getEquipmentFragment() != null)
            ScreenNavigator.getInstance().getScreen().getEquipmentFragment().refreshAll();
    }

    @Override
    public void onResume()
    {
    }

    @Override
    public void restoreState()
    {
        // Discards edits by copying the baseline back over the edited item.
        if(views[currentIndex] != null)
            ((EquipmentAdapter)views[currentIndex]).getEquipment().copyFrom(pendingPlan);
    }

    @Override
    public boolean showInfo() {
        // The PNG is built from the current slot's item together with the selected diver; the
        // method returns true even when nothing is shared.
        EquipmentItem eq = ((EquipmentAdapter)views[currentIndex]).getEquipment();
        String path = DiveExporter.getInstance().saveEquipmentPng(LogbookState.getInstance().diverList.getSelected(), eq);
        if(path != null)
            AlveZoHelper.shareFile(path);
        return true;
    }

    @Override
    public void createViews()
    {
        // Adapters are created only for empty slots, so existing ones are reused.
        for(int i = 0; i <= 2; i++)
            if(views[i] == null)
                views[i] = new EquipmentAdapter(host.activity);
    }

    @Override
    public void setHighlight(boolean doRefresh)
    {
        // Slots without a fragment are skipped.
        for(int i = 0; i <= 2; i++) {
            if (host.fragments[i] != null)
                host.fragments[i].bindPage((EquipmentAdapter) views[i], doRefresh);
        }
    }

    @Override
    public void changePage(int pos)
    {
        // Position 0 selects the middle slot's item; any other valid position selects the item at
        // list index + pos.
        if(pos == 0)
        {
            LogbookState.getInstance().equipmentList.setCurrent(((EquipmentAdapter)(views[1])).getEquipment());
        }
        else if(isPositionValid(pos)) {
            LogbookState.getInstance().equipmentList.setCurrent(LogbookState.getInstance().equipmentList.getAt(getOffset() + pos));
        }
        // updateIndex runs after every page change, before the panels reload.
        LogbookState.getInstance().equipmentList.updateIndex();
        MainScreenController callback = host.callback;
        // Wide layouts reload the equipment list and scroll to the current group; narrow portrait
        // layouts reload the header image and title; narrow landscape does neither.
        if(!callback.isNarrow) {
            if (callback.getEquipmentFragment() != null) {
                callback.getEquipmentFragment().reloadData();
                callback.getEquipmentFragment().scrollToCurrentGroup();
            }
        }
        else if(!callback.isLandscape){
            callback.loadHeaderImageForMode(2048);
            LogbookState.getInstance().updateTitle();
        }
    }

    @Override
    public void clearPlace()
    {
        pendingPlan = null;
    }

    // In multi-edit mode, copies the fields changed in rec to the other selected items
    public final boolean mergePlanFields(EquipmentItem rec)
    {
        // Returns false at once outside multi-edit. Otherwise it visits every selected item except
        // rec, and a field is copied only when rec's value differs from pendingPlan, meaning the
        // user changed it in this session. If weight went from 12 to 14 and volume stayed 10, each
        // other selected item gets weight 14 and keeps its own volume.
        boolean anyModified = false;
        if(!ActionModeManager.getInstance().multiEdit)
            return anyModified;

        for(int i = 0; i < LogbookState.getInstance().equipmentList.count(); i++)
        {
            EquipmentItem tmpItem = LogbookState.getInstance().equipmentList.getAt(i);
            if(tmpItem != null && tmpItem != rec && tmpItem.selected) {
                boolean modified = false;
                // Expanded items are handled as a whole. When both are expanded and rec's content
                // changed, setTypeSet runs on the other item and copies of rec's children are
                // appended to it. When only one side is expanded, or nothing changed, that item is
                // skipped.
                if(rec.expanded || tmpItem.expanded)
                {
                    if(rec.expanded && tmpItem.expanded && !rec.equalsContent(pendingPlan))
                    {
                        if(rec.children != null)
                        {
                            tmpItem.setTypeSet();
                            for(int j = 0; j < rec.children.size(); j++)
                                tmpItem.children.add(new EquipmentItem(rec.children.get(j)));
                        }
                        modified = true;
                    }
                    else
                        continue;
                }
                else
                {
                    if(rec.weight != pendingPlan.weight) {
                        tmpItem.weight = rec.weight;
                        modified = true;
                    }
                    if(rec.volume != pendingPlan.volume) {
                        tmpItem.volume = rec.volume;
                        modified = true;
                    }
                    if(rec.pressure != pendingPlan.pressure) {
                        tmpItem.pressure = rec.pressure;
                        modified = true;
                    }
                    if(rec.gasType != pendingPlan.gasType) {
                        tmpItem.gasType = rec.gasType;
                        modified = true;
                    }

                    // For each of the three date arrays, only the first two elements are compared
                    // and copied.
                    for(int j = 0; j < 2; j++)
                    {
                        if(rec.purchaseDates[j] != pendingPlan.purchaseDates[j]) {
                            tmpItem.purchaseDates[j] = rec.purchaseDates[j];
                            modified = true;
                        }
                        if(rec.expiryDates[j] != pendingPlan.expiryDates[j]) {
                            tmpItem.expiryDates[j] = rec.expiryDates[j];
                            modified = true;
                        }
                        if(rec.serviceDates[j] != pendingPlan.serviceDates[j]) {
                            tmpItem.serviceDates[j] = rec.serviceDates[j];
                            modified = true;
                        }
                    }
                    // String fields are compared with DiveRecord.areStringsEqual instead of the !=
                    // used for the numeric fields above.
                    if(!DiveRecord.areStringsEqual(rec.type, pendingPlan.type)) {
                        tmpItem.type = rec.type;
                        modified = true;
                    }
                    if(!DiveRecord.areStringsEqual(rec.notes, pendingPlan.notes)) {
                        tmpItem.notes = rec.notes;
                        modified = true;
                    }
                    if(!DiveRecord.areStringsEqual(rec.comment, pendingPlan.comment)) {
                        tmpItem.comment = rec.comment;
                        modified = true;
                    }
                    if(!DiveRecord.areStringsEqual(rec.manufacturer, pendingPlan.manufacturer)) {
                        tmpItem.manufacturer = rec.manufacturer;
                        modified = true;
                    }
                    if(!DiveRecord.areStringsEqual(rec.model, pendingPlan.model)) {
                        tmpItem.model = rec.model;
                        modified = true;
                    }
                }

                // Each changed item is passed to getSegmentCount, the same call saveCurrent makes
                // for the edited item.
                if(modified)
                    DiveDatabase.getInstance().getSegmentCount(tmpItem);
                // The result becomes true once any item has changed and stays true.
                anyModified = anyModified || modified;
            }
        }
        return anyModified;
    }

    /**
     * Each entry is stored as a dive summary tagged with the item's serverId, with cacheSize set
     * to its 1-based order. Each entry in items is passed by lastModified to deleteDiverById, and
     * the list is then cleared so no entry is processed twice.
     */
    public final void syncPlanEntries(EquipmentItem rec)
    {
        for(int i = 0;rec.entries != null && i < rec.entries.size();i++) {
            Entry thumb = rec.entries.get(i);
            thumb.cacheSize = i + 1;
            DiveDatabase.getInstance().addDiveSummary(0, 0, 0, 0, rec.serverId, thumb, thumb.path);
        }
        if(rec.items != null){
            for(int i = 0;i < rec.items.size(); i++) {
                Entry thumb = rec.items.get(i);
                DiveDatabase.getInstance().deleteDiverById(thumb.lastModified);
            }
            rec.items.clear();
        }
    }

    @Override
    public void openDetails()
    {
        ((DiveCommonActivity)host.activity).resetEquipmentSelection();
        ScreenNavigator.getInstance().getTopPanel().reloadData();
    }

    @Override
    public boolean removeIfNew(boolean deleteAnyway)
    {
        boolean modified = false;
        if(views[currentIndex] != null) {
            EquipmentItem toSave = ((EquipmentAdapter) views[currentIndex]).getEquipment();
            // consumeDirty reports whether the item was modified; it is removed only if it was and
            // deleteAnyway is set.
            modified = toSave.consumeDirty();
            if(modified && deleteAnyway) {
                int pos = LogbookState.getInstance().equipmentList.indexOf(toSave);
                LogbookState.getInstance().equipmentList.remove(toSave);
                // The selection stays at the same position or steps back one from the end:
                // removing index 0 of a one-item list gives -1, and nothing is selected.
                if(pos >= LogbookState.getInstance().equipmentList.count())
                    pos--;
                if(pos >= 0)
                    LogbookState.getInstance().equipmentList.setCurrent(LogbookState.getInstance().equipmentList.getAt(pos));
            }
        }

        return modified;
    }

    @Override
    public boolean saveCurrent(boolean clearDetails)
    {
        // Order matters: other selected items are merged while pendingPlan still holds the old
        // values, and only then is pendingPlan overwritten. Copying first would make every field
        // compare equal, and nothing would merge.
        if(views[currentIndex] != null) {
            EquipmentItem toSave = ((EquipmentAdapter) views[currentIndex]).getEquipment();
            toSave.consumeDirty();
            boolean doRefresh = mergePlanFields(toSave);
            DiveDatabase.getInstance().getSegmentCount(((EquipmentAdapter) views[currentIndex]).getEquipment());
            syncPlanEntries(((EquipmentAdapter) views[currentIndex]).getEquipment());
            pendingPlan.copyFrom(((EquipmentAdapter) views[currentIndex]).getEquipment());
            // The lists are refreshed only when other items were changed by the merge.
            if (doRefresh)
                LogbookState.getInstance().refreshLists();
        }
        // The result is false in every case.
        return false;
    }

    @Override
    public boolean applyFilter(ChangeCallback filter) {
        // False when the current slot has no adapter.
        if(views[currentIndex] != null)
            return ((EquipmentAdapter)views[currentIndex]).acceptSuggestion(filter);
        return false;
    }
}
