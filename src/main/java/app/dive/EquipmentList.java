/*
 * Keeps equipment items in a vector, sorts them and builds expandable groups over them for a list
 * view. reload fetches the selected diver's items from DiveDatabase, then refresh sorts them,
 * updates the selected index and rebuilds the groups. After that, loadSelectedSets fills each set
 * item's children from the ids in its remark. Items with a children list share one group titled
 * sectionTitle, and the others are grouped by type. The selected index is kept in preferences and
 * reapplied through pendingIndex once the items are loaded.
 */
package app.dive;

import android.content.SharedPreferences;

import app.dive.settings.AppSettings;
import app.ui.expandable.EquipmentSet;

import com.brilalix.divemateusb.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

public class EquipmentList extends SelectableHolder<EquipmentItem> {

	public Vector<EquipmentItem> equipment = new Vector<EquipmentItem>();
	public ExpandableNodeList groups = new ExpandableNodeList();
	public ArrayList<EquipmentSet> equipmentSets = new ArrayList<EquipmentSet>();
	
	public String sectionTitle;
	public String hintNextRevision = "";
	public String hintSerial = "";

	public EquipmentList() {
		// Without an application context, sectionTitle stays null and both hint texts stay empty.
		if (AppSettings.appContext != null) {
			AppSettings.appContext.getString(R.string.equipment_set);
			sectionTitle = AppSettings.appContext.getString(R.string.equipment_sets).toUpperCase();
			hintNextRevision = AppSettings.appContext.getString(R.string.diveequipment_hint_nextrevisiondate);
			hintSerial = AppSettings.appContext.getString(R.string.diveequipment_hint_serial);
		}
	}


	@Override
	public void updateIndex() {
		index = equipment.indexOf(current); 
	}
	
	public void loadIds(String idList, ArrayList<EquipmentItem> dest) {
		if (idList != null) {
			try {
				String[] ids = idList.split("[, ]+");
				for (int i=0; i<ids.length && ids[i].length()>0; i++) {
					EquipmentItem item = findByIdText(ids[i]);
					if (item != null) {
						// Items flagged expanded, which loadSelectedSets treats as sets, are
						// skipped here, so a set never lists another set. Ids that fail to parse
						// give no item.
						if (!item.expanded)
							dest.add(item);
					}
				}
			} catch (Exception e) {  }
		}
	}

	
	public final void loadSelectedSets() {
		for (int i=0; i<equipment.size(); i++) {
			EquipmentItem item = equipment.get(i);
			if (item.expanded) {
				loadIds(item.remark, item.children);
			}
		}
	}
	
	
	public int indexOf(EquipmentItem item) {
		return equipment.indexOf(item);
	}

	public void remove(EquipmentItem item) {
		equipment.remove(item);
	}

	public EquipmentItem getSelected() {
		return current;
	}

	public ArrayList<EquipmentSet> getSets() {
		return equipmentSets;
	}
	
	public int groupCount() {
		return groups.size();
	}

	public int count() {
		return equipment.size();
	}

	/**
	 * When the first item has a children list, the first set's items are left out of the count, so
	 * 10 items with 3 in the first set give 7.
	 */
	public int visibleCount() {
		int size = equipment.size();
		if (size>0) {
			if (equipment.get(0).children!=null) {
				List<?> list = equipmentSets.get(0).getItems();
				size -= list.size();
			}
		}
		return size;
	}

	
	public int firstSetSize() {
		int size = 0;
		if (equipment.size()>0) {
			if (equipment.get(0).children!=null) {
				List<?> list = equipmentSets.get(0).getItems();
				size = list.size();
			}
		}
		return size;
	}


	public void reload() {
		current = null;
		index = -1;
		clearAll();
		DiveDatabase.getInstance().exportDives(LogbookState.getInstance().selectedDiver, equipment, null, null);
		refresh(null);
		// Set members can only be resolved after the whole list is loaded, because loadIds looks
		// the ids up in equipment.
		loadSelectedSets();
		if (pendingIndex>=0 && pendingIndex<count()) {
			EquipmentItem current = getAt(pendingIndex);
			setCurrent(current);
			pendingIndex = -1;
		}
	}

	
	public void clearAll() {
		equipment.removeAllElements();
		groups.clear();
		equipmentSets.clear();
	}


	public boolean contains(EquipmentItem item) {
		return equipment.contains(item);
	}

	
	public void regroup() {
		groups.clear();
		equipmentSets.clear();
		ExpandableNode last = null;
		ExpandableNode lastNode = null;
		for (int i=0; i<equipment.size(); i++) {
			EquipmentItem item = equipment.get(i);
			item.locked = false;
			String group = groupKey(item);
			
			// A key already present starts no new group, and the item then joins the most recently
			// created node. Grouping therefore relies on the sort in refresh leaving items with
			// the same key next to each other.
			boolean newGroup = true;
			if (groups.size()>0 && groups.containsName(group))
				newGroup = false;
			
			if (newGroup) {
				lastNode = new ExpandableNode(group, i);
				groups.add(lastNode);
				equipmentSets.add(lastNode);
			}
			
			lastNode.children.add(item);
			// mark the last item of the previous group
			if (lastNode!=last && last!=null && last.children.size()>0) {
				last.children.get(last.children.size()-1).locked = true;
			}
			
			last = lastNode;
		}
		
		// closing entry after the last group
		groups.add(new ExpandableNode("---last---", equipment.size()));
	}


