/*
 * Holds the places behind a sectioned, expandable list. Places are loaded from the database,
 * sorted, and then grouped into PlaceGroup sections whose key depends on Place.sortMode. sortBy
 * sorts the list, refreshes the selected index and rebuilds groups and sectionItems, so code that
 * replaces or edits places must run sortBy or rebuildSections before it reads sections. The
 * selected place lives in the SelectableHolder fields current and index; its id is stored by load
 * and save and re-applied by restoreSelection after an import. addPlace, removePlace, clearAll,
 * restoreSelection and sortBy are synchronized on this object; the other methods are not.
 */
package app.dive;

import android.content.SharedPreferences;

import app.dive.settings.AppSettings;

import com.brilalix.divemateusb.Place;
import com.brilalix.divemateusb.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import app.ui.expandable.EquipmentSet;

public class PlaceList extends SelectableHolder<Place> {

	public ArrayList<Place>        places        = new ArrayList<Place>();
	/**
	 * Section groups in list order, followed by the sentinel that rebuildSections appends, so this
	 * list holds one more entry than sectionItems.
	 */
	public NamedList      groups        = new NamedList();
	public ArrayList<EquipmentSet>  sectionItems  = new ArrayList<EquipmentSet>();

	public long savedSelectedId = 0; // place to select on restart
	public long pendingSelectId = 0; // place to select after import

	// place list sort order
	public String         sortSpec      = DiveDatabase.sortOrder;
	/**
	 * Scratch buffer for getSortKey in rating mode; its length is reset at the start of each key.
	 */
	public StringBuilder   keyBuilder    = new StringBuilder();

	// add place
	public synchronized boolean addPlace( Place item ) {
		places.add( item);
		return true;
	}

	// return index of specific place
	public int indexOfPlace( Place place ) {
		return places.indexOf(place);
	}

	// name of section
	public String getSectionName( int index ) {
		PlaceGroup g = (PlaceGroup) groups.get(index); 
		return g.name;
	}

	// delete specific place
	public synchronized void removePlace( Place place ) {
		places.remove( place );
	}

	// return selected place
	public Place getSelectedPlace() { 
		return current; 
	}

	// section items
	public ArrayList<EquipmentSet> getSectionItems() {
		return sectionItems;
	}

	// section count
	public int getSectionItemCount() {
		return sectionItems.size();
	}

	// place count
	public int getPlaceCount() {
		return places.size();
	}

	// sort spec
	public String getSortSpec() {
		return sortSpec;
	}

	public synchronized void restoreSelection() {
	    
        // clear selection
	    PlaceList current = this;
	    // current and index are cleared before the reload so that a place object from before the
	    // import does not stay selected.
	    current.current = null;
	    current.index = -1;

	    // reload places from the database
	    DiveDatabase.getInstance().importPlaces( current.places, null, null, true );
	    // pendingSelectId is applied only once and then reset to 0, where 0 means nothing is
	    // pending.
	    if ( pendingSelectId > 0 ) {
	        selectById( pendingSelectId );
	        pendingSelectId = 0;
	    }
	}

	// clear list
	public synchronized void clearAll() {

		// clear groupby tables first
		places.clear();
		groups.clear();
		sectionItems.clear();
	}

	// update current index
	@Override
	public void updateIndex() {
		// index becomes -1 when current is not in the list.
		index = places.indexOf( current );
	}

	// re-establish section indices
	public void rebuildSections() {

		// clear groupby tables first
		groups.clear();
		sectionItems.clear();

		// re-build groupby tables
		PlaceGroup group = null;
		// Example in mode 1 with sorted sites Alpha, Arch, Blue: the keys are A, A, B, which give
		// group A starting at 0 with Alpha and Arch, group B starting at 2 with Blue, and a
		// sentinel at 3. Arch and Blue are flagged lastInGroup.
		PlaceGroup last  = null;
		for (int n=0; n<places.size(); n++ ) {
			Place item = places.get(n);
			// Every flag is reset first, so only the final place of each group ends up marked.
			item.lastInGroup = false;
			String key = getSortKey(item); // sort key
			// A group is created only for a key that has no group yet; otherwise the place joins
			// the group created most recently.
			if ( groups.size() == 0 || !groups.containsName(key) ) {
				group = new PlaceGroup(key, n);
				groups.add( group );			
				sectionItems.add( group );
			}
			if ( group != null ) {
				group.places.add(item);
			}

			// When the group changes, the final place of the previous group is marked.
			if ( last != group && last != null ) {
				if ( last.places.size() > 0 ) {
					last.places.get( last.places.size() - 1 ).lastInGroup = true;
				}
			}
			last = group;
		}
		// The loop marks a group only when the next group begins, so the final group is marked
		// here.
		if ( last != null && last.places.size() > 0 ) {
			last.places.get( last.places.size() - 1 ).lastInGroup = true;
		}

		// sentinel group after the last place
		groups.add( new PlaceGroup("---last---", places.size() ) );
	}

