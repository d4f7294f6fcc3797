/*
 * Holds the logbook's dive list along with a selection and a set of headed groups built over that
 * list. restoreSelection reloads the list from DiveDatabase in the current sort order and
 * reapplies a position saved by loadPreferences. rebuildGroups then splits the loaded dives into
 * groups keyed by the sort choice in SortDialogFragment.selectedIndex, records each group's first
 * position and flags each group's last dive. findDivesMatching filters the same list by free text.
 * The sort index and direction are static fields of SortDialogFragment, and savePreferences writes
 * the keys loadPreferences reads.
 */
package app.dive;

import android.content.SharedPreferences;

import app.dialogs.SortDialogFragment;
import app.dive.settings.AppSettings;
import app.ui.expandable.EquipmentSet;

import com.brilalix.divemateusb.Dive;
import com.brilalix.divemateusb.DiveMateActivity;
import com.brilalix.divemateusb.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Vector;

/**
 * Selection state (current, index, pendingIndex) comes from SelectableHolder; this class supplies
 * the dive list those values point into.
 */
public class GalmeDex extends SelectableHolder<Dive> {
	
	public Vector<Dive> m_Dives;
	/**
	 * Group headers in display order; after rebuildGroups the last element is a sentinel group, so
	 * getGroupCount is one more than the number of real groups.
	 */
	public TankList m_Groups;
	/**
	 * Same groups as m_Groups but without the trailing sentinel.
	 */
	public ArrayList<EquipmentSet>	m_GroupItems;
	/**
	 * Sort clause passed to loadDives; rebuildGroups also checks it for "Number  DESC".
	 */
	public String m_Sql;
	/**
	 * Scratch buffer shared by all key building; each use starts with setLength(0) and copies the
	 * key out with toString before the next dive.
	 */
	public StringBuilder m_StrTmp;
	/**
	 * Label arrays indexed by dive.deco and tankConfig; they stay null when no application context
	 * exists at construction.
	 */
	public String[] m_StrHint_deco;
	public String[] m_StrHint_tank;
//----------------------------------------------
	public GalmeDex() {
		super();
		m_Dives = new Vector<Dive>();
		m_Groups = new TankList();
		m_GroupItems = new ArrayList<EquipmentSet>();
		m_Sql = DiveDatabase.sortOrder;
		m_StrTmp = new StringBuilder();
		if (AppSettings.appContext != null) {
			m_StrHint_deco = AppSettings.appContext.getResources().getStringArray(R.array.diveinfo_hint_deco);
			m_StrHint_tank = AppSettings.appContext.getResources().getStringArray(R.array.diveinfo_hint_tankconfiguration);
		}
	};
	
	// Selects the dive (null clears the selection); the list itself is filled by loadDives.
	public synchronized boolean addDive(Dive dive){
		setCurrent(dive);
		return true;
	}
	
	public int indexOfDive(Dive dive){
		return m_Dives.indexOf(dive);
	}
	
	public synchronized void removeDive(Dive dive){
		m_Dives.remove(dive);
	}
	
	/**
	 * Clears the checked flag of every group in m_Groups, the sentinel included.
	 */
	public void deselectAllGroups(){
		for (int i=0; i<getGroupCount(); i++)	setGroupExpanded(i,false);
	}
	
	public Dive getSelectedDive(){
		return current;
	}	

	public ArrayList<EquipmentSet> getGroupItems(){
		return m_GroupItems;
	}
	
	public int getGroupCount(){
		return m_Groups.size();
	}
	
	public int getDiveCount(){
		return m_Dives.size();
	}
	
	public String getSortOrder(){
		 return m_Sql;
	}
	
