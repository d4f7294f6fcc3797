/*
 * Edits the dives of a GalmeDex through a three-page pager, where three DiveInfoAdapter views show
 * pages around the GalmeDex index and changePage moves that index and updates the main screen.
 * Editing starts in setSelectedState(true), which copies the selected dive into snapshot.
 * hasUnsavedChanges compares against the snapshot and restoreState rolls back from it. saveCurrent
 * persists the current page's dive and then resets snapshot to the saved values. In multi-edit
 * mode saveCurrent first calls applyToSelected, which copies every field that differs from
 * snapshot onto the other selected dives, so the snapshot must still hold the pre-edit values
 * until that copy has run.
 */
package app.dive.editor;

import app.dive.DiveDatabase;
import app.dive.GalmeDex;
import app.dive.DiveRecord;
import app.dive.RefreshListener;
import app.dive.LogbookState;
import app.dive.PlaceList;
import app.dive.ScreenNavigator;
import app.dive.SuggestionCache;
import app.dive.TankInfo;
import app.dive.TankLabelFormatter;
import app.dive.Entry;
import app.export.DiveExporter;
import app.dialogs.ActionModeManager;
import app.dialogs.ChangeCallback;
import app.dialogs.AlveZoHelper;
import app.dialogs.InfoPagerController;
import app.dialogs.MainScreenController;
import app.dive.profile.DiveInfoAdapter;

import com.brilalix.divemateusb.Dive;
import com.brilalix.divemateusb.DiveCommonActivity;
import com.brilalix.divemateusb.Place;

/**
 * Pager over a GalmeDex with three DiveInfoAdapter views. snapshot holds the dive as it was when
 * editing started. It drives the change detection, and in multi-edit it decides which fields are
 * copied to the other selected dives.
 */
public class DiveEditor extends DivePagerBase {

    /**
     * Null until editing starts and again after clearPlace; saveCurrent, restoreState,
     * applyToSelected and the copy helpers read it without a null check, so setSelectedState(true)
     * must have run first.
     */
    public Dive           snapshot = null;
    /**
     * Supplies the pages, the count and the offset; getTotalCount, getOffset, bindPage and
     * refreshPages use it directly, so it must be set through setGalmeDex before paging.
     */
    public GalmeDex       galmeDex = null;

    /**
     * Allocates the three view slots but no views, which createViews fills; currentIndex starts at
     * 0 and names the slot that saving and editing work on.
     */
    public DiveEditor(InfoPagerController callback) {
        this.host = callback;
        views = new DiveInfoAdapter[3];
        currentIndex = 0;
    }

    public GalmeDex getGalmeDex() {
        return galmeDex;
    }
    
    public void setGalmeDex(GalmeDex galmeDex) {
        this.galmeDex = galmeDex;
        // Calls the base refresh directly, so the fragment and tank refresh in this class's
        // refreshViews override is skipped here.
        super.refreshViews(false);
    }
    
    @Override
    public void setHighlight(boolean highlight) {
        // Each view is bound to the fragment in the same slot, and slots with no fragment are
        // skipped.
        for (int i = 0; i <= 2; i++) {
            if (host.fragments[i] != null) {
                host.fragments[i].bindPage(views[i], highlight);
            }
        }
    }

    @Override
    public void changePage(int delta) {

        // With delta 0 the dive held by the middle view is passed to addDive. Any other delta
        // passes the dive that many places away, but only if that position is valid.
        if (delta == 0) {
            galmeDex.addDive(views[1].getDive());
        } else {
            if (isPositionValid(delta))
                galmeDex.addDive(galmeDex.getDive(absolutePosition(delta)));
        }

        // Runs for every delta, including when the position was invalid and no dive was passed on.
        galmeDex.updateIndex();

        MainScreenController activity = host.callback;
        // Wide layouts scroll the list fragment to the current dive when main content is shown.
        // Narrow portrait layouts reload the header image and title instead, and narrow landscape
        // layouts do neither.
        if (!activity.isNarrow) {
            if (activity.getGalmeDexFragment() != null &&
                    ScreenNavigator.getInstance().hasMainContent()) {
                activity.getGalmeDexFragment().getDiveAdapter();
                activity.getGalmeDexFragment().scrollToCurrentDive();
            }
        } else if (!activity.isLandscape) {
            activity.loadHeaderImageForMode(4096);
            LogbookState.getInstance().updateTitle();
        }
    }

