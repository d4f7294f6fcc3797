/*
 * Shows places in expandable sections and lets the user switch between two adapters over
 * LogbookState's siteList and siteListAlt. Menu clicks are offered to DiveMenuHandler first, and
 * only ids it does not handle reach this fragment's own switch. Each expand or collapse callback
 * updates the section flags of the list whose adapter is attached, then saves the expansion and
 * top row to shared preferences. restoreScrollPosition reads those back, re-expands the matching
 * sections and scrolls. It runs on resume and after a reload in the place mode.
 */
package app.dive.list;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.dialogs.DiveMenuHandler;
import app.dialogs.InfoDialogFragment;
import app.dialogs.SortDialog;
import app.dive.LogbookState;
import app.dive.PlaceList;
import app.dive.ScreenNavigator;
import app.dive.settings.AppSettings;
import app.galmedex.PlaceListAdapter;
import app.adapter.ExpandableAdapter;
import app.ui.expandable.EquipmentSet;

import com.brilalix.divemateusb.DiveCommonActivity;
import com.brilalix.divemateusb.Place;
import com.brilalix.divemateusb.R;
import com.brilalix.divemateusb.view.Preferences;

/**
 * Lists places as expandable sections. expandedCount is kept in step with groupAdapter through the
 * onGroupExpanded and onGroupCollapsed callbacks. The set of expanded section names and the top row
 * are saved to the default shared preferences.
 */
public class GalmeDexFragment3 extends DiveFragmentBase implements ExpandableAdapter.GroupListener {

	public static GalmeDexFragment3 newInstance() {
		return new GalmeDexFragment3();
	}

	/**
	 * Counts groupAdapter's groups only: raised in onGroupExpanded, lowered in onGroupCollapsed, reset
	 * to zero by restoreScrollPosition and collapse-all, and set to the group count by expand-all.
	 * toggleCollapseAll reads zero as "every group collapsed".
	 */
	public int expandedCount = 0;

	/**
	 * Adapter over siteList's sections, shown by default and tracked by expandedCount.
	 */
	public PlaceListAdapter groupAdapter;

    /**
     * Adapter over siteListAlt's sections; it gets 0 where groupAdapter gets an empty-list string
     * resource.
     */
    public PlaceListAdapter diveAdapter;

	/**
	 * Changes the adapter's group and records the same state in the active site list's section
	 * flag.
	 */
	public void setGroupExpanded(int id, boolean expand) {
		if (expand)
			groupAdapter.expandGroup(id);
		else
			groupAdapter.collapseGroup(id);
		LogbookState.getInstance().getActiveSiteList().setSectionExpanded(id, expand);
	}