	/**
	 * Clears the selection before reloading so no reference to a dive from the old list survives.
	 */
	public synchronized void restoreSelection() {
		// Reload dives
		current = null;
		index = -1;
		// Refills m_Dives for the selected diver in the order given by m_Sql.
		DiveDatabase.getInstance().loadDives(LogbookState.getInstance().selectedDiver, m_Dives, m_Sql, null);
		// Handle pending selection index
		if ((pendingIndex>=0) && (pendingIndex<getDiveCount())) {
			// pendingIndex is applied once and reset, so a later reload does not jump back to it;
			// if it is out of range (e.g. 5 with three dives loaded), nothing is selected and it
			// is kept.
			addDive(getDive(pendingIndex));
			pendingIndex = -1;
		}
	}
	
	public synchronized void clearAll(){
		m_Dives.removeAllElements();
		m_Groups.clear();
		m_GroupItems.clear();
	}
	
	@Override
	public void updateIndex(){
		// Gives -1 when current is not in the list, because Vector.indexOf returns -1 then.
		index = m_Dives.indexOf(current);
	}
	
	/**
	 * Linear scan that returns the first dive with the id, or null.
	 */
	public Dive findById(long id){
		for (int i=0; i<m_Dives.size(); i++) {
			Dive dive = (Dive) m_Dives.get(i);
			if (dive.id==id)
				return dive;
		}
		return null;
	}	
	
	
	public void setGroupExpanded(int groupPosition, boolean isExpanded){
		((DiveGroup)m_Groups.get(groupPosition)).checked = isExpanded;
	}
	
	/**
	 * Any out-of-range position, negative included, gives null instead of throwing.
	 */
	public Dive getDive(int index){
		return (index>=0 && index < m_Dives.size()) ? m_Dives.get(index) : null;
	}

	/**
	 * Reads the expandable flag; positions at or past the end give false.
	 */
	public boolean isGroupChecked(int gpos){
		return (gpos<m_Groups.size() && ((DiveGroup)m_Groups.get(gpos)).expandable) ? true : false;
	}

