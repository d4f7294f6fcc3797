/*
 * Keeps the divers as a sortable vector and tracks which one is selected and which is active,
 * matching records by their timestamp field. load keeps the stored selection as pendingIndex, and
 * reset applies it only after the divers are written to the database and re-sorted. add lets the
 * list grow past AppSettings.maxBuddies only when a purchase feature or a setting allows it.
 */
package app.dive;

import android.content.SharedPreferences;

import app.dive.settings.AppSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Vector;

public class DiverList extends SelectableHolder<DiveRecord2> {

	public Vector<DiveRecord2> divers = new Vector<DiveRecord2>();
	public long activeDiverId = -1;
	public int activeDiverIndex = -1;

	public void loadIds(String idList, ArrayList<DiveRecord2> dest) {
		if (idList!=null) {
			String[] ids = idList.split("[, ]+");
			// Parsing stops at the first empty token, so a list starting with a separator, such as
			// ", 5", loads nothing. A non-numeric id throws NumberFormatException out of
			// findByIdText.
			for (int i=0; i<ids.length && ids[i].length()>0; i++) {
				DiveRecord2 item = findByIdText(ids[i]);
				if (item != null) {
					dest.add(item);
				}
			}
		}
	}

	public int indexOf(DiveRecord2 diver) {
		return divers.indexOf(diver);
	}

	public void remove(DiveRecord2 diver) {
		divers.remove(diver);
	}

	public void setActiveDiver(DiveRecord2 current) {
		// Only the id changes; activeDiverIndex keeps its value.
		activeDiverId = current.timestamp;
	}

	public int getActiveIndex() {
		return activeDiverIndex;
	}

	public DiveRecord2 getSelected() {
		return current;
	}

	public int count() {
		return divers.size();
	}

	public void reset() {
		current = null;
		index = -1;
		DiveDatabase.getInstance().storeDivers(divers);
		refresh(null);
		// The pending position from load is applied once, after sorting, and then cleared.
		if (pendingIndex>=0 && pendingIndex<count()) {
			DiveRecord2 current = getAt(pendingIndex);
			setCurrent(current);
			pendingIndex = -1;
		}
	}

	
	public void clearAll() {
		divers.removeAllElements();
	}

	@Override
	public void updateIndex() {
		index = divers.indexOf(current); 
	}


	public long getActiveDiverId() {
		return activeDiverId;
	}


	public DiveRecord2 getAt(int index) {
		DiveRecord2 range = null;
        if (index>=0 && index<divers.size())
			range = divers.get(index);
		return range;
	}


	public void refresh(String filter) {
		// sort
		Collections.sort(divers);
		updateIndex();
		onChanged();
	}


	public void onChanged() {
	}


	public final DiveRecord2 findByIdText(String id) {
		DiveRecord2 diver = null;
		long serverId = Long.parseLong(id);
		for (int i=0; i<divers.size(); i++) {
			if (divers.get(i).timestamp == serverId) {
				diver = divers.get(i);
				break;
			}
		}
		return diver;
	}


	public boolean add(DiveRecord2 diver) {
		boolean unlimited = LogbookState.getInstance().selectedDiver!=null
			&& LogbookState.getInstance().selectedDiver.site!=null
			&& PurchaseManager.getInstance().checkFeature(LogbookState.getInstance().selectedDiver.site.notes, 0, 0, 0);
		
		boolean multipleDivers = PurchaseManager.getInstance().checkFeature("EXPORT_SYNC", 0, 0, 0);
		boolean multipleBuddies = PurchaseManager.getInstance().checkFeature("MULTIPLE_TANKS", 0, 0, 0);
		// Any unlocked feature or the multi-buddy setting removes the limit; otherwise a diver is
		// added only while fewer than maxBuddies are held.
		if (multipleDivers || AppSettings.multiBuddyEnabled || unlimited || multipleBuddies || divers.size()<AppSettings.maxBuddies) {
			divers.add(diver);
		}
		else
			return false;
		
		return true;
	}

	public DiveRecord2 findById(long timestamp) {
		int i=0;
		while (i<divers.size()) {
			DiveRecord2 record = divers.get(i);
			if (record.timestamp==timestamp)
				return record;
			i++;
		}
		return null;
	}
	
	public boolean hasSelectedCount(int count) {
		int size = 0;
		// The loop stops once count verified divers are found, so the result means at least count
		// are verified. For count 2 and flags T,F,T,T it stops after the third and returns true;
		// for count 0 it is true only when none is verified.
		for (int i=0; i<count() && (size<count || (count==0 && size==0)); i++) {
			if (getAt(i).verified)
				size++;
		}
		return size==count;
	}


	public void load(SharedPreferences pref) {
		index = pref.getInt("pref_seldiver", 0);
		pendingIndex = index;
		
		activeDiverIndex = pref.getInt("pref_activediver", 0);
		activeDiverId = pref.getLong("pref_activediverId", -1);
	}

	public void save(final SharedPreferences.Editor edit) {
		edit.putInt("pref_seldiver", index);
		edit.putLong("pref_activediverId", activeDiverId);
	}

}
