/*
 * Shows the dive log as grouped, expandable rows from LogbookState.galmeDex through one
 * GalmeDexAdapter, while a second adapter over galmeDexAlt can be swapped into the same recycler
 * by setSummaryShown. Expanded groups and the top row are stored in default shared preferences
 * under keys built from the sort order and the selected diver's name, so each diver and sort keeps
 * its own layout. The fragment listens to group expand and collapse, copies each change into the
 * active list's checked flags and saves state right away. FAB choices become ImportAction objects
 * whose run calls the matching activity or navigator entry; menuMode is fixed to 1048576 in
 * onCreate.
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

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.dialogs.DiveMenuHandler;
import app.dialogs.MainScreenController;
import app.dialogs.SortDialogFragment;
import app.dive.LogbookState;
import app.dive.ScreenNavigator;
import app.dive.settings.AppSettings;
import app.galmedex.GalmeDexAdapter;
import app.adapter.ExpandableAdapter;
import app.ui.expandable.EquipmentSet;
import app.widget.fab.sheet.DialogAction;

import com.brilalix.divemateusb.DiveCommonActivity;
import com.brilalix.divemateusb.R;
import com.brilalix.divemateusb.view.Preferences;

public class GalmeDexFragment2 extends DiveFragmentBase implements ExpandableAdapter.GroupListener
{
	/**
	 * Both are created in onCreateView and both report group changes to this fragment; only
	 * diveAdapter is attached at first.
	 */
	public GalmeDexAdapter diveAdapter, summaryAdapter;
	
	public GalmeDexFragment2()
	{	
	}

	public static GalmeDexFragment2 newInstance()
	{
		return new GalmeDexFragment2();
	}

	//refresh the list of dives
	@Override
	public void reloadData() 
	{
		// Data is refreshed before restoring, because restoring expands groups by index and
		// scrolls by row position in the refreshed data.
		if (menuMode == 1048576) 
		{
			if(isVisible())
			{
				diveAdapter.refreshData();
				restoreScrollPosition();
			}
		}
		else
		{
			if(isVisible())
				notifyAdapterChanged();
		}
	}

	/**
	 * Swapping in the summary reloads its data; swapping back redraws through
	 * notifyAdapterChanged, which works on whatever adapter is attached.
	 */
	public void setSummaryShown(boolean show)
	{
		if(show)
		{
			recycler.setAdapter(summaryAdapter);
			summaryAdapter.refreshData();
		}
		else
		{
			recycler.setAdapter(diveAdapter);
			notifyAdapterChanged();
		}
	}

	@Override
	public void restoreScrollPosition()
	{
		// A selected diver is required since its name is part of both keys.
		if(menuMode == 1048576 && LogbookState.getInstance().selectedDiver!=null)
		{
			SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(getActivity());

			textBuffer.setLength(0);
			textBuffer.append("data_groupexp");
			textBuffer.append(LogbookState.getInstance().galmeDex.getSortOrder());
			textBuffer.append(LogbookState.getInstance().selectedDiver.name);

			// The stored string lists expanded group titles, each closed by ';' and starting with
			// ';', e.g. ";A;B;"; wrapping the title in ';' when searching keeps "A" from matching
			// inside ";AB;". When nothing was saved no title matches and every group is collapsed.
			String expStr =  preferences.getString(textBuffer.toString(), "");

			for(int i=0; i < LogbookState.getInstance().galmeDex.getGroupCount(); i++)
			{
				setGroupChecked(i, expStr.contains(";"+LogbookState.getInstance().galmeDex.getGroupTitle(i)+";"));
			}

			int firstPosition = 0;
			textBuffer.setLength(0);
			textBuffer.append("data_toprow");
			textBuffer.append(LogbookState.getInstance().galmeDex.getSortOrder());
			textBuffer.append(LogbookState.getInstance().selectedDiver.name);

			firstPosition = preferences.getInt(textBuffer.toString(), 0);

			recycler.scrollToPosition(firstPosition);

		}
	}

	@Override
	public void saveScrollPosition()
	{
		// Skips when there is no activity or no selected diver, since the editor needs a context
		// and the keys need the diver's name.
		if(menuMode == 1048576 && getActivity()!=null && LogbookState.getInstance().selectedDiver!=null)
		{
			SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(getActivity()).edit();

			textBuffer.setLength(0);
			textBuffer.append("data_toprow");
			textBuffer.append(LogbookState.getInstance().galmeDex.getSortOrder());
			textBuffer.append(LogbookState.getInstance().selectedDiver.name);
			int pos = ((LinearLayoutManager)recycler.getLayoutManager())
				.findFirstCompletelyVisibleItemPosition();
			editor.putInt(textBuffer.toString(), pos);

			// E.g. three groups with 0 and 2 checked give ";T0;T2;", and none checked give ";",
			// which restoreScrollPosition reads back as all collapsed.
			String expStr = ";";
			for(int i=0; i < LogbookState.getInstance().galmeDex.getGroupCount(); i++)
			{
				if(LogbookState.getInstance().galmeDex.isGroupChecked(i))
					expStr += LogbookState.getInstance().galmeDex.getGroupTitle(i)+";";
			}
			textBuffer.setLength(0);
			textBuffer.append("data_groupexp");
			textBuffer.append(LogbookState.getInstance().galmeDex.getSortOrder());
			textBuffer.append(LogbookState.getInstance().selectedDiver.name);

			editor.putString(textBuffer.toString(), expStr);
			
			// Save the edits
			editor.commit();
		}

	}

	public void toggleExpandAll()
	{
		// Expands every group only when none is expanded; any mix, even one open group, collapses
		// all. The checked flags then follow the same choice.
		boolean allCollapsed = !getDiveAdapter().hasExpandedGroup();
		if(allCollapsed)
			diveAdapter.expandAllGroups();
		else
			diveAdapter.collapseAllGroups();

		LogbookState.getInstance().getActiveGalmeDex().setAllGroupsChecked(allCollapsed);
	}

	/**
	 * Keeps the adapter's expansion and the active list's checked flag in step so later saves see
	 * the same state.
	 */
	public void setGroupChecked(int groupPos, boolean isExpanded)
	{
		if(isExpanded)
			diveAdapter.expandGroup(groupPos);
		else
			diveAdapter.collapseGroup(groupPos);
		
		LogbookState.getInstance().getActiveGalmeDex().setGroupChecked(groupPos, isExpanded);
	}

	@Override
	public void onGroupCollapsed(int groupPos)
	{
		// Each collapse is saved at once so the layout survives a restart.
		LogbookState.getInstance().getActiveGalmeDex().setGroupChecked(groupPos, false);
		saveScrollPosition();
	}

	@Override
	public void onGroupExpanded(int groupPos)
	{
		LogbookState.getInstance().getActiveGalmeDex().setGroupChecked(groupPos, true);

		// Expanding the last group scrolls to the item count minus that group's items, e.g. 30
		// rows with 5 in the last group gives 25, so its items come into view.
		if( groupPos == diveAdapter.getGroups().size()-1)
		{
			int last = diveAdapter.getGroups().get(
                groupPos).getItems().size();
			int newPos = diveAdapter.getItemCount() - last;

			try
			{
				recycler.smoothScrollToPosition(newPos);
			}
			catch(Exception e)
			{
			}
		}

		saveScrollPosition();


	}

	public GalmeDexAdapter getDiveAdapter()
	{
		return diveAdapter;
	}

	@Override
	public void applyMode()
	{
		// Same dispatch as the diver list but without a buddy branch; every mode other than
		// 1048576 and 131072 reports diver changes.
		if(menuMode == 1048576)
			LogbookState.getInstance().onUpdate(this);
		else if(menuMode == 131072)
    		LogbookState.getInstance().clearPlace();
    	else
    		LogbookState.getInstance().notifyDiversChanged();
    	
    	reloadData();

    	ScreenNavigator.getInstance().refreshState();
	}

	public void scrollToCurrentDive()
	{
		// Walks groups while the next group's first index is not past the dive, adding the item
		// count of each checked group into offset; i ends at the group holding the dive. The walk
		// relies on some later group starting past divePos.
		int divePos = LogbookState.getInstance().getActiveGalmeDex().getIndex();

		int offset = 0;
		int i = 0;
		while(true)
		{
			if( LogbookState.getInstance().getActiveGalmeDex().getGroupFirstIndex(i+1) > divePos)
				break;

			if(LogbookState.getInstance().getActiveGalmeDex().isGroupChecked(i))
			{
				offset+= LogbookState.getInstance().getActiveGalmeDex().getGroupFirstIndex(i+1) -
					 LogbookState.getInstance().getActiveGalmeDex().getGroupFirstIndex(i);
			}

			i++;
		}

		// E.g. groups starting at 0, 4 and 10, dive index 6 and only group 0 expanded: the walk
		// adds 4 and stops at i=1, so rel = 2 and newPos = 2 + 1 + 1 + 4 = 8, i.e. one header row
		// per group up to i plus the items of expanded earlier groups.
		final int relDivePos = divePos-LogbookState.getInstance().getActiveGalmeDex().getGroupFirstIndex(i);

		// The target group is expanded first so its row exists before scrolling.
		if( !LogbookState.getInstance().getActiveGalmeDex().isGroupChecked(i))
		{
			diveAdapter.expandGroup(i);
			LogbookState.getInstance().getActiveGalmeDex().setGroupChecked(i, true);
		}

		int newPos = relDivePos + i + 1 + offset;
		
		//scroll only if the target position is not already inside the visible range
		LinearLayoutManager layoutManager = (LinearLayoutManager) recycler.getLayoutManager();
		int firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
		int lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
		// Same rule as the diver list: past the midpoint of the visible range the target moves 2
		// rows further, and the scroll happens only when it lies outside the open range.
		if( newPos > (firstVisiblePosition+lastVisiblePosition)/2)
			newPos +=2;
		if( newPos> firstVisiblePosition && newPos< lastVisiblePosition) {

		} else {
			try
			{
				recycler.smoothScrollToPosition(newPos);
			}
			catch(Exception e)
			{
			}
		}

	}

	//shows the tap target for the main menu button once
	public void showMainMenuTapTarget()
	{
		// The step advances before posting, so later menu preparations skip it and the target is
		// shown once.
		if(MainScreenController.tapTargetStep == MainScreenController.stepFirst)
		{
			MainScreenController.tapTargetStep = MainScreenController.stepSecond;

			final View menuButton = ScreenNavigator.getInstance().getScreen().findToolbarButton(1);
			// The target is shown 800 ms later on the button's own queue.
			menuButton.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					diveAdapter.showTapTarget(menuButton, R.drawable.ic_hamburger,
						R.string.taptarget_mainmenu, R.string.taptarget_mainmenu_text);
				}
			}, 800L);
		}
	}

	public void notifyAdapterChanged()
	{
		// Uses the recycler's current adapter, so it redraws whichever of the two adapters is
		// attached.
		recycler.getAdapter().notifyDataSetChanged();
	}

	public void refreshSummary()
	{
		// Reloads the summary data and opens all its groups.
		summaryAdapter.refreshData();
		summaryAdapter.expandAllGroups();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// No arguments are read; newInstance passes none and the mode is always 1048576 here.
		menuMode = 1048576;

		onAttachHook();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
	{
		super.onCreateOptionsMenu(menu,inflater);

		// Screens smaller than large get the alternative search and sort group.
		DiveMenuHandler.getInstance().addEntries(menu, 
			AppSettings.screenLayout < Configuration.SCREENLAYOUT_SIZE_LARGE?
				DiveMenuHandler.mainSearchSortGroupAlt : DiveMenuHandler.mainSearchSortGroup);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		View view = inflater.inflate(R.layout.galmedex_recyc_fragment,
			container, false);

		recycler = (RecyclerView) view.findViewById(R.id.dives_recycler_view);
		recycler.setLayoutManager(new LinearLayoutManager(getActivity()));

		diveAdapter = new GalmeDexAdapter(getActivity(),
			LogbookState.getInstance().galmeDex.getGroupItems(), R.string.empty_dive_list);
		// The dive adapter restores its saved state from the bundle before it gets a listener and
		// is attached.
		diveAdapter.restoreState(savedInstanceState);
		diveAdapter.setGroupListener(this);
		recycler.setAdapter(diveAdapter);

		// The summary adapter gets 0 instead of an empty-list text id and is not restored; it is
		// attached only through setSummaryShown.
		summaryAdapter = new GalmeDexAdapter(getActivity(),
			LogbookState.getInstance().galmeDexAlt.getGroupItems(), 0);
		summaryAdapter.setGroupListener(this);

		return view;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{	
		boolean result = true;
		
		// DiveMenuHandler gets the item first; when it handles it the switch is skipped.
		if( DiveMenuHandler.getInstance().onMenuItemSelected(item))
		{
			return true;
		}
		
		switch (item.getItemId()) 
		{
		case R.string.but_seldiver:
			ScreenNavigator.getInstance().pushFlags(1048576, true);
			break;
		case R.string.menu_add:
			break;
		case R.string.menu_add_dive:
			Message m = new Message();
			m.arg1=9710;
			((DiveCommonActivity)AppSettings.mainActivity).handler.sendMessage(m);
			break;
		// Expand and collapse are handled here, while menu_add is consumed with no action.
		case R.string.menu_expcol:
			toggleExpandAll();
			break;
		case R.string.menu_search:
			getActivity().onSearchRequested();
			break;
		case R.string.menu_selall:
			selectAll(!selectAll);
			break;
		case R.string.menu_setting:
			Intent intent = new Intent(getActivity(), Preferences.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
			break;
		case R.string.menu_sort:
			SortDialogFragment.newInstance(R.layout.dlg_sortdives, R.string.dlg_sortby)
				.show(getActivity().getSupportFragmentManager(), "DiveSortFragment");
			break;
		case R.string.menu_toolsinfo:
			ScreenNavigator.getInstance().handleMenu(3);
			break;
		default:
			result = false;
		}
		return result;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);
		// Runs on every menu preparation; the step check inside keeps the tap target to a single
		// showing.
		showMainMenuTapTarget();
	}

	/**
	 * Marks every group selected or not and lets the adapter apply that to each group's items,
	 * then redraws.
	 */
	public void selectAll(boolean selAll)
	{
		selectAll = selAll;

		for(EquipmentSet group : diveAdapter.getGroups())
		{
			group.setSelected(selectAll);
			diveAdapter.selectAllInGroup(group);
		}

		notifyAdapterChanged();
	}


	/**
	 * Fab sheet action that runs the handler for its stored id; ids it does not know do nothing,
	 * and dismissing does nothing.
	 */
	public class ImportAction extends DialogAction {

		public int actionId;
		public ImportAction(int actionId)
		{
			this.actionId = actionId;
		}

		@Override
		public void run()
		{
			// A null argument is passed to each activity import entry.
			if(actionId == R.string.menu_import) {
				((DiveCommonActivity)getActivity()).onFileImport(null);

			}
			else if(actionId == R.string.menu_usbdownload) {
				ScreenNavigator.getInstance().handleMenu(2);

			}
			else if(actionId == R.string.fab_dropbox) {
				((DiveCommonActivity)getActivity()).onDropbox(null);
			}
			else if(actionId == R.string.fab_gdrive) {
				((DiveCommonActivity)getActivity()).onGoogleDrive(null);
			}
			else if(actionId == R.string.fab_manual) {
				// Manual entry sends the same arg1 9710 message used by the add-dive menu item.
				Message m = new Message();
				m.arg1 = 9710;
				((DiveCommonActivity)getActivity()).handler.sendMessage(m);
			}
		}

		@Override
		public void onDismiss() {

		}
	}

	//dive operation on the main screen via the FAB
	//return true if we could do the action in this state
	//return false if we don't know yet (e.g. need permission)
	@Override
	public boolean onAddDive(int addAction)
	{
		boolean res = false;

		// Import choices are only queued on the fab sheet and run later.
		if(addAction == R.string.menu_import || addAction==R.string.menu_usbdownload
				|| addAction == R.string.fab_dropbox || addAction == R.string.fab_gdrive)
		{
			ImportAction action = new ImportAction(addAction);
			ScreenNavigator.getInstance().getScreen().fabSheet.addAction(action );
		}
		else if(addAction == R.string.fab_manual)
		{
			ImportAction action = new ImportAction(addAction);
			// Manual entry goes in with addActionDirect only when the selected person is a diver
			// (diveNumber 0, as addDiverOrBuddy sets); with no selection or a buddy it is queued
			// like the others.
			if(LogbookState.getInstance().selectedDiver != null
					&& LogbookState.getInstance().selectedDiver.diveNumber == 0)
				ScreenNavigator.getInstance().getScreen().fabSheet.addActionDirect(action);
			else
				ScreenNavigator.getInstance().getScreen().fabSheet.addAction(action);
		}

		// False is returned in every case, so the caller treats each choice as not finished yet.
		res = false;

		return res;

	}

}