	public String getGroupTitle(int groupPosition){
		return ((DiveGroup)m_Groups.get(groupPosition)).title;
	}
	
	
	/**
	 * Clears both group lists and builds one group per distinct key in first-seen order, each
	 * remembering the position of its first dive; sort choices with no grouping leave only the
	 * sentinel.
	 */
	public void rebuildGroups(){
		DiveGroup group = null;
		DiveGroup groupPrev = null;
		String key = "";
		 // Keyed lookup lets a dive join the group made for an earlier dive with the same key even
		 // when the two are not adjacent.
		 LinkedHashMap<String, DiveGroup> hash = new LinkedHashMap<String, DiveGroup>();
		 m_Groups.clear();
		 m_GroupItems.clear();
		//Rebuild groups
		synchronized (m_Dives) {
			for (int i=0; i<m_Dives.size(); i++){
				Dive dive = m_Dives.get(i);
				dive.lastInGroup = false;
				// The "..." fallback is used only by country grouping.
				String country = dive.country!=null && !dive.country.equals("") ? dive.country : "...";
				String divetype = null;
				LogbookState logbook = LogbookState.getInstance();
				divetype  = logbook.getDiveTypeName(dive.diveType);
				if (divetype==null || divetype.equals(""))	divetype = "...";
				// An exception while building a key, such as an index outside a label array, skips
				// adding this dive, and the loop goes on.
				try {
					// Create groups
					if (SortDialogFragment.selectedIndex==3) {
						// Key is the site, plus ", country" when the site is not empty.
						key = dive.getSite();
						if (!dive.getSite().isEmpty()) key = key + ", " + dive.getCountry();
						group = hash.get(key);
						if (group==null) {
							// The position i of the group's first dive becomes its index, which
							// getGroupFirstIndex returns.
							group = new DiveGroup(key, i);
							hash.put(key, group);
							m_Groups.add(group);
							m_GroupItems.add(group);
						}
					}
					else
					if (SortDialogFragment.selectedIndex==2) {
						group = hash.get(country);
						if (group==null) {
							group = new DiveGroup(country, i);
							hash.put(country, group);
							m_Groups.add(group);
							m_GroupItems.add(group);
						}				
					}
					else
					if (SortDialogFragment.selectedIndex==4) {
						group = hash.get(divetype);
						if (group==null) {
							group = new DiveGroup(divetype, i);
							hash.put(divetype, group);
							m_Groups.add(group);
							m_GroupItems.add(group);
						}			
					}
					else
					if (SortDialogFragment.selectedIndex==9) {
						m_StrTmp.setLength(0);
						// Dives with the same number share a group.
						m_StrTmp.append("#"); m_StrTmp.append(dive.number);
						key = m_StrTmp.toString();
						group = hash.get(key);
						if (m_Groups.size()==0 || group==null) {
							group = new DiveGroup(key, i);
							hash.put(key, group);
							m_Groups.add(group);
							m_GroupItems.add(group);
						}
						
					}
					else
					if (SortDialogFragment.selectedIndex==0) {
						m_StrTmp.setLength(0);
						// Month label comes from the main activity's monthNames, indexed by
						// dive.month.
						m_StrTmp.append(((DiveMateActivity)AppSettings.mainActivity).monthNames[dive.month]); 
						m_StrTmp.append(' ');
						m_StrTmp.append(dive.year);
						key = m_StrTmp.toString();
						group = hash.get(key);
						if (m_Groups.size()==0 || group==null) {
							group = new DiveGroup(key, i);
							hash.put(key, group);
							m_Groups.add(group);
							m_GroupItems.add(group);
						}
					}
					else
					if (SortDialogFragment.selectedIndex==1) {
						m_StrTmp.setLength(0);
						m_StrTmp.append(dive.year);
						key = m_StrTmp.toString();
						group = hash.get(key);
						if (m_Groups.size()==0 || group==null) {
							group = new DiveGroup(key, i);
							hash.put(key, group);
							m_Groups.add(group);
							m_GroupItems.add(group);
						}
					}
					else
					if (SortDialogFragment.selectedIndex==8) {
						m_StrTmp.setLength(0);
						m_StrTmp.append(dive.rating);
						m_StrTmp.append(' ');
						// Only a rating of exactly 1 takes the singular label, giving e.g. "1
						// star" and "3 stars".
						m_StrTmp.append(AppSettings.mainActivity.getString(dive.rating==1 ? R.string.star : R.string.stars));
						key = m_StrTmp.toString();
						group = hash.get(key);
						if (m_Groups.size()==0 || group==null) {
							group = new DiveGroup(key, i);
							hash.put(key, group);
							m_Groups.add(group);
							m_GroupItems.add(group);
						}
					}
					else
					if (SortDialogFragment.selectedIndex==10) {
						group = hash.get(m_StrHint_deco[dive.deco]);
						if (m_Groups.size()==0 || group==null) {
							group = new DiveGroup(m_StrHint_deco[dive.deco], i);
							hash.put(m_StrHint_deco[dive.deco], group);
							m_Groups.add(group);
							m_GroupItems.add(group);
						}
					}
					else
					if (SortDialogFragment.selectedIndex==11) {
						// Without the MULTIPLE_TANKS feature, the loop below stops after the first
						// tank.
						boolean licensed = PurchaseManager.getInstance().checkFeature("MULTIPLE_TANKS",0,0,0);
						m_StrTmp.setLength(0);
						// The key starts with the loop position and a space, so keys never repeat
						// and each dive gets a group of its own.
						m_StrTmp.append(i);
						m_StrTmp.append(" ");
						for (int k=0; k<dive.tanks.size(); k++){
							if (k>0 && !licensed) break;
							if (k>0) m_StrTmp.append(", ");
							TankInfo tank = dive.tanks.get(k);
							m_StrTmp.append(m_StrHint_tank[tank.tankConfig]);
							m_StrTmp.append(" ");
							tank.writeDetailedLabel(m_StrTmp, false);
						}
						key = m_StrTmp.toString();
						group = hash.get(key);
						if (m_Groups.size()==0 || group==null) {
							group = new DiveGroup(key, i);
							hash.put(key, group);
							m_Groups.add(group);
							m_GroupItems.add(group);
						}
						
					}
					else
					if (SortDialogFragment.selectedIndex==6) {
						// Rounds down to a whole 10 m and adds 10, e.g. 23.7 m gives (23/10)*10+10
						// = 30, so the key is "< 30m".
						int depth = ((int)dive.maxDepth / 10) * 10 + 10;
						m_StrTmp.setLength(0);
						m_StrTmp.append("< ");
						m_StrTmp.append(depth);
						m_StrTmp.append('m');
						key = m_StrTmp.toString();
						group = hash.get(key);
						if (m_Groups.size()==0 || group==null) {
							group = new DiveGroup(key, i);
							hash.put(key, group);
							m_Groups.add(group);
							m_GroupItems.add(group);
						}
					}
					else
					if (SortDialogFragment.selectedIndex==7) {
						// Same bucketing in 15 min steps, e.g. 40 gives (40/15)*15+15 = 45, key "<
						// 45min".
						int duration = ((int)dive.duration / 15) * 15 + 15;
						m_StrTmp.setLength(0);
						m_StrTmp.append("< ");
						m_StrTmp.append(duration);
						m_StrTmp.append("min");
						key = m_StrTmp.toString();
						group = hash.get(key);
						if (m_Groups.size()==0 || group==null) {
							group = new DiveGroup(key, i);
							hash.put(key, group);
							m_Groups.add(group);
							m_GroupItems.add(group);
						}
					}
					else
					if (m_Sql.contains("Number  DESC")){
						key = "Number";
						group = hash.get(key);
						if (m_Groups.size()==0 || group==null) {
							group = new DiveGroup(key, i);
							hash.put(key, group);
							m_Groups.add(group);
							m_GroupItems.add(group);
						}
					}
					else
					if (SortDialogFragment.selectedIndex==5) {
						m_StrTmp.setLength(0);
						if (dive.number==0) m_StrTmp.append("#0");
						else {
							// Twenty-number ranges: 45 gives (44/20)*20 = 40 and key "#41 - #60",
							// 20 gives "#1 - #20"; number 0 gets its own "#0" key.
							int mod = ((dive.number-1) / 20)*20;
							m_StrTmp.append("#");
							m_StrTmp.append(mod+1);
							m_StrTmp.append(" - #");
							m_StrTmp.append(mod+20);
						}
						key = m_StrTmp.toString();
						group = hash.get(key);
						if (m_Groups.size()==0 || group==null) {
							group = new DiveGroup(key, i);
							hash.put(key, group);
							m_Groups.add(group);
							m_GroupItems.add(group);
						}
					}
					else {
						// No grouping for this sort order
						continue;
					}
					// The continue above skips this and the last-in-group step, so an ungrouped
					// dive leaves groupPrev as it was.
					group.dives.add(dive);
				}
				catch (Exception ex){
					
				}
				// Set last in group
				if (groupPrev!=group && groupPrev!=null){
					// When consecutive dives fall in different groups, the dive last added to the
					// previous group is flagged as its end.
					if (groupPrev.dives.size()>0) {
						groupPrev.dives.get(groupPrev.dives.size()-1).lastInGroup = true;
					}
				}
				groupPrev = group;
			}
			// The loop cannot flag the final group, since no change of group follows it.
			if (groupPrev!=null && groupPrev.dives.size()>0) {
				groupPrev.dives.get(groupPrev.dives.size()-1).lastInGroup = true;
			}
			//Add extra group for last selectable item
			group = new DiveGroup("---last---", m_Dives.size());
			m_Groups.add(group);
		}
	}	