    @Override
    public void bindPage(int viewIndex, int absolutePosition, boolean hasGap, int screenIndex) {
        if (views[viewIndex] != null) {
            views[viewIndex].setDiveAt(galmeDex.getDive(absolutePosition),
                                                                                screenIndex);
        }
    }

    @Override
    public void createViews() {
        for (int i = 0; i <= 2; i++) {
            if (views[i] == null)
                views[i] = new DiveInfoAdapter(host.activity);
        }
    }

    @Override
    public void clearPlace() {
        // Without a snapshot, hasUnsavedChanges reports false until editing starts again.
        snapshot = null;
    }

    @Override
    public boolean saveCurrent(boolean back) {

        boolean locationChanged = false;

        if (views[currentIndex] != null) {
            Dive currentDive = views[currentIndex].getDive();
            // A non-blank site that differs from the cached place's site is resolved through
            // siteNamed and set as the dive's place before the placeID comparison below.
            if (currentDive.site != null && currentDive.site.trim().length() > 0
                    && (currentDive.cachedPlace == null || !currentDive.site.equals(currentDive.cachedPlace.site)))
                currentDive.setPlace(siteNamed(currentDive));

            // This comparison must come before applyToSelected and the snapshot update, because
            // both need the snapshot to still hold the pre-edit values.
            if (currentDive.placeID != snapshot.placeID ||
                    currentDive.rating != snapshot.rating ||
                    currentDive.diveType != snapshot.diveType ) {
                locationChanged = true;
            }

            // propagate all changes to selected dives
            boolean currentFlagChanged = applyToSelected(currentDive);

            // The other selected dives have already been saved by applyToSelected; the edited dive
            // is saved next, followed by its media entries.
            DiveDatabase.getInstance().saveDive((DiveRecord) currentDive);
            commitMedia(currentDive);
            snapshot.set(currentDive); // update snapshot to current values

            // True only when multi-edit changed at least one other dive.
            if (currentFlagChanged)
                ScreenNavigator.getInstance().showInfoIfNeeded();
        }

        return locationChanged;
    }

    /** A site typed by hand: the listed site of that name, or a new one made from the dive's site fields. */
    public final Place siteNamed(Dive dive) {
        PlaceList sites = LogbookState.getInstance().siteList;
        // The match ignores case and surrounding spaces in the typed name, and the first listed
        // match wins; for example, " reef " returns a listed place named "Reef".
        for (int i = 0; i < sites.getPlaceCount(); i++)
            if (dive.site.trim().equalsIgnoreCase(sites.getPlace(i).site))
                return sites.getPlace(i);
        // With no match, a place built from the trimmed site and the dive's region and country is
        // stored through savePlaceId, added to the list, re-sorted, and set as the selected site
        // suggestion.
        Place place = new Place();
        place.site = dive.site.trim();
        place.region = dive.region;
        place.country = dive.country;
        DiveDatabase.getInstance().savePlaceId(place);
        sites.addPlace(place);
        sites.sortBy(null);
        SuggestionCache.getInstance().setSelectedSite(place, true);
        return place;
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
        // Detaches the refresh listener by passing null, refreshes the pages, and, if the list
        // fragment exists, refreshes the whole list.
        LogbookState.getInstance().onUpdate((RefreshListener) null);
        refreshViews(false);
        if (ScreenNavigator.getInstance().getScreen().getGalmeDexFragment() != null)
            ScreenNavigator.getInstance().getScreen().getGalmeDexFragment().refreshAll();
    }

    @Override
    public int getTotalCount() {
        return galmeDex.getDiveCount();
    }

    @Override
    public int getOffset() {
        return galmeDex.getIndex();
    }

    @Override
    public void refreshPages(int side) {
        // Views 0 to 2 receive the dives at absolutePosition(side), (side+1) and (side+2). Unlike
        // bindPage there is no null check, so createViews must have run first.
        for (int i = 0; i < 3; i++) {
            views[i].setDive(galmeDex.getDive(absolutePosition(side + i)));
        }
    }