	public boolean isSectionExpanded(int sectionIndex) {
		// Reads the group's selected flag, which setSectionExpanded and setAllExpanded write; any
		// index at or past groups.size() gives false.
		return sectionIndex < groups.size() ? ((PlaceGroup)groups.get(sectionIndex)).selected : false;
	}

	// find place by id
	public Place findById(long id) {
		Place result = null;
		// Ids of 0 or below never match: 0 returns at once and negative ids fail the loop
		// condition.
		if ( id == 0 ) return null;
		for (int n = 0; id > 0 && n < places.size() && result == null; n++) {
			if (places.get(n).id == id) {
				result = places.get(n);
			}
		}
		return result;
	}

	// select place by id
	public void selectById(long id) {
		// When no place has the id, current and index stay as they were.
		for (int n = 0; id > 0 && n < places.size(); n++) {
			if (places.get(n).id == id) {
				current = places.get(n);
				index = n;
				break;
			}
		}
	}

	public Place getPlace( int index ) {
		if ( index < 0 || index >= places.size() )
			return null;     		
		return places.get(index);
	}

	// collapse all sections
	public void collapseAll() {
		// Clears the expanded flag of each group, the sentinel included.
		for (int n=0; n<groups.size(); n++) {
			setSectionChecked( n, false );
		}
	}

	public boolean isPlaceSelected(int rowIndex) {

		// loop though sites
		int cnt = 0;
		// Counts places whose selected flag is set, stopping once the count passes rowIndex, and
		// returns true when the count equals rowIndex. Example: with two selected places, rowIndex
		// 2 gives true and rowIndex 1 gives false.
		for (int n=0; n<getPlaceCount() && cnt<=rowIndex; n++) {
			if ( getPlace(n).selected ) {
				cnt++;
			}
		}
		return cnt == rowIndex ? true : false;
	}

	public int getSectionPosition(int sectionIndex) {
		// Returns the group's level field, or -1 for any index at or past groups.size().
		return sectionIndex < groups.size() 
				? ((PlaceGroup)groups.get(sectionIndex)).level : -1;         
	}

	public void setSectionChecked(int p, boolean expanded) {
		// Writes the expanded flag, which is separate from the selected flag read by
		// isSectionExpanded; p must be a valid group index.
		PlaceGroup g = (PlaceGroup) groups.get(p); 
		g.expanded = expanded;
	}

	// set sort mode
	public synchronized void sortBy( String sortSpec ) {

		// A null spec keeps the stored spec and only re-sorts.
		if ( sortSpec != null ) {
			this.sortSpec = sortSpec; 
			onSortChanged();		
		};

		// sort list
		Collections.sort(places);
		// Sorting uses Place's natural order. The selected place is then found again at its new
		// position, and the sections are regrouped because groups take places in list order.
		updateIndex();

		rebuildSections();
	}

	public void setSectionExpanded (int p, boolean selected) {
		// Indices at or past groups.size() are ignored.
		if  ( p < groups.size() ) {
			((PlaceGroup) groups.get(p)).selected = selected;
		};
	}

	public void setAllExpanded (boolean selected) {
		for (int n=0; n<groups.size(); n++) {
			((PlaceGroup) groups.get(n)).selected = selected;
		}
	}

	public void setPlaces(Collection<Place> collection) {
		// Copies the collection into a new list. Sections and index stay as they were until sortBy
		// or rebuildSections runs.
		places = new ArrayList<Place> (collection);
	}