	@Override
	public void reloadData() {
		// In the place mode, refreshed data is followed by restoreScrollPosition, which reapplies
		// the saved expansion and top row. Other modes only redraw the attached adapter. A
		// fragment that is not visible does nothing in either case.
		if (menuMode == 0x00020000) {
			if (isVisible()) {
				groupAdapter.refreshData();
				restoreScrollPosition();
			}
		}
		else {
			if (isVisible()) {
                notifyAdapterChanged();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This replaces the base default after super.onCreate and before the hook runs.
		menuMode = 0x00020000;
        onAttachHook();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
        // Screens smaller than SCREENLAYOUT_SIZE_LARGE get one set of menu entries, and larger
        // screens get the other.
        DiveMenuHandler.getInstance().addEntries(menu, AppSettings.screenLayout < Configuration.SCREENLAYOUT_SIZE_LARGE ? DiveMenuHandler.mainSearchSortGroupFourth : DiveMenuHandler.mainSearchSortGroupThird);
	}
	
	public void switchAdapter(boolean isDive)
	{
		// The dive adapter refreshes its own data; the group adapter only redraws, because its
		// data is refreshed in reloadData.
		if (isDive) {
			recycler.setAdapter(diveAdapter);
			diveAdapter.refreshData();
		}
		else {
			recycler.setAdapter(groupAdapter);
			notifyAdapterChanged();
		}

	}
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.galmedex_recyc_fragment, container, false);
		this.recycler = (RecyclerView) v.findViewById(R.id.dives_recycler_view);
		recycler.setLayoutManager(new LinearLayoutManager(getActivity()));
		groupAdapter = new PlaceListAdapter( getActivity(), LogbookState.getInstance().siteList.getSectionItems(), R.string.empty_divesite_list);
		// Restores the adapter's own saved state from the bundle, which is null on a first
		// creation.
		groupAdapter.restoreState(savedInstanceState);
		groupAdapter.setGroupListener(this);
		recycler.setAdapter(groupAdapter);

        diveAdapter = new PlaceListAdapter( getActivity(), LogbookState.getInstance().siteListAlt.getSectionItems(), 0);
        // Both adapters report to this fragment, and the callbacks tell them apart by comparing
        // recycler.getAdapter() with groupAdapter.
        diveAdapter.setGroupListener(this);
		return v;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Menu ids here are string resource ids. An id that no handler matches returns false, so
		// the click can go on to other handlers.
		boolean status = DiveMenuHandler.getInstance().handleDefault(item);
		if (!status) 
			status = DiveMenuHandler.getInstance().onMenuItemSelected(item);
		if (!status) {
			boolean handled = false;
			int menuCode = item.getItemId();
			switch (menuCode) {
			case R.string.menu_search:
				getActivity().onSearchRequested();
				handled = true;
				break;
			case R.string.menu_selall:
				selectAllGroups(!selectAll);
				handled = true;
				break;
			case R.string.menu_sort:
				SortDialog frag = SortDialog.newInstance(R.layout.dlg_sortdives, R.string.dlg_sortby);
				frag.show(getActivity().getSupportFragmentManager(), "PlaceSortFragment");
				handled = true;
				break;
			case R.string.menu_setting: {
				Intent intent = new Intent(getActivity(), Preferences.class);
				// REORDER_TO_FRONT brings a running Preferences activity forward instead of
				// starting another.
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.string.menu_expcol:
				toggleCollapseAll();
				handled = true;
				break;
			case R.string.but_seldiver:
				ScreenNavigator.getInstance().pushFlags(0x00100000,true);
				handled = true;
				break;
			case R.string.menu_toolsinfo:
                ScreenNavigator.getInstance().handleMenu(3);
                handled = true;
				break;
			case R.string.menu_add:
				handled = true;
				break;
			case R.string.menu_add_dive: {
				// ask the activity to add a dive
				Message message = new Message();
				message.arg1 = 9710;
				((DiveCommonActivity) AppSettings.mainActivity).handler.sendMessage(message);
				handled = true;
				break;
			}
			default:
				break;
			}
			status = handled;
		}
		return status;
	}

	@Override
	public void onPrepareOptionsMenu (Menu menu) {

		super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void applyMode() {
		// The mode picks which LogbookState update runs, and then every mode reloads the list and
		// refreshes the navigator state.
		if (menuMode == 0x00100000) {
			LogbookState.getInstance().onUpdate(this);
		} 
		else if (menuMode == 0x00020000) {
			LogbookState.getInstance().clearPlace();
		} else {
			LogbookState.getInstance().notifyDiversChanged();
		}
		reloadData();
		ScreenNavigator.getInstance().refreshState();
		
	}	

	public void selectAllGroups(boolean select) {
		selectAll=select;
		 // Every group is marked and applied first, then one full redraw follows.
		 for (EquipmentSet group: groupAdapter.getGroups())  {
			group.setSelected(selectAll);	
			groupAdapter.applyGroupSelection(group);
		 }
		 notifyAdapterChanged();			
	}	

	@Override
	public boolean onAddDive(int id) {
		boolean res=false;
		Place sinfo = new Place();
		sinfo.setNew();
		// When siteList refuses the new place, an info dialog is shown instead and false is
		// returned.
		res = LogbookState.getInstance().siteList.addPlace(sinfo);
		if (res) {
			// In a wide landscape layout while editing, the map fullscreen state is toggled before
			// the new place opens.
			if (!ScreenNavigator.getInstance().getScreen().isNarrow && ScreenNavigator.getInstance().getScreen().isLandscape  && ScreenNavigator.getInstance().isEditing()) {
				ScreenNavigator.getInstance().toggleMapFullscreen();
			}
			LogbookState.getInstance().siteList.setCurrent(sinfo);
			LogbookState.getInstance().updateTitle();			
			ScreenNavigator.getInstance().pushFlagsFinal(0x80000006,true,true);
		}
		else {
			FragmentManager fm = getActivity().getSupportFragmentManager();	
			InfoDialogFragment dialogFragment = InfoDialogFragment.newInstance( 2131231017, R.string.dlg_limit,  R.string.dlg_no_extension_pack);
			dialogFragment.show(fm, "GenerateDlgFragment");															
		}
		return res;
	}	

	@Override
	public  void saveScrollPosition()
	{
		// A detached fragment has no context for preferences, so nothing is saved then.
		if (getActivity()!=null)	{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
			SharedPreferences.Editor editor = prefs.edit();
			textBuffer.setLength(0);
			textBuffer.append("data_toprowplace");
			// Holds -1 (NO_POSITION) when no row is fully visible.
			int pos=((LinearLayoutManager)recycler.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
		
			editor.putInt(textBuffer.toString(), pos);		
			// Names are stored as ";A;B;" so that restore can match whole names. With "Reef" and
			// "Wreck" expanded, the key is ";Reef;Wreck;": ";Reef;" matches and ";Ree;" does not.
			String key=";";
			for( int i=0; i<LogbookState.getInstance().siteList.getSectionItemCount(); i++)  {
				if (LogbookState.getInstance().siteList.isSectionExpanded(i))
					key = key+LogbookState.getInstance().siteList.getSectionName(i)+";";
			}
			textBuffer.setLength(0);
			textBuffer.append("data_groupexpplace");
			editor.putString(textBuffer.toString(), key);
			// commit writes synchronously, and this method runs after every expand and collapse.
			editor.commit();					
		}
	}

	@Override
	public  void restoreScrollPosition()
	{
		// The count starts again from zero before the saved expansion is reapplied.
		expandedCount=0;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		textBuffer.setLength(0);
		textBuffer.append("data_groupexpplace");
		// The "" default matches no name, so a first run collapses every section and scrolls to
		// row 0.
		String key = prefs.getString(textBuffer.toString(), "");
		for( int i=0; i<LogbookState.getInstance().siteList.getSectionItemCount(); i++)  {
				// Every section is set explicitly, so a section missing from the saved key ends up
				// collapsed.
				setGroupExpanded(i, key.contains(";"+LogbookState.getInstance().siteList.getSectionName(i)+";"));
		}
		textBuffer.setLength(0);
		textBuffer.append("data_toprowplace");
		final int pos=prefs.getInt(textBuffer.toString(), 0);
        recycler.scrollToPosition(pos);
	}	
	
	public void toggleCollapseAll()
	{
		 // Zero expanded groups means expand all; any other count means collapse all. With three
		 // groups and one open, the count is 1, so all three collapse.
		 boolean all = allGroupsCollapsed();

		 if (all)	{
			groupAdapter.expandAllGroups();
			expandedCount=groupAdapter.getGroups().size();
		}
		else 	{
			groupAdapter.collapseAllGroups();
			expandedCount=0;
		}

        // all is true exactly when the groups were just expanded.
        LogbookState.getInstance().getActiveSiteList().setAllExpanded(all);
	}

	/**
	 * Finds the section that holds the list's current index, expands it if needed and scrolls its
	 * row into view. Section positions are the running start indices of each section's items.
	 * Adapter rows add one header per section and show items only for expanded sections. The loop
	 * ends only when it finds that section.
	 */
	public void scrollToOpenGroup()
	{
		PlaceList sl = LogbookState.getInstance().getActiveSiteList();
		int limit = sl.getIndex();
		int offset=0;
		for (int section = 0; ; section++) {
			if (sl.getSectionPosition(section+1)>limit) {
				// limit now holds the index within the section.
				limit -=sl.getSectionPosition(section);
				if (!sl.isSectionExpanded(section))  {
					groupAdapter.expandGroup(section);
					sl.setSectionExpanded(section,true);
				}
				// One header row per section up to this one, plus earlier expanded items, gives
				// the row. With starts 0, 4 and 10, index 6 and section 0 expanded: 6-4=2, then
				// 2+2+4=8, the third item under the second header.
				limit +=(section+1)+offset;
				LinearLayoutManager lm=(LinearLayoutManager)recycler.getLayoutManager();
				int fi=lm.findFirstVisibleItemPosition();
				int li=lm.findLastVisibleItemPosition();
				// A target below the middle of the visible range is moved two rows further, so
				// some rows after it show as well.
				if (limit> (fi+li)/2) limit=limit+2;
				// A row strictly inside the visible range needs no scroll.
				if (limit>fi && limit <li) return;
				try  {
					recycler.smoothScrollToPosition(limit);
				}
				catch (Exception e)
				{}
				return;
			}
			// Only expanded sections add their item rows to the offset.
			if (sl.isSectionExpanded(section)) offset+=sl.getSectionPosition(section+1)-sl.getSectionPosition(section);
		}
   	 }

	@Override
	public void onGroupCollapsed(int id) {
		// The count only tracks groupAdapter; the section flag goes to whichever list's adapter is
		// attached.
		if (recycler.getAdapter() == groupAdapter) expandedCount--;
        (recycler.getAdapter() == groupAdapter ? LogbookState.getInstance().siteList : LogbookState.getInstance().siteListAlt).setSectionExpanded(id, false);
		saveScrollPosition();
	}

	public boolean allGroupsCollapsed()
	{
		return expandedCount==0;
	}

	@Override
	public void onGroupExpanded(int id) {
        if (recycler.getAdapter() == groupAdapter) expandedCount++;
        (recycler.getAdapter() == groupAdapter ? LogbookState.getInstance().siteList : LogbookState.getInstance().siteListAlt).setSectionExpanded(id, true);
        // when the last group of the attached adapter is expanded, scroll to the start of its items
		PlaceListAdapter shown = (PlaceListAdapter) recycler.getAdapter();
		if (id == shown.getGroups().size() - 1) {
			int itemsCount = shown.getGroups().get(id).getItems().size();
			// The last group's items are the final rows, so its first item sits at the total minus
			// its item count: 20 rows with 5 items gives position 15.
			int pos = shown.getItemCount() - itemsCount;
            try {
			    recycler.smoothScrollToPosition(pos);
            }
            catch (Exception e) {
            }
		}

		saveScrollPosition();
	}

    public void notifyAdapterChanged() {
        // Redraws whichever adapter is attached at the time.
        recycler.getAdapter().notifyDataSetChanged();
    }

    public void refreshDiveAdapter() {
        diveAdapter.refreshData();
        // After a refresh, every group of the dive adapter is shown expanded.
        diveAdapter.expandAllGroups();
    }

    public static boolean sFirstLoad = false;
	
}