    public final void commitMedia(Dive currentDive) {
        // Each picture and then each signature is stored with cacheSize set to its 1-based
        // position in its own list; for example, the second signature gets 2.
        int n = 0;
        while (currentDive.pictures != null && n < currentDive.pictures.size()) {
            Entry p = currentDive.pictures.get(n++);
            p.cacheSize = n;
            DiveDatabase.getInstance().addDiveSummary(currentDive.id, 0,
                      0, 0, 0, p, p.path);
        }
        n = 0;
        while (currentDive.signatures != null && n < currentDive.signatures.size()) {
            Entry s = currentDive.signatures.get(n++);
            s.cacheSize = n;
            DiveDatabase.getInstance().addDiveSummary(currentDive.id, 0L, 0, 0, 0, s, s.path);
        }
        // Records of pending deletions are removed by each entry's lastModified value, and the
        // list is then emptied so the same deletions are not sent again on the next save.
        if (currentDive.picturesToDelete != null) {
            for (n = 0; n < currentDive.picturesToDelete.size(); n++) {
                Entry p = currentDive.picturesToDelete.get(n);
                DiveDatabase.getInstance().deleteDiverById(p.lastModified);
            }
            currentDive.picturesToDelete.clear();
        }
    }

    @Override
    public boolean hasUnsavedChanges() {
        // Only an editable current view can report changes, and a null snapshot counts as no
        // changes. The snapshot is compared with the GalmeDex's selected dive.
        if (views[currentIndex] != null && views[currentIndex].isEditable()) {
            return snapshot != null && !snapshot.isEqual(galmeDex.getSelectedDive());
        }
        return false;
    }

    @Override
    public void restoreState() {
        // Copies the snapshot values back into the current view's dive, which needs a non-null
        // snapshot.
        if (views[currentIndex] != null)
            views[currentIndex].getDive().set(snapshot);
    }

    @Override
    public void setSelectedState(boolean selected) {
        // Selecting makes the current view editable and takes a snapshot only if the view was not
        // already editable, so a repeated select keeps the first snapshot.
        if (selected && views[currentIndex] != null && !views[currentIndex].isEditable()) {
            views[currentIndex].setEditable(selected);
            snapshot = new Dive(null, false, false);
            snapshot.set(galmeDex.getSelectedDive());
        } else if (!selected) {
            // Deselecting turns off only the first editable view found and leaves the snapshot in
            // place.
            for (int i = 0; i < 3; i++) {
                if (views[i] != null && views[i].isEditable()) {
                    views[i].setEditable(selected);
                    break;
                }
            }
        }
    }

