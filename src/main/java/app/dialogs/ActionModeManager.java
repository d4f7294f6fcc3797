/*
 * Keeps one shared contextual action bar for the logbook lists, counting ticked items and choosing
 * menus by an integer edit mode. Callers attach an activity, then report selection changes through
 * addSelection, which opens the bar on the UI thread while the total is above zero and finishes it
 * once a change leaves it at zero or below. The callback builds the menu for the current mode and
 * shows the multi-selection actions only when two or more dives, places or equipment items are
 * ticked in LogbookState. Clicks go to onMenuItemSelected. When the bar ends, the callback clears
 * the matching selection unless multi-edit is on outside split mode, so the ticked items survive
 * into multi-edit.
 */
package app.dialogs;

import android.app.Activity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;

import com.brilalix.divemateusb.DiveCommonActivity;
import com.brilalix.divemateusb.Place;
import com.brilalix.divemateusb.R;

import app.dive.DiveRecord;
import app.dive.EquipmentItem;
import app.dive.LogbookState;
import app.dive.ScreenNavigator;
import app.dive.settings.AppSettings;
import app.export.DiveExporter;

public class ActionModeManager {
    /**
     * Shared manager returned by getInstance; clearInstance drops it so the next call builds a
     * fresh one that must be attached again.
     */
    public static ActionModeManager instance;
    /**
     * Non-null while the bar is showing; startActionMode opens a new bar only while this is null,
     * and onDestroyActionMode and the finish methods set it back to null.
     */
    public ActionMode actionMode;
    /**
     * Stays null if building the callback throws NoClassDefFoundError.
     */
    public ActionMode.Callback callback;
    public Activity activity;
    /**
     * Running total of ticked items, moved by the signed count passed to addSelection and set to
     * zero when the bar is destroyed.
     */
    public int selectedCount = 0;
    /**
     * Reused for every title, so updateTitle empties it before appending.
     */
    public StringBuilder titleBuilder = new StringBuilder();
    /**
     * Text placed after the count in the title; attach loads it from resources only while it is
     * still null.
     */
    public String selectedLabel;
    /**
     * True while multi-edit is on; it keeps selections across the end of the bar and sends every
     * other menu click to DiveMenuHandler.
     */
    public boolean multiEdit = false;
    /**
     * 0 is the plain edit mode; 1048576, 131072 and 524288 are the modes the code below ties to
     * dive, place and equipment selection.
     */
    public int editMode = 0;