	/**
	 * Copies into a new Vector, so later changes to the passed collection do not reach the list;
	 * groups are not rebuilt here.
	 */
	public synchronized void setDives(Collection<Dive> dives){
		m_Dives = new  Vector<Dive>(dives);
	}
	
	public void setSortOrderName(String name){
		m_Sql = name;
	}
	
	/**
	 * Gives -1 for positions at or past the end.
	 */
	public int getGroupFirstIndex(int gpos) {
		return (gpos<m_Groups.size()) ?  ((DiveGroup)m_Groups.get(gpos)).index : -1;
	}
	
	public void setGroupChecked(int gpos, boolean checked){
		if (gpos<m_Groups.size())
			((DiveGroup)m_Groups.get(gpos)).expandable = checked;
	}

	public void setAllGroupsChecked(boolean checked){
		for (int i=0; i<m_Groups.size(); i++)
			((DiveGroup)m_Groups.get(i)).expandable = checked;
	}
	
	/**
	 * Appends without clearing the target.
	 */
	public void copyDivesInto(Collection<Dive> dives){
		dives.addAll(m_Dives);
	}
	
	/**
	 * Adds each dive that matches every search token in at least one text field,
	 * case-insensitively.
	 */
	public void findDivesMatching(String search, Collection<Dive> result){
		String pattern = search.toLowerCase().trim();
		String[] fields;
		StringBuilder sb = new StringBuilder();
		// Splits on runs of spaces, commas, periods, semicolons and slashes, e.g. "Reef, 2019"
		// gives "reef" and "2019".
		fields = pattern.split("[ ,.;/]+");
		if (fields != null) {
			for (int i=0; i<m_Dives.size(); i++){
				boolean found=true;
				int num = 0;
				Dive dive = m_Dives.get(i);
				Dive matched = null;
				for (int fld=0; fld<fields.length; fld++){
					// The dive number is compared as decimal text, so the token "12" matches dive
					// 112.
					found=
							dive.getDate().toLowerCase().contains(fields[fld]) ||
							dive.getTime().toLowerCase().contains(fields[fld]) ||
							dive.getNotes().toLowerCase().contains(fields[fld]) ||
							dive.getSite().toLowerCase().contains(fields[fld]) ||
							dive.getRegion().toLowerCase().toLowerCase().contains(fields[fld]) ||
							dive.getCountry().toLowerCase().contains(fields[fld]) ||
							dive.getWatername().toLowerCase().contains(fields[fld]) ||
							Integer.toString(dive.number).contains(fields[fld]) ||
							dive.getMaxDepth().toLowerCase().contains(fields[fld]) ||
							dive.getAvgDepth().toLowerCase().contains(fields[fld]) ||
							dive.getDuration(sb).toLowerCase().contains(fields[fld])
							;
					if (!found) found = ((dive.divesuit!=null) ? dive.divesuit.toLowerCase().contains(fields[fld]) : false);
					if (!found) found = ((dive.weather!=null) ? dive.weather.toLowerCase().contains(fields[fld]) : false);
					if (!found) found = ((dive.visibility!=null) ? dive.visibility.toLowerCase().contains(fields[fld]) : false);
					if (!found) found = ((dive.current!=null) ? dive.current.toLowerCase().contains(fields[fld]) : false);
					if (!found) found = ((dive.waves!=null) ? dive.waves.toLowerCase().contains(fields[fld]) : false);
					if (!found) found = ((dive.boat!=null) ? dive.boat.toLowerCase().contains(fields[fld]) : false);
					if (!found) found = ((dive.buddy!=null) ? dive.buddy.toLowerCase().contains(fields[fld]) : false);
					if (!found) {
						// A matching buddy counts once
						for (int bud=0; bud<dive.buddies.size(); bud++){
							String name = dive.buddies.get(bud).name;
							if (name!=null && name.toLowerCase().contains(fields[fld])) {
								found = true;
								break;
							}
						}
					}
					if (!found) found = ((dive.diveMaster!=null) ? dive.diveMaster.toLowerCase().contains(fields[fld]) : false);
					if (!found) found = ((dive.shopBase!=null) ? dive.shopBase.toLowerCase().contains(fields[fld]) : false);
					if (!found) found = dive.getRespMinVol().toLowerCase().contains(fields[fld]);
					// Dive type is resolved to its name through LogbookState before comparing.
					if (!found) {
						String divetype = LogbookState.getInstance().getDiveTypeName(dive.diveType);
						found = (divetype!=null) ? divetype.toLowerCase().contains(fields[fld]) : false;
					}
					if (!found) found = dive.getWeight().toLowerCase().contains(fields[fld]);
					if (!found) found = dive.getTempBottom().toLowerCase().contains(fields[fld]);
					if (!found) found = dive.getTempSurface().toLowerCase().contains(fields[fld]);
					if (!found) found = dive.getMinSkinTemp().toLowerCase().contains(fields[fld]);
					if (!found) found = dive.getMaxSkinTemp().toLowerCase().contains(fields[fld]);
					if (!found) found = dive.getMinHeartRate().toLowerCase().contains(fields[fld]);
					if (!found) found = dive.getMaxHeartRate().toLowerCase().contains(fields[fld]);
					if (!found) found = dive.getAvgHeartRate().toLowerCase().contains(fields[fld]);
					if (!found) {
						for (int eq=0; eq<dive.equipment.size(); eq++){
							EquipmentItem item = dive.equipment.get(eq);
							if (item==null) continue;
							if ((item.displayName!=null && item.displayName.toLowerCase().contains(fields[fld])) ||
									(item.type!=null && item.type.toLowerCase().contains(fields[fld]))) {
								found = true;
								break;
							}
						}
						// Equipment, tank name and picture comment matches share the count below.
						// When none matches, continue skips it.
						for (int k=0; !found && k<dive.tanks.size(); k++){
							TankInfo info = dive.tanks.get(k);
							if (info!=null && info.name!=null && info.name.toLowerCase().contains(fields[fld])) {
								found = true;
								break;
							}
						}
						if (!found && dive.pictures!=null) {
							for (int k=0; k<dive.pictures.size(); k++){
								Entry pic = dive.pictures.get(k);
								found = (pic!=null && pic.userComment!=null) ? pic.userComment.toLowerCase().contains(fields[fld]) : false;
								if (found) break;
							}
						}
						if (!found) continue;
					}						
					num++;
					matched = dive;
				}
				// num counts matched tokens, so for "reef 2019" a dive is added only when both
				// tokens match, possibly in different fields.
				if (matched!=null && fields.length==num) {
					result.add(matched);
				}
			}
		}
	}
	
	public void loadPreferences(SharedPreferences prefs){
		// The saved position seeds both index and pendingIndex, and restoreSelection selects it
		// once dives are loaded; with no saved value, 0 selects the first dive.
		index = pendingIndex = prefs.getInt("pref_seldive", 0);
		// Restore dive list sort order
		SortDialogFragment.selectedIndex =  prefs.getInt("pref_sort_idx", SortDialogFragment.selectedIndex);
		SortDialogFragment.sortDirection =  prefs.getInt("pref_sort_order", SortDialogFragment.sortDirection);
		// Applies the restored sort index through LogbookState.
		LogbookState.getInstance().applySortOrder(SortDialogFragment.selectedIndex);
	}
	
	public void savePreferences(SharedPreferences.Editor editor){
		// Save Settings
		editor.putInt("pref_seldive", index);
		editor.putString("pref_sort", m_Sql);
		editor.putInt("pref_sort_idx", SortDialogFragment.selectedIndex);
		editor.putInt("pref_sort_order", SortDialogFragment.sortDirection);
	}

}