    @Override
    public void refreshViews(boolean firstTime) {
        for (int i = 0; i <= 2; i++) {
            // Fragments are made visible and told they are not user-visible on the calling thread.
            if (host.fragments[i] != null) {
                host.fragments[i].setContentVisible(true);
                host.fragments[i].onUserVisibleChanged(false);
            }
        }

        // The views' tank and equipment refresh is posted to the UI thread, so it may run after
        // super.refreshViews has returned.
        host.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
        for (int i = 0; i <= 2; i++) {
            if (views[i] != null) {
                views[i].notifyTankEquipmentChanged();
            }
        }
            }
        });
        super.refreshViews(firstTime);
    }

    @Override
    public boolean showInfo() {

        // Export and share happen only when nothing is selected in action mode, and sharing also
        // needs a filename and a cached place. The method returns true in every case.
        if (ActionModeManager.getInstance().getSelectedCount() == 0) {
            Dive dive = views[currentIndex].getDive();
            String filename = DiveExporter.getInstance().saveDive(LogbookState.getInstance().selectedDiver, dive);
            if (filename != null && dive != null && dive.cachedPlace != null)
                AlveZoHelper.shareDive(filename, dive.cachedPlace.tp);
        }
        return true;
    }

    // copies the changed fields of the edited dive to the other selected dives
    public final boolean applyToSelected(Dive dive) {

        boolean modified = false;

        // Outside multi-edit nothing is copied and false is returned.
        if (!ActionModeManager.getInstance().multiEdit)
            return false;

        // Every dive in the GalmeDex is visited, but only selected dives other than the edited
        // one, compared by identity, receive changes.
        for (int i = 0; i < galmeDex.getDiveCount(); i++) {
            Dive otherDive = galmeDex.getDive(i);

            if (otherDive == null || otherDive == dive || !otherDive.selected)
                continue;

            boolean diveModified = false;

            // Each field is copied only if the edited dive differs from the snapshot, so untouched
            // fields keep each other dive's own value; for example, changing only the boat
            // overwrites the boat on the others and nothing else.
            if (dive.rating != snapshot.rating) {
                otherDive.rating = dive.rating;
                diveModified = true;
            }

            if (dive.UTCoffset != snapshot.UTCoffset) {
                otherDive.UTCoffset = dive.UTCoffset;
                diveModified = true;
            }

            if (dive.placeID != snapshot.placeID) {
                otherDive.placeID = dive.placeID;
                diveModified = true;
            }

            if (!DiveRecord.areStringsEqual(dive.site, snapshot.site)) {
                otherDive.site = dive.site;
                diveModified = true;
            }

            if (!DiveRecord.areStringsEqual(dive.region, snapshot.region)) {
                otherDive.region = dive.region;
                diveModified = true;
            }

            if (!DiveRecord.areStringsEqual( dive.country, snapshot.country)) {
                otherDive.country = dive.country;
                diveModified = true;
            }

            if (!DiveRecord.areStringsEqual( dive.site, snapshot.site)) {
                otherDive.site = dive.site;
                diveModified = true;
            }

            if (dive.diveType != snapshot.diveType) {
                otherDive.diveType = dive.diveType;
                diveModified = true;
            }

            if (dive.weight != snapshot.weight) {
                otherDive.weight = dive.weight;
                diveModified = true;
            }

            if (dive.tempSurface != snapshot.tempSurface) {
                otherDive.tempSurface = dive.tempSurface;
                diveModified = true;
            }

            if (dive.altitude != snapshot.altitude) {
                otherDive.altitude = dive.altitude;
                diveModified = true;
            }

            if (dive.maxPPO2 != snapshot.maxPPO2) {
                otherDive.maxPPO2 = dive.maxPPO2;
                diveModified = true;
            }

            if (dive.water != snapshot.water) {
                otherDive.water = dive.water;
                diveModified = true;
            }

            if (dive.entry != snapshot.entry) {
                otherDive.entry = dive.entry;
                diveModified = true;
            }

            if (dive.deco != snapshot.deco) {
                otherDive.deco = dive.deco;
                diveModified = true;
            }

            // The number is copied only to dives whose type is 14. The type check sees
            // otherDive.diveType after the copy above, so a dive switched to type 14 in this same pass
            // also receives the number.
            if (dive.number != snapshot.number && otherDive.diveType == 14) {
                otherDive.number = dive.number;
                diveModified = true;
            }

            if (dive.diveNumInSession != snapshot.diveNumInSession) {
                otherDive.diveNumInSession = dive.diveNumInSession;
                diveModified = true;
            }

            if (!DiveRecord.areStringsEqual( dive.visibility, snapshot.visibility)) {
                otherDive.visibility = dive.visibility;
                diveModified = true;
            }

            if (!DiveRecord.areStringsEqual( dive.current, snapshot.current)) {
                otherDive.current = dive.current;
                diveModified = true;
            }

            if (!DiveRecord.areStringsEqual( dive.weather, snapshot.weather)) {
                otherDive.weather = dive.weather;
                diveModified = true;
            }

            if (!DiveRecord.areStringsEqual( dive.waves, snapshot.waves)) {
                otherDive.waves = dive.waves;
                diveModified = true;
            }

            if (!DiveRecord.areStringsEqual( dive.boat, snapshot.boat)) {
                otherDive.boat = dive.boat;
                diveModified = true;
            }

            if (!DiveRecord.areStringsEqual( dive.divesuit, snapshot.divesuit)) {
                otherDive.divesuit = dive.divesuit;
                diveModified = true;
            }

            if (!DiveRecord.areStringsEqual( dive.buddy, snapshot.buddy)) {
                otherDive.buddy = dive.buddy;
                diveModified = true;
            }

            if (!DiveRecord.areStringsEqual( dive.diveMaster, snapshot.diveMaster)) {
                otherDive.diveMaster = dive.diveMaster;
                diveModified = true;
            }

            if (!DiveRecord.areStringsEqual( dive.shopBase, snapshot.shopBase)) {
                otherDive.shopBase = dive.shopBase;
                diveModified = true;
            }

            if (!DiveRecord.areStringsEqual( dive.computer, snapshot.computer)) {
                otherDive.computer = dive.computer;
                diveModified = true;
            }

            if (!DiveRecord.areStringsEqual( dive.preferredMap, snapshot.preferredMap)) {
                otherDive.preferredMap = dive.preferredMap;
                diveModified = true;
            }

            // Tanks, equipment and buddies are compared against the snapshot by the helpers, and
            // |= keeps the flag set once any field or helper reports a change.
            diveModified |= copyTanks(dive, otherDive);
            diveModified |= copyEquipment(dive, otherDive);
            diveModified |= copyBuddies(dive, otherDive);

            // Only dives that actually changed are written back.
            if (diveModified) {
                DiveDatabase.getInstance().saveDive((DiveRecord) otherDive);
            }
            modified |= diveModified;
        }
        return modified;
    }

    public final boolean copyBuddies(Dive source, Dive target) {
        // Replaces the target's buddies with the source's whenever the source's buddies differ
        // from the snapshot.
        boolean changed = false;
        if (!source.buddiesAreEqual(snapshot)) {
            target.setBuddies(source);
            changed = true;
        }
        return changed;
    }

    public final boolean copyEquipment(Dive source, Dive target) {
        boolean changed = false;
        // When equipment differs from the snapshot, weight and equipmentWeight are copied along
        // with it, so the target's weight follows the source's even if the weight itself was
        // unchanged.
        if (!source.equipmentIsEqual(snapshot)) {
            target.setEquipment(source);
            target.weight = source.weight;
            target.equipmentWeight = source.equipmentWeight;
            changed = true;
        }
        return changed;
    }

    public final boolean copyTanks(Dive source, Dive target) {
        // Tanks are matched across dives by their count value, not by list position. The branch
        // depends on the source tank count relative to the snapshot: fewer means deletions, more
        // means additions, and equal means field edits. For example, deleting one tank and adding
        // another keeps the size equal, so only the field-edit branch runs.
        boolean changed = false;
        if (source.tanks.size() < snapshot.tanks.size()) {
            // tank was deleted
            for (int i = 0; i < source.tanksDeleted.size(); i++) {
                // For each tank in source.tanksDeleted, the first target tank with the same count
                // is moved to target.tanksDeleted, so at most one target tank is moved per deleted
                // tank.
                for (int j = 0; j < target.tanks.size(); j++) {
                    TankInfo tt = target.tanks.get(j);
                    if (tt.count == source.tanksDeleted.get(i).count) {
                        target.tanksDeleted.add(tt);
                        target.tanks.remove(tt);
                        changed = true;
                        break;
                    }
                }
            }
        } else if (source.tanks.size() > snapshot.tanks.size()) {
            //tank was added
            for (int i = 0; i < source.tanks.size(); i++) {
                // A source tank whose count is absent from the snapshot is new; a
                // TankLabelFormatter built from it, with startTime reset to 0, is appended to the
                // target.
                TankInfo t = source.tanks.get(i);
                boolean found = false;
                for (int j = 0; j < snapshot.tanks.size(); j++) {
                    if (snapshot.tanks.get(j).count == t.count) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    TankInfo tt = new TankLabelFormatter(t);
                    tt.startTime = 0;
                    target.tanks.add(tt);
                    changed = true;
                }
            }
        } else {
            // tank details have changed
            for (int i = 0; i < source.tanks.size(); i++) {
                // Each source tank found in the snapshot by count is compared field by field with
                // that snapshot tank. Only the differing fields are written to the target tank
                // with the same count, and targets without such a tank are skipped.
                TankInfo sourceTank = source.tanks.get(i);
                for (int j = 0; j < snapshot.tanks.size(); j++) {
                    TankInfo snapshotTank = snapshot.tanks.get(j);
                    if (snapshotTank.count == sourceTank.count) {

                        TankInfo targetTank = null;
                        for (int k = 0; k < target.tanks.size(); k++) {
                            if (sourceTank.count == target.tanks.get(k).count) {
                                targetTank = target.tanks.get(k);
                                break;
                            }
                        }

                        if (targetTank != null) {

                            if (snapshotTank.startPressure != sourceTank.startPressure) {
                                targetTank.startPressure = sourceTank.startPressure;
                                changed = true;
                            }
                            if (snapshotTank.endPressure != sourceTank.endPressure) {
                                targetTank.endPressure = sourceTank.endPressure;
                                changed = true;
                            }
                            if (snapshotTank.oxygenPercent2 != sourceTank.oxygenPercent2) {
                                targetTank.oxygenPercent2 = sourceTank.oxygenPercent2;
                                changed = true;
                            }
                            if (snapshotTank.heliumPercent != sourceTank.heliumPercent) {
                                targetTank.heliumPercent = sourceTank.heliumPercent;
                                changed = true;
                            }
                            if (snapshotTank.getWorkingPressure() != sourceTank.getWorkingPressure()) {
                                // Working pressure is written through the setter with true instead
                                // of a direct field assignment.
                                targetTank.setWorkingPressure(sourceTank.getWorkingPressure(),true);
                                changed = true;
                            }
                            if (snapshotTank.volume != sourceTank.volume) {
                                targetTank.volume = sourceTank.volume;
                                changed = true;
                            }
                            if (snapshotTank.gasMixIndex != sourceTank.gasMixIndex) {
                                targetTank.gasMixIndex = sourceTank.gasMixIndex;
                                changed = true;
                            }
                            if (snapshotTank.tankConfig != sourceTank.tankConfig) {
                                targetTank.tankConfig = sourceTank.tankConfig;
                                changed = true;
                            }
                            if (snapshotTank.tankApplication != sourceTank.tankApplication) {
                                targetTank.tankApplication = sourceTank.tankApplication;
                                changed = true;
                            }
                            if (!DiveRecord.areStringsEqual(snapshotTank.note, sourceTank.note)) {
                                targetTank.note = sourceTank.note;
                                changed = true;
                            }
                        }
                        // Stops after the first snapshot tank with a matching count.
                        break;
                    }
                }
            }
        }

        return changed;
    }

    @Override
    public void openDetails() {
        ((DiveCommonActivity)host.activity).resetDiveSelection();
        ScreenNavigator.getInstance().getDataPanel().refreshAll();
    }

    @Override
    public boolean removeIfNew(boolean back) {
        // Returns whether the current dive is new. Only with back set is it removed, and this uses
        // LogbookState's GalmeDex, not the galmeDex field.
        boolean removed = false;
        if (views[currentIndex] != null) {
            Dive dive = views[currentIndex].getDive();
            removed = dive.getNew();
            if (removed && back) {

                if (LogbookState.getInstance().selectedDiver != null)
                    LogbookState.getInstance().selectedDiver.startPressure--;
                int n = LogbookState.getInstance().galmeDex.indexOfDive(dive);
                LogbookState.getInstance().galmeDex.removeDive(dive);
                // The dive now at the removed index is picked, or the one before it when the last
                // dive was removed; for example, removing index 4 of 5 picks index 3. With no
                // dives left, n becomes -1 and none is picked.
                if (n >= LogbookState.getInstance().galmeDex.getDiveCount())
                    n--;
                if (n >= 0)
                    LogbookState.getInstance().galmeDex.addDive(
                            LogbookState.getInstance().galmeDex.getDive(n));
            }
        }
        return removed;
    }

    @Override
    public boolean applyFilter(ChangeCallback originator) {
        if (views[currentIndex] != null) {
            // Returns the current view's acceptSuggestion result for the originator, or false when
            // there is no view.
            return (views[currentIndex].acceptSuggestion(originator));
        }
        return false;
    }

}