    public ActionModeManager() {
        try {
            // Each callback method reads editMode and multiEdit when it runs, so editMode must be
            // set before the bar starts for the right menu to be built.
            callback = new ActionMode.Callback() {
                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    // Here, you can checked selected items to adapt available actions
                    boolean enable = (getEditMode() == 1048576 && checkMultipleDives()) || (getEditMode() == 131072 && checkMultiplePlaces())
                            || (getEditMode() == 524288 && checkMultipleEquipment());
                    // enable is true only when the current mode has at least two items ticked: two
                    // dives in mode 1048576, two places in mode 131072 or two equipment items in
                    // mode 524288; in any other mode these five items are hidden.
                    MenuItem item1 = menu.findItem(R.string.menu_multiedit_dives);
                    MenuItem item2 = menu.findItem(R.string.menu_merge_dives);
                    MenuItem item3 = menu.findItem(R.string.menu_enumerate_function);
                    MenuItem item4 = menu.findItem(R.string.menu_statistics);
                    MenuItem item5 = menu.findItem(R.string.menu_replace_places);
                    boolean active = enable;
                    // findItem returns null when the mode's menu lacks an item, hence each null
                    // check; runOnUiThread runs the block at once when already on the UI thread
                    // and posts it otherwise.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(item1 != null) item1.setVisible(active);
                            if(item2 != null) item2.setVisible(active);
                            if(item3 != null) item3.setVisible(active);
                            if(item4 != null) item4.setVisible(active);
                            if(item5 != null) item5.setVisible(active);
                        }
                    });
                    return false;
                }

                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    // In split mode no entries are added here.
                    if (!ScreenNavigator.getInstance().isSplitMode()) {
                        DiveMenuHandler mh = DiveMenuHandler.getInstance();
                        // Each group array is named after the list before it: the dive actions are in placesActionGroup,
                        // the place actions in equipmentActionGroup, the equipment actions in cancelGroup. The buddies (262144)
                        // get share and delete (diveActionGroup), as shareData copies the ticked buddies; the divers only delete.
                        mh.addEntries(menu, getEditMode() == 1048576 ? DiveMenuHandler.placesActionGroup : getEditMode() == 65536 ? DiveMenuHandler.deleteDiversGroup :
                                getEditMode() == 262144 ? DiveMenuHandler.diveActionGroup : getEditMode() == 131072 ? DiveMenuHandler.equipmentActionGroup : getEditMode() == 524288 ? DiveMenuHandler.cancelGroup : DiveMenuHandler.cancelEntryGroup);
                    }
                    // The floating button is hidden and the toolbar recoloured for the life of the
                    // bar; onDestroyActionMode restores the colours but shows the button again
                    // only when multi-edit is off.
                    ScreenNavigator.getInstance().getScreen().animateFab(false);
                    ScreenNavigator.getInstance().getScreen().animateToolbarColors(mode, true);
                    // Returning true lets the framework go on and show the bar.
                    return true;
                }

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    // The boolean from onMenuItemSelected tells the framework whether the click
                    // was handled.
                    return onMenuItemSelected(item);
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                    ScreenNavigator.getInstance().getLeftDrawer();
                    ScreenNavigator.getInstance().getRightDrawer();

                    // Selections are cleared when multi-edit is off, or in split mode even during
                    // multi-edit; otherwise turning multi-edit on, which finishes the bar, would
                    // wipe the ticked items it works on.
                    boolean bDrawerClosed = !multiEdit || ScreenNavigator.getInstance().isSplitMode();
                    if (bDrawerClosed) {
                        // For each mode the matching selection is reset and its panel redrawn only
                        // if the count shows something was ticked; this reads selectedCount, so it
                        // must run before setSelectedCount(0) below.
                        if (getEditMode() == 1048576) {
                            if (bDrawerClosed) ((DiveCommonActivity) activity).resetDiveSelection();
                            if(getSelectedCountOf() > 0) ScreenNavigator.getInstance().getDataPanel().notifyAdapterChanged();
                        }
                        if (getEditMode() == 65536) {
                            if (bDrawerClosed) ((DiveCommonActivity) activity).resetDiverSelection();
                            if(getSelectedCountOf() > 0) ScreenNavigator.getInstance().getDiverPanel().notifyAdapterChanged();
                        }
                        if(getEditMode() == 262144) {
                            if (bDrawerClosed) ((DiveCommonActivity) activity).resetTripSelection();
                            if(getSelectedCountOf() > 0) ScreenNavigator.getInstance().getInfoPanel().notifyAdapterChanged();
                        }
                        if (getEditMode() == 131072) {
                            if (bDrawerClosed) ((DiveCommonActivity) activity).resetSiteSelection();
                            if(getSelectedCountOf() > 0) ScreenNavigator.getInstance().getSidePanel().notifyAdapterChanged();
                        }
                        if (getEditMode() == 524288) {
                            if (bDrawerClosed) ((DiveCommonActivity) activity).resetEquipmentSelection();
                            if(getSelectedCountOf() > 0) ScreenNavigator.getInstance().getTopPanel().notifyAdapterChanged();
                        }
                        // Outside multi-edit the screen leaves its busy state and the current
                        // dive, place and selected item in LogbookState are dropped; mode 0 also
                        // restores the view, clears flag 4096 and hides the top area that
                        // startActionMode showed.
                        if(!multiEdit) {
                            if(getEditMode() == 0 || multiEdit) {
                                ScreenNavigator.getInstance().restoreView();
                                ScreenNavigator.getInstance().pushFlags(4096, false);
                                ScreenNavigator.getInstance().setTopVisible(false);
                            }
                            ScreenNavigator.getInstance().setBusy(false);

                            LogbookState.getInstance().currentDive = null;
                            LogbookState.getInstance().currentPlace = null;
                            LogbookState.getInstance().selectedItem = null;
                        }
                    }
                    // Reset only after the panel checks above have read the old count.
                    setSelectedCount(0);
                    if(!multiEdit) ScreenNavigator.getInstance().getScreen().animateFab(true);
                    ScreenNavigator.getInstance().getScreen().animateToolbarColors(mode, false);
                    ScreenNavigator.getInstance().hideKeyboard();
                    // Clearing the field lets the next startActionMode open a fresh bar.
                    setActionMode(null);
                }

            };
        }catch (NoClassDefFoundError err) {

        }
    }

    private int getEditMode() {
        return this.editMode;
    }


    private ActionMode getActionMode() {
        return this.actionMode;
    }

    private ActionMode.Callback getCallback() {
        return this.callback;
    }

    private Activity getActivity() {
        return this.activity;
    }

    /**
     * Thin wrappers the callback uses to test whether at least two items of one kind are ticked.
     */
    private boolean checkMultipleDives() {
        return hasMultipleSelectedDives();
    }

    private boolean checkMultiplePlaces() {
        return hasMultiplePlacesSelected();
    }

    private boolean checkMultipleEquipment() {
        return hasMultipleSelectedEquipment();
    }

    private int getSelectedCountOf() {
        return this.selectedCount;
    }
    private StringBuilder getTitleBuilder() {
        return this.titleBuilder;
    }

    /**
     * Creates the shared manager on first use; the new instance has no activity until attach is
     * called, and most methods use that activity.
     */
    public static ActionModeManager getInstance() {
        if (instance == null) {
            instance = new ActionModeManager();
        }
        return instance;
    }

    /**
     * Rebuilds the title only while a bar exists. Example: mode 1048576 with multi-edit on, 2
     * items and no split mode gives Multi-Edit: 2 followed by selectedLabel; with multi-edit off
     * it is 2 and the label, and in mode 0 the title starts with Edit.
     */
    public final void updateTitle() {
        if (actionMode != null) {
            titleBuilder.setLength(0);
            if(editMode == 0) {
                titleBuilder.append("Edit");
            } else {
                if(multiEdit &&  selectedCount > 0 && !ScreenNavigator.getInstance().isSplitMode()) titleBuilder.append("Multi-Edit: ");
            }
            if(selectedCount > 0) {
                titleBuilder.append(selectedCount);
                titleBuilder.append(" ");
                titleBuilder.append(selectedLabel);
            }

            // setTitle runs on the UI thread and reads the builder when the Runnable runs, not
            // when it is posted.
            AppSettings.mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getActionMode().setTitle(getTitleBuilder().toString());
                }
            });

        }
    }

    private ActionMode setActionMode(ActionMode mode) {
        this.actionMode = mode;
        return this.actionMode;
    }

    private int setEditMode(int editMode) {
        this.editMode = editMode;
        return editMode;
    }

    private int setSelectedCount(int count) {
        this.selectedCount = count;
        return this.selectedCount;
    }

    /**
     * Opens a bar only when none exists, so a mode passed while a bar is showing is ignored and
     * editMode keeps its earlier value. startSupportActionMode calls onCreateActionMode, which
     * reads editMode, so setEditMode must come first.
     */
    public final void startActionMode(int mode) {
        if (actionMode == null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setEditMode(mode);

                    try{
                        // Errors from missing classes or methods are swallowed, leaving actionMode
                        // null.
                        setActionMode(((AppCompatActivity) getActivity()).startSupportActionMode(getCallback()));
                        ScreenNavigator.getInstance().setBusy(true);

                        // Mode 0 also reveals the top area, which onDestroyActionMode hides again.
                        if(getEditMode() == 0) ScreenNavigator.getInstance().setTopVisible(true);

                    }catch (NoSuchMethodError | NoClassDefFoundError err) {

                    }
                }
            });
        }
        // On the UI thread the block above has already run, so the new bar gets its title here;
        // from another thread actionMode may still be null and updateTitle then does nothing.
        updateTitle();
    }

    /**
     * Zeroes the count without closing the bar; the refreshed title then shows no number.
     */
    public void resetCount() {
        this.selectedCount = 0;
        updateTitle();
    }

    public void clearInstance() {
        ActionModeManager.instance = null;
    }

    /**
     * finish ends the bar through onDestroyActionMode; any exception is ignored and the field is
     * nulled even if finish failed.
     */
    public void finishActionMode() {
        try {
            if (actionMode != null) actionMode.finish();
        } catch (NoClassDefFoundError | java.lang.Exception err) {
        }
        this.actionMode = null;
    }

    public int getSelectedCount() {
        return selectedCount;
    }

    /**
     * True for any non-zero total, including a negative one left by addSelection.
     */
    public boolean hasSelection() {
        return selectedCount != 0;
    }

    /**
     * invalidate makes the framework call onPrepareActionMode again, so the multi-selection items
     * follow the current selection.
     */
    public void refreshActionMode() {
        try {
            if( actionMode != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getActionMode().invalidate();
                    }
                });
            }
        } catch (NoClassDefFoundError | Exception err) {
        }
    }

    /**
     * Scans the active dive list and stops as soon as a second ticked dive is seen; with ticked
     * dives at indexes 0 and 5 of 100, the loop ends after index 5. Null entries are skipped.
     */
    public final boolean hasMultipleSelectedDives() {
        int nCnt = 0;
        for(int i = 0; i < LogbookState.getInstance().getActiveGalmeDex().getDiveCount() && nCnt < 2; ++i) {
            DiveRecord record = LogbookState.getInstance().getActiveGalmeDex().getDive(i);
            if(record != null && record.selected) {
                ++nCnt;
            }
        }
        return (nCnt > 1);
    }

    /**
     * Same test for places, through the general counter below.
     */
    public final boolean hasMultiplePlacesSelected() {
        return hasAtLeastPlaces(2);
    }

    /**
     * Same early-stopping scan over LogbookState's equipment list.
     */
    public final boolean hasMultipleSelectedEquipment() {
        int nCnt = 0;
        for(int i = 0; i < LogbookState.getInstance().equipmentList.count() && nCnt < 2; ++i) {
            EquipmentItem item = LogbookState.getInstance().equipmentList.getAt(i);
            if(item != null && item.selected) {
                ++nCnt;
            }
        }
        return (nCnt > 1);
    }

    /**
     * Must be called before the action-mode methods, which post work through this activity and
     * cast it to DiveCommonActivity or AppCompatActivity.
     */
    public void attach(Activity activity){
        this.activity = activity;
        if(selectedLabel == null) selectedLabel = activity.getString(R.string.selected);
    }

    /**
     * Counts ticked places until count is reached, so the scan stops early; count 1 asks whether
     * any place is ticked, and count 0 or less returns true without reading a place.
     */
    public final boolean hasAtLeastPlaces(int count) {
        int nCnt = 0;
        for(int i = 0; i < LogbookState.getInstance().getActiveSiteList().getPlaceCount() && nCnt < count; ++i) {
            Place place = LogbookState.getInstance().getActiveSiteList().getPlace(i);
            if(place != null && place.selected) {
                ++nCnt;
            }
        }
        return nCnt >= count;
    }

    /**
     * Adds a signed change to the total. Example: from 0, count 1 gives 1 and opens the bar; a
     * later count -1 gives 0 and finishes it. Count 0 starts the bar in editMode even with nothing
     * ticked. Each start is followed by invalidate, so the menu follows the new selection.
     */
    public void addSelection(int editMode, int count) {
        this.selectedCount += count;// add count
        if(selectedCount > 0 || count == 0) {
            startActionMode(editMode);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getActionMode().invalidate();
                }
            });
        }
        else {
            finishActionMode();
        }//disable for 0 selection
    }

    /**
     * Exact match against the running total.
     */
    public boolean hasSelectedCount(int count) {
        return selectedCount == count;
    }

    /**
     * Finishes like finishActionMode, nulling the field even if finish throws.
     */
    public void releaseActionMode(boolean refreshCounter) {
        try {
            if (actionMode != null) {
                actionMode.finish();
            }
        } catch (NoClassDefFoundError | java.lang.Exception err) {
        }
        this.actionMode = null;
    }

    /**
     * Returns true for every item it handles and false only for ids outside the list below.
     */
    public boolean onMenuItemSelected(MenuItem item) {
        // The multi-edit item toggles multiEdit in the dive, place and equipment modes and ends
        // the bar on every path.
        if(item.getItemId() == R.string.menu_multiedit_dives) {
            int mode = getEditMode();
            // Any other mode gets an info dialog instead and the bar is closed.
            if(mode != 1048576 && mode != 131072 && mode != 524288) {
                InfoDialogFragment infoDialog = InfoDialogFragment.newInstance(R.drawable.ic_info_qmd, R.string.menu_multiedit_dives, mode == 1048576 ? R.string.dlg_multiedit_more_dives : R.string.dlg_multiedit_more_dive_sites);
                infoDialog.show(((DiveCommonActivity)AppSettings.mainActivity).getSupportFragmentManager(), "GenerateDlgFragment");
                finishActionMode();
            } else {
                // Turning multi-edit off just finishes the bar; turning it on makes the current
                // item the current entry of its list, sets the mode's flag and shows the top area.
                multiEdit = !multiEdit;
                if (!multiEdit) {
                    finishActionMode();
                }
                else
                {
                    //attach main dive
                    if(getEditMode() == 1048576) {
                        LogbookState.getInstance().getActiveGalmeDex().setCurrent(LogbookState.getInstance().currentDive);
                        ScreenNavigator.getInstance().pushFlags(4096, true);
                    } else if(getEditMode() == 131072) {
                        LogbookState.getInstance().getActiveSiteList().setCurrent(LogbookState.getInstance().currentPlace);
                        ScreenNavigator.getInstance().pushFlags(512, true);
                    } else if(getEditMode() == 524288) {
                        LogbookState.getInstance().equipmentList.setCurrent(LogbookState.getInstance().selectedItem);
                        ScreenNavigator.getInstance().pushFlags(2048, true);
                    }
                    ScreenNavigator.getInstance().setTopVisible(true);

                    ScreenNavigator.getInstance().restoreView();
                    updateTitle();
                    InfoDialogFragment infoDialog = InfoDialogFragment.newInstance(R.drawable.ic_info_qmd, R.string.menu_multiedit_dives,
                            getEditMode() == 1048576 ? R.string.dlg_multiedit_active : (getEditMode() == 131072 ? R.string.dlg_multiedit_dive_sites_active : R.string.dlg_multiedit_equipment_active));
                    infoDialog.show(((DiveCommonActivity)AppSettings.mainActivity).getSupportFragmentManager(), "GenerateDlgFragment");
                    // Finishing here runs onDestroyActionMode with multiEdit true, so outside
                    // split mode the ticked items and current entries are kept for multi-edit.
                    finishActionMode();
                }
            }
            return true;
        }
        // While multi-edit is on, every other item goes to DiveMenuHandler and never reaches the
        // switch.
        if(multiEdit) {
            DiveMenuHandler mh = DiveMenuHandler.getInstance();
            mh.handleDefault(item);
            return true;
        }
        switch (item.getItemId()){
            case R.string.menu_share_dives:
                DiveExporter.getInstance().exportAndShare(1);
                return true;
            case R.string.menu_delete_divers:{
                // The last integer differs per dialog; the divers dialog gets 3 while content mode
                // 262144 is showing and 2 otherwise.
                InfoDialogFragment infoDialog = InfoDialogFragment.newInstance(R.string.deleting, R.string.dlg_delete_selected_divers, R.string.yes, R.string.no, ScreenNavigator.getInstance().isContentMode(262144) ? 3 : 2);
                infoDialog.show(((DiveCommonActivity) activity).getSupportFragmentManager(), "GenerateDlgFragmentYesNo");
                return true;
            }
            case R.string.menu_delete_dives: {
                InfoDialogFragment infoDialog = InfoDialogFragment.newInstance(R.string.deleting, R.string.dlg_delete_selected_dives, R.string.yes, R.string.no, 4);
                infoDialog.show(((DiveCommonActivity) activity).getSupportFragmentManager(), "GenerateDlgFragmentYesNo");
                return true;
            }
            case R.string.menu_delete_places: {
                InfoDialogFragment infoDialog = InfoDialogFragment.newInstance(R.string.deleting, R.string.dlg_delete_selected_places, R.string.yes, R.string.no, 5);
                infoDialog.show(((DiveCommonActivity) activity).getSupportFragmentManager(), "GenerateDlgFragmentYesNo");
                return true;
            }
            case R.string.menu_delete_equipment: {
                InfoDialogFragment infoDialog = InfoDialogFragment.newInstance(R.string.deleting, R.string.dlg_delete_selected_equipment, R.string.yes, R.string.no, 6);
                infoDialog.show(((DiveCommonActivity) activity).getSupportFragmentManager(), "GenerateDlgFragmentYesNo");
                return true;
            }
            case R.string.menu_statistics: {
                StatisticsDialog dlg = StatisticsDialog.newInstance(true);
                dlg.show(((DiveCommonActivity) activity).getSupportFragmentManager(), "StatisticsFragment");
                return true;
            }
            case R.string.menu_pdf_logbook:{
                PrintPdfDialog dialogFragment = PrintPdfDialog.newInstance();
                dialogFragment.show(((DiveCommonActivity)AppSettings.mainActivity).getSupportFragmentManager(), "PrintFragment");
                return true;
            }
            case R.string.menu_select_unused_places:
                new ApplySelectionTask().execute();
                return true;
            case R.string.menu_merge_dives:
            {
                ((DiveCommonActivity)activity).showMergeDialog();
                return true;
            }
            case R.string.menu_enumerate_function:
            {
                HeightDiffDialog dlg = HeightDiffDialog.newInstance();
                dlg.show(((DiveCommonActivity)activity).getSupportFragmentManager(), "EnumDivesFragment");
                return true;
            }
            case R.string.menu_replace_places:
            {
                // Replacing needs at least one ticked place; without one an info dialog is shown
                // and the bar is closed.
                if(hasAtLeastPlaces(1)) {
                    CharSequence msg = AppSettings.mainActivity.getText(R.string.dlg_delete_replace_selected_places);
                    // Builds the name for the message. Example: site Reef and country EG give
                    // Reef/EG; a null or empty country leaves just the site, and no current place
                    // leaves an empty name.
                    String pName = "";
                    if(LogbookState.getInstance().currentPlace != null) {
                        if(LogbookState.getInstance().currentPlace.site != null) pName += LogbookState.getInstance().currentPlace.site;
                        if(LogbookState.getInstance().currentPlace.country != null && !LogbookState.getInstance().currentPlace.country.equals("")) pName += "/" + LogbookState.getInstance().currentPlace.country;
                    }
                    // expandTemplate puts pName where the resource text has ^1.
                    msg = TextUtils.expandTemplate(msg, pName);
                    InfoDialogFragment infoDialog = InfoDialogFragment.newInstance(R.string.dlg_manage_places, msg, R.string.yes, R.string.no, 8);
                    infoDialog.show(((DiveCommonActivity)activity).getSupportFragmentManager(), "GenerateDlgFragmentYesNo");
                } else {
                    InfoDialogFragment infoDialog = InfoDialogFragment.newInstance(R.drawable.ic_info_qmd, R.string.dlg_manage_places, R.string.dlg_replace_places_more);
                    infoDialog.show(((DiveCommonActivity)AppSettings.mainActivity).getSupportFragmentManager(), "GenerateDlgFragment");
                    finishActionMode();
                }
                return true;
            }
            case R.string.menu_share_places:
            {
                DiveExporter.getInstance().shareAllData();
                return true;
            }
            case R.string.menu_share_divers:
            {
                DiveExporter.getInstance().shareData();
                return true;
            }
            // Unknown ids are reported as not handled.
            default: return false;
        }
    }
}
