/*
 * Keeps the list of buddy records with one selected entry, built on SelectableHolder's current,
 * index and pendingIndex fields. addBuddy adds records and caps the list size unless a purchase or
 * a setting lifts the cap; records are looked up by position or by timestamp id. reset saves the
 * list, sorts it, and then restores the selection that loadSelection read from preferences into
 * pendingIndex. loadSelection must therefore run before reset for a saved choice to come back.
 * saveSelection writes the current index back under the same preference key.
 */
package app.dive;

import android.content.SharedPreferences;

import app.dive.settings.AppSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Vector;

public class BuddyList extends SelectableHolder<DiveRecord2> {

    public Vector<DiveRecord2> buddies;

    public BuddyList() {
        this.buddies = new Vector<>();
    }

    public int indexOfBuddy(DiveRecord2 buddy) {
        return buddies.indexOf(buddy);
    }

    public void removeBuddy(DiveRecord2 buddy) {
        buddies.remove(buddy);
    }

    public DiveRecord2 getCurrent() {
        return current;
    }

    public int count() {
        return buddies.size();
    }

    /**
     * Clears the selection first, so updateIndex inside sortBuddies yields -1 until the pending
     * selection is reapplied.
     */
    public void reset() {
        this.current = null;
        this.index = -1;

        DiveDatabase.getInstance().saveDivers(this.buddies);
        sortBuddies(null);

        // restore the selection loaded from the preferences
        if (this.pendingIndex >= 0 && pendingIndex < count()) {
            setCurrent(getBuddy(pendingIndex));
            // Clearing pendingIndex makes the restore happen once, so later resets do not reapply
            // the old saved position.
            pendingIndex = -1;
        }

    }

    public DiveRecord2 getBuddy(int index) {
        if (index < 0 || index >= buddies.size())
            return null;
        else
            return buddies.get(index);
    }

    @Override
    public void updateIndex() {

        this.index = buddies.indexOf(current);
    }

    /**
     * Sorts by DiveRecord2's natural order, then recomputes the index because the current record
     * may have moved.
     */
    public void sortBuddies(String key) {
        Collections.sort(buddies);
        updateIndex();
        onChanged();
    }

    public void onChanged() {
    }

    /**
     * Matches the id against each record's timestamp, and the first match wins. Long.parseLong
     * throws NumberFormatException for text that is not a decimal long.
     */
    public final DiveRecord2 findById(String idStr) {
        DiveRecord2 record;

        long id = Long.parseLong(idStr);

        for (int i = 0; i < buddies.size(); i++) {
            record = buddies.get(i);

            if (record.timestamp == id) {
                return record;
            }
        }
        return null;
    }

    /**
     * Splits on runs of commas and spaces, so "5, 7 9" gives 5, 7 and 9, and ids with no matching
     * record are skipped. The loop stops at the first empty part, so a string that starts with a
     * separator yields nothing.
     */
    public void parseBuddyIds(String buddyIdsString, ArrayList<DiveRecord2> result) {
        if (buddyIdsString == null)
            return;

        String[] parts = buddyIdsString.split("[, ]+");
        for (int i = 0; i < parts.length && parts[i].length() > 0; i++) {

            DiveRecord2 record = findById(parts[i]);

            if (record != null) {
                result.add(record);
            }
        }

    }

    public void clear() {
        this.buddies.removeAllElements();
    }

    /**
     * Adds the buddy when any unlock applies: the EXPORT_SYNC or MULTIPLE_TANKS feature, the
     * multi-buddy setting, or the feature named by the selected diver's site notes. It also adds
     * when the list holds fewer than AppSettings.maxBuddies entries. With the default limit of 2
     * and no unlocks, a third add fails. Returns whether the buddy was added.
     */
    public boolean addBuddy(DiveRecord2 buddy) {
        boolean playStoreUnlocked;
        boolean usbFeature;
        boolean unlocked;
        boolean featureEnabled;

       boolean buddyAdded;

        if (LogbookState.getInstance().selectedDiver != null
                && LogbookState.getInstance().selectedDiver.site != null
                && PurchaseManager.getInstance().checkFeature(LogbookState.getInstance().selectedDiver.site.notes, 0, 0, 0)) {
            usbFeature = true;
        } else {
            usbFeature = false;
        }

        playStoreUnlocked = PurchaseManager.getInstance().checkFeature("EXPORT_SYNC", 0, 0, 0);
        unlocked = PurchaseManager.getInstance().checkFeature("MULTIPLE_TANKS", 0, 0, 0);

        if (playStoreUnlocked || AppSettings.multiBuddyEnabled || usbFeature || unlocked || this.buddies.size() < AppSettings.maxBuddies) {
            featureEnabled = true;
        } else {
            featureEnabled = false;
        }

        buddyAdded = featureEnabled;

        if (buddyAdded) {
            buddies.add(buddy);
        }

        return buddyAdded;
    }

    /**
     * Counts verified records and stops once requiredCount is reached, so the result is true when
     * at least requiredCount records are verified. A requiredCount of 0 returns true.
     */
    public boolean hasSelectedCount(int requiredCount) {
        int selectedCount = 0;

        DiveRecord2 buddy;

        for (int i = 0; i < count() && selectedCount < requiredCount; i++) {
            buddy = getBuddy(i);

            if (buddy != null && buddy.verified) {
                selectedCount++;
            }

        }

        return selectedCount == requiredCount;
    }

    /**
     * Reads the saved index, defaulting to 0, into both index and pendingIndex; reset later turns
     * pendingIndex back into a selection.
     */
    public void loadSelection(SharedPreferences bundle) {
        this.index = bundle.getInt("pref_selbuddy", 0);
        this.pendingIndex = this.index;
    }

    public void saveSelection(SharedPreferences.Editor editor) {
        editor.putInt("pref_selbuddy", this.index);
    }
}