	public void searchPlaces(String queryString, Collection<Place> sites) {
		// The lowercased, trimmed query is split on runs of spaces, commas, periods, semicolons
		// and slashes, and matching places are appended to sites.
		queryString = queryString.toLowerCase().trim();
		String tokens[] = queryString.split("[ ,.;/]+");
		if (tokens == null) {
			return;
		}
		for (int idx = 0; idx < places.size(); idx++) {
			int matches = 0;
			Place dv = places.get(idx);
			// Each token must occur in at least one of notes, site, region, country or water name.
			// The first token found in none of them ends the loop, which leaves matches short of
			// tokens.length.
			for (int n = 0; n < tokens.length; n++) {
				if (dv.notes != null
						&& dv.notes.toLowerCase().contains(tokens[n]))
					matches++;
				else if (dv.site != null
						&& dv.site.toLowerCase().contains(tokens[n]))
					matches++;
				else if (dv.region != null
						&& dv.region.toLowerCase().contains(tokens[n]))
					matches++;
				else if (dv.country != null
						&& dv.country.toLowerCase().contains(tokens[n]))
					matches++;
				else if (dv.waterName != null
						&& dv.waterName.toLowerCase().contains(tokens[n]))
					matches++;
				else
					break;
			}
			// Example: the query "Red Sea, Egypt" gives the tokens red, sea and egypt. A place
			// with region "Red Sea" and country "Egypt" matches all three and is added.
			if (matches > 0 && tokens.length == matches) {
				sites.add(dv);
			}
		}
	}
	
	// load parameters
	public void load (SharedPreferences preferences) {
		savedSelectedId = preferences.getLong ("pref_selplaceid", 0);
		// Copying the saved id into pendingSelectId lets restoreSelection select that place once
		// places have been imported.
		pendingSelectId = savedSelectedId; // re-select after import
		sortSpec = preferences.getString("pref_sortplace", "Country COLLATE NOCASE ASC, Place COLLATE NOCASE ASC" );
		onSortChanged();
		// Sort mode and order fall back to the current static values when their keys are absent.
		Place.sortMode = preferences.getInt("pref_sortplace_idx", Place.sortMode);
		Place.sortOrder  = preferences.getInt("pref_sortplace_order", Place.sortOrder);
	}
			
	// save parameters
	public void save (SharedPreferences.Editor editor) {
		// When nothing is selected, the previously loaded id is written back.
		if (current != null)
			savedSelectedId = current.id;
		editor.putLong  ("pref_selplaceid", savedSelectedId);
		editor.putString("pref_sortplace", sortSpec);
		editor.putInt("pref_sortplace_idx", Place.sortMode);
		editor.putInt("pref_sortplace_order", Place.sortOrder);
	}

	public final void onSortChanged() {
    }

	// create key for sort mode: 0 country, 1 site initial, 2 region, 3 water name, 4 rating
	public final String getSortKey(Place item) {
		
		// Mode 0 keys on country, 1 on the uppercased first letter of site, 2 on region, 3 on
		// water name and 4 on rating. A missing or empty field, or an unknown mode, gives "...".
		// Example: site "coral garden" in mode 1 gives "C".
		if (Place.sortMode == 0) {
			if (item.country != null && !item.country.equals(""))
				return item.country;
		} else if (Place.sortMode == 1) {
			if (item.site != null && item.site.length() > 0)
				return item.site.substring(0, 1).toUpperCase();
		} else if (Place.sortMode == 2) {
			if (item.region != null && !item.region.equals(""))
				return item.region;
		} else if (Place.sortMode == 3) {
			if (item.waterName != null && !item.waterName.equals(""))
				return item.waterName;
		} else if (Place.sortMode == 4) {
			// Example: rating 3 gives "3 " followed by the localized stars text. The singular
			// string is used only for a rating of exactly 1, and AppSettings.mainActivity must be
			// set.
			keyBuilder.setLength(0);
			keyBuilder.append(item.rating);
			keyBuilder.append(' ');
			keyBuilder.append(AppSettings.mainActivity
					.getString(item.rating == 1 ? R.string.star
							: R.string.stars));
			return keyBuilder.toString();
		}
		return "...";
	}
	
};