	public void collapseAll() {
		for (int i=0; i<groups.size(); i++)
			setExpanded(i, false);
	}

	
	public String labelAt(int position) {
		// Positions count only the visible items, which begin after the first set's items: with 3
		// of those, position 0 returns equipment[3].
		int offset = firstSetSize();
		EquipmentItem item = equipment.get(offset + position);
		return item.displayName + " (" + item.notes + " " + item.comment + ")";
	}


	public String groupName(int position) {
		ExpandableNode node = (ExpandableNode) groups.get(position);
		return node.title;
	}

	
	public final String groupKey(EquipmentItem item) {
		String key = "...";
		try {

			// Every item with a children list goes under sectionTitle; the others use their type,
			// and an item without a type falls back to "...".
			if (item.children!=null)
				key = sectionTitle;			
			else if (item.type!=null && !item.type.equals(""))
				key = item.type;
			
		} catch(Exception e) {
		}
		return key;
	}

	
	public void setExpanded(int position, boolean expanded) {
		ExpandableNode node = (ExpandableNode) groups.get(position);
		node.expanded = expanded;
	}


	public boolean add(EquipmentItem equip) {
		equipment.add(equip);
		return true;
	}

	
	public EquipmentItem findById(long serverId) {
		// Ids of 0 or below never match and give null.
		if (serverId==0) return null;
		EquipmentItem item = null;
		int index = 0;
		while (serverId>0 && index<equipment.size() && item==null) {
			if (equipment.get(index).serverId==serverId) {
				item = equipment.get(index);
			}
			index++;
		}
		return item;
	}

	
	public boolean hasSelectedCount(int count) {
		int size = 0;
		// As in the diver list, the early stop makes this true when at least count items are
		// selected, and for count 0 only when none is.
		for (int i=0; i<count() && (size<count || (count==0 && size==0)); i++) {
			if (getAt(i).selected)
				size++;
		}
		return size==count;
	}

	
	
	public void setGroupSelected(int index, boolean b) {
		// Indexes past the end are ignored; the closing entry that regroup appends counts as a
		// group here.
		if (index<groups.size()) {
			ExpandableNode e = (ExpandableNode) groups.get(index);
			e.highlighted = b;
		}
	}
	
	public void setAllGroupsSelected(boolean b) {
		for (int i=0; i<groups.size(); i++) {
			ExpandableNode e = (ExpandableNode) groups.get(i);
			e.highlighted = b;
		}
	}
	
	public EquipmentItem getAt(int index) {
		EquipmentItem item = null;
        if (index>=0 && index<equipment.size())
			item = equipment.get(index);
		return item;
	}


	public int groupIndex(int index) {
		int depth = -1;
		if (index<groups.size()) {
			ExpandableNode e = (ExpandableNode) groups.get(index);
			depth = e.depth;
		}
		return depth;
	}

	public boolean isGroupSelected(int index) {
		return (index<groups.size() && ((ExpandableNode) groups.get(index)).highlighted);
	}

	
	public void search(String text, Collection<EquipmentItem> result) {
		// An item is added only when each keyword is found in one of its fields. A keyword
		// contained in either hint text counts as found for every item. An empty query splits into
		// one empty keyword, which every string contains, so it returns all items.
		String query = text.toLowerCase().trim();
		String[] keywords = query.split("[ ,.;/]+");
		if (keywords!=null) {
			for (int i=0; i<equipment.size(); i++) {
				EquipmentItem e = equipment.get(i);
				int size = 0;
				EquipmentItem last = null;
				for (int j=0; j<keywords.length; j++) {
					if ((e.title!=null && e.title.toLowerCase().contains(keywords[j]))
							|| (e.displayName!=null && e.displayName.toLowerCase().contains(keywords[j]))
							|| (e.type!=null && e.type.toLowerCase().contains(keywords[j]))
							|| (e.notes!=null && e.notes.toLowerCase().contains(keywords[j]))
							|| (e.comment!=null && e.comment.toLowerCase().contains(keywords[j]))
							|| (e.manufacturer!=null && e.manufacturer.toLowerCase().contains(keywords[j]))
							|| hintNextRevision.toLowerCase().contains(keywords[j])
							|| hintSerial.toLowerCase().contains(keywords[j])
							) {
						size++;
						last = e;
					}
				}
				if (last!=null && keywords.length==size) {
					result.add(last);
				}
			}
		}
	}
	

	public void load(SharedPreferences pref) {
		index = pref.getInt("pref_selequipment", 0);
		pendingIndex = index;
	}
	
	public void save(final SharedPreferences.Editor edit) {
		edit.putInt("pref_selequipment", index);
	}

	public void refresh(String filter) {
		// Sorting first keeps the selected index and the groups in step with the new order.
		Collections.sort(equipment);
		updateIndex();
		regroup();
	}

	
	public final EquipmentItem findByIdText(String id) {
		EquipmentItem item = null;
		try {
			// Unlike the diver list, a non-numeric id gives null instead of throwing.
			long serverId = Long.parseLong(id);
			for (int i=0; i<equipment.size(); i++) {
				if (equipment.get(i).serverId==serverId) {
					item = equipment.get(i);
					break;
				}
			}
		} catch(Exception e) {}
		return item;
	}


}
