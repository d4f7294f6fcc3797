/*
 * Shows the selected diver's equipment as expandable groups in a RecyclerView and keeps group
 * expansion in step between the adapter, the shared LogbookState equipment list and per-diver
 * SharedPreferences. The adapter's expand and collapse callbacks adjust pendingCount, set the
 * group's flag in the equipment list and save the top row plus the expanded group names.
 * restoreScrollPosition reads these back under the same keys. toggleAllGroups uses pendingCount to
 * choose between expanding and collapsing every group. Menu items go first to DiveMenuHandler and
 * then to this fragment; adding an item queues a ConfirmListener whose outcome is handled in
 * onExtensionResult.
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

import app.dive.EquipmentItem;
import app.dive.LogbookState;
import app.dive.ScreenNavigator;
import app.dialogs.DiveMenuHandler;
import app.dialogs.InfoDialogFragment;
import app.galmedex.EquipmentListAdapter;
import app.dive.settings.AppSettings;
import app.adapter.ExpandableAdapter;
import app.ui.expandable.EquipmentSet;
import app.support.dialog.callbacks.DialogCallback;

import com.brilalix.divemateusb.DiveCommonActivity;
import com.brilalix.divemateusb.R;
import com.brilalix.divemateusb.view.Preferences;

public class GalmeDexFragment extends DiveFragmentBase implements ExpandableAdapter.GroupListener
{

	public EquipmentListAdapter diveAdapter;
	/**
	 * Goes up on expand and down on collapse. It is reset on restore and on collapse-all, and set
	 * to the group count on expand-all. At zero, toggleAllGroups expands everything.
	 */
	public int pendingCount = 0;
	
	public static GalmeDexFragment newInstance()
	{
		return new GalmeDexFragment();
	}
	/**
	 * Changes the adapter's view and the equipment list's flag together, because
	 * saveScrollPosition reads only the flag and would otherwise store something other than what
	 * is on screen.
	 */
	public void setGroupExpanded(int groupIndex, boolean expand)
	{
		if (expand) diveAdapter.expandGroup(groupIndex);
		else diveAdapter.collapseGroup(groupIndex);
		LogbookState.getInstance().equipmentList.setGroupSelected(groupIndex, expand);
	}
	
	
	
	@Override public void reloadData()
	{
		// Only in mode 524288, the value onCreate sets, is the adapter data refreshed and the
		// saved expansion and scroll restored; in any other mode a visible list is only redrawn,
		// and a hidden fragment does nothing.
		if (menuMode == 524288)
		{
			if (isVisible())
			{
				diveAdapter.refreshData();
				restoreScrollPosition();
			}
		}
		else if (isVisible())
			notifyAdapterChanged();
	}
	
	@Override public void applyMode()
	{
		// The equipment change is signalled before reloadData so the refresh sees current data,
		// and the navigator is refreshed last.
		LogbookState.getInstance().notifyEquipmentChanged();
		reloadData();
		ScreenNavigator.getInstance().refreshState();
	}
	
	@Override public void restoreScrollPosition()
	{
		// Reset even when no diver is selected, so the next toggleAllGroups call expands
		// everything.
		pendingCount = 0;
		if (LogbookState.getInstance().selectedDiver == null)
			return;
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		textBuffer.setLength(0);
		textBuffer.append("data_groupexpequip");
		textBuffer.append(LogbookState.getInstance().selectedDiver.name);
		
		// The stored value has each expanded group name wrapped in semicolons, e.g.
		// ";Tanks;Weights;"; the empty default leaves every group collapsed.
		String expanded = prefs.getString(textBuffer.toString(), "");
		
		
		for(int i = 0; i < LogbookState.getInstance().equipmentList.groupCount(); i++)
		{
			// Searching for ";name;" instead of the bare name keeps a group called "Tank" from
			// matching a stored "Tanks".
			setGroupExpanded(i, expanded.contains(";" + LogbookState.getInstance().equipmentList.groupName(i) + ";"));
		}
		
		textBuffer.setLength(0);
		textBuffer.append("data_toprowequip");
		textBuffer.append(LogbookState.getInstance().selectedDiver.name);
		// Falls back to row 0 when this diver has no saved top row.
		recycler.scrollToPosition(prefs.getInt(textBuffer.toString(), 0));
	}
	@Override public void saveScrollPosition()
	{
		// Skipped with no attached activity, since the preferences need a context, and with no
		// selected diver, since both keys end in the diver's name.
		if (getActivity() != null && LogbookState.getInstance().selectedDiver != null)
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
			SharedPreferences.Editor prefsEditor = prefs.edit();
			
			textBuffer.setLength(0);
			textBuffer.append("data_toprowequip");
			textBuffer.append(LogbookState.getInstance().selectedDiver.name);
			int firstVisible = ((LinearLayoutManager)recycler.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
			prefsEditor.putInt(textBuffer.toString(), firstVisible);
			// Starting with ";" gives every name a semicolon on both sides, the form
			// restoreScrollPosition searches for; with nothing expanded the stored value is just
			// ";".
			String expandKey = ";";
			for(int i = 0; i < LogbookState.getInstance().equipmentList.groupCount(); i++)
			{
				if (LogbookState.getInstance().equipmentList.isGroupSelected(i))
				{
					expandKey += LogbookState.getInstance().equipmentList.groupName(i) + ";";
				}
			}
			textBuffer.setLength(0);
			textBuffer.append("data_groupexpequip");
			textBuffer.append(LogbookState.getInstance().selectedDiver.name);
			prefsEditor.putString(textBuffer.toString(), expandKey);
			// commit writes synchronously, so both values are stored before this method returns.
			prefsEditor.commit();
		}
	}
	
	public void toggleAllGroups()
	{
		// A pendingCount of zero expands all, and any other value collapses all. Example: with
		// three groups, expanding all sets the count to 3, so the next call collapses them and
		// sets it back to 0.
		boolean selectAll = hasNoPendingChanges();
		if (selectAll) { diveAdapter.expandAllGroups(); pendingCount = diveAdapter.getGroups().size();}
		else { diveAdapter.collapseAllGroups(); pendingCount = 0;}
		LogbookState.getInstance().equipmentList.setAllGroupsSelected(selectAll);
	}
	
	public void scrollToCurrentGroup()
	{
		// Flat index of the current item across all groups; groupIndex(g) serves as the flat index
		// of group g's first item, which the subtraction below relies on.
		int equipPos = LogbookState.getInstance().equipmentList.getIndex();
		int groupOfs = 0;
		int indexAdj = 0;
		// find the group holding the current item, counting the rows of expanded groups before it
		while(true)
		{
			// True for the first group whose successor starts after equipPos, which is the group
			// that holds the item.
			if (LogbookState.getInstance().equipmentList.groupIndex(groupOfs + 1) > equipPos)
            {
                int subIndex = equipPos - LogbookState.getInstance().equipmentList.groupIndex(groupOfs);
                
                if (!LogbookState.getInstance().equipmentList.isGroupSelected(groupOfs))
                {
                    // The target group is opened first so that its item rows exist before the
                    // scroll position is used.
                    diveAdapter.expandGroup(groupOfs);
                    LogbookState.getInstance().equipmentList.setGroupSelected(groupOfs, true);
                }
                
                // Example: group A holds items 0–2 and is expanded, group B holds 3–4, equipPos=4. Then
                // groupOfs=1, indexAdj=3, subIndex=1, and itemIndex=1+1+3+1=6, which is B's second
                // item row.
                int itemIndex = groupOfs + subIndex + indexAdj + 1;
                
                LinearLayoutManager lm = (LinearLayoutManager)recycler.getLayoutManager();
                int firstVis = lm.findFirstVisibleItemPosition();
                int lastVis = lm.findLastVisibleItemPosition();
                // Below the middle of the visible range the target moves two rows further on, so a
                // smooth scroll leaves it with two rows beneath it rather than at the bottom edge.
                if (itemIndex > (firstVis + lastVis) / 2)
                {
                    itemIndex += 2;
                }
                
                // Scrolls only when the row is at or beyond either visible edge. Example: visible
                // 10–20, itemIndex 16 becomes 18 and no scroll happens; itemIndex 19 becomes 21
                // and the list scrolls.
                if (itemIndex <= firstVis || itemIndex >= lastVis)
                {
                    try
                    {
                    	recycler.smoothScrollToPosition(itemIndex);
                    }
                    catch (Exception ex)
                    {
                        
                    }
                }
                
                break;
            }
			else if (LogbookState.getInstance().equipmentList.isGroupSelected(groupOfs++))
            {
                // Each expanded group passed before the target adds its item count to indexAdj;
                // groupOfs was already advanced by the post-increment, so this difference spans
                // the group just passed.
                indexAdj += LogbookState.getInstance().equipmentList.groupIndex(groupOfs)- LogbookState.getInstance().equipmentList.groupIndex(groupOfs - 1);
            }
		}
	}
	
	public boolean hasNoPendingChanges()
	{
		return pendingCount == 0;
	}
	
	public void notifyAdapterChanged()
	{
		diveAdapter.notifyDataSetChanged();
	}
	@Override public void onCreate(Bundle b)
	{
		super.onCreate(b);
		
		// Set before onAttachHook runs; reloadData tests for this same value.
		menuMode = 524288;
		onAttachHook();
	}
	@Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	  super.onCreateOptionsMenu(menu, inflater);
	  // Screens smaller than SCREENLAYOUT_SIZE_LARGE get the alternate entry set.
	  DiveMenuHandler.getInstance().addEntries(menu, AppSettings.screenLayout < Configuration.SCREENLAYOUT_SIZE_LARGE ? DiveMenuHandler.expandSelectAllGroupAlt : DiveMenuHandler.expandSelectAllGroup);
	}
	@Override public View onCreateView(LayoutInflater inflater, ViewGroup vgroup, Bundle bundle)
	{
		View view = inflater.inflate(R.layout.galmedex_recyc_fragment, vgroup, false);
		recycler = (RecyclerView)view.findViewById(R.id.dives_recycler_view);
		recycler.setLayoutManager(new LinearLayoutManager(getActivity()));
		// The adapter works on the equipment list's sets; restoreState gets the saved-instance
		// bundle, which is null on first creation.
		diveAdapter = new EquipmentListAdapter(getActivity(), LogbookState.getInstance().equipmentList.getSets());
		diveAdapter.restoreState(bundle);
		// Registering here routes user expand and collapse events to onGroupExpanded and
		// onGroupCollapsed.
		diveAdapter.setGroupListener(this);
		recycler.setAdapter(diveAdapter);
		return view;
	}
	@Override public boolean onOptionsItemSelected(MenuItem item) {
	    
		// The shared handlers get first pick, and the switch below runs only for items that both
		// left unhandled.
		boolean handled = DiveMenuHandler.getInstance().handleDefault(item);
	    if (!handled)
	    	handled = DiveMenuHandler.getInstance().onMenuItemSelected(item);
	    if (!handled)
		    switch (item.getItemId()) {
		    // Consumed without any action.
		    case R.string.menu_add:
		    	handled = true;
		    	break;
		    case R.string.menu_add_dive:
		    {
		    	Message message = new Message();
				message.arg1 = 9710;
				((DiveCommonActivity)AppSettings.mainActivity).handler.sendMessage(message);
				handled = true;
			    break;
		    }
		    case R.string.menu_expcol: toggleAllGroups(); handled=true; break;
		    case R.string.but_seldiver:
		    	ScreenNavigator.getInstance().pushFlags(1048576, true);
		    	handled = true;
		    	break;
		    case R.string.menu_search:
		    {
		        getActivity().onSearchRequested();
		        handled = true;
		        break;
		    }
		    // Flips the inherited selectAll flag and applies the new value to every group.
		    case R.string.menu_selall: selectAll(!selectAll); handled = true;break;
		    case R.string.menu_toolsinfo: ScreenNavigator.getInstance().handleMenu(3); handled=true; break;
		    case R.string.menu_setting:
			    Intent preferencesIntent = new Intent(getActivity(), Preferences.class);
		        preferencesIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		        startActivity(preferencesIntent);
		        handled = true;
		}
	    return handled;
	}
	
	@Override public boolean onAddDive(int menuRes)
	{
		// The loop runs once because of the break. The return value tells the caller whether the
		// list accepted the new item, and any menu id not matched below leaves the item's default
		// type.
		boolean hasItem = true;
		while(true)
		{
			EquipmentItem equipmentItem = new EquipmentItem(LogbookState.getInstance().selectedDiver, true);
			equipmentItem.markDirty();
			if (menuRes == R.string.diveinfo_hint_computer)
			{
				equipmentItem.setTypeComputer();
			}
			else if (menuRes == R.string.tank)
			{
				equipmentItem.setTypeTank();
			}
			else if (menuRes == R.string.stat_weight)
			{
				equipmentItem.setTypeWeight();
			}
			else
			if (menuRes == R.string.equipment_set)
			{
				equipmentItem.setTypeSet();
			}
			
			// On success a true listener is queued and the new item becomes current after the
			// refresh. On rejection a false listener goes to the rejected queue, and its
			// confirmation then shows the limit dialog.
			if (LogbookState.getInstance().equipmentList.add(equipmentItem))
			{
				ConfirmListener confirmListener = new ConfirmListener(true);
				ScreenNavigator.getInstance().getScreen().confirmQueue.enqueue(confirmListener);
				LogbookState.getInstance().equipmentList.refresh((String)null);
				LogbookState.getInstance().equipmentList.setCurrent(equipmentItem);
			}				
			else
			{
				ConfirmListener confirmListener = new ConfirmListener(false);
				ScreenNavigator.getInstance().getScreen().confirmQueue.enqueueRejected(confirmListener);
				hasItem = false;
			}

			break;
		}
		
		return hasItem;
	}
	
	@Override public void onGroupCollapsed(int groupPosition)
	{
		// Mirrors onGroupExpanded; saving right away means the collapse is kept when the screen is
		// left.
		pendingCount--;
		LogbookState.getInstance().equipmentList.setGroupSelected(groupPosition, false);
		saveScrollPosition();
	}
	
	public void selectAll(boolean selectAll)
	{
		// Kept in the inherited field so the next menu toggle inverts the current value.
		this.selectAll = selectAll;
		for(EquipmentSet dI : diveAdapter.getGroups())
		{
			dI.setSelected(this.selectAll);
			diveAdapter.updateCheckedState(dI);
		}
		notifyAdapterChanged();
	}
	
	/**
	 * Holds the add result until the dialog queue confirms; onConfirm passes it to
	 * onExtensionResult, and cancelling does nothing.
	 */
	public class ConfirmListener extends DialogCallback
	{
		public boolean confirmed;
		public ConfirmListener(boolean confirmedIn)
		{
			confirmed = confirmedIn;
		}
		@Override public void onConfirm()
		{
			onExtensionResult(confirmed);
		}
		@Override public void onCancel()
		{
			
		}
	}
	
	/**
	 * On true, refreshes the title, pushes navigator flags and marks the page changed; on false,
	 * shows the limit dialog and returns false.
	 */
	public boolean onExtensionResult(boolean success)
	{
		if (success)
		{
			LogbookState.getInstance().updateTitle();
			ScreenNavigator.getInstance().pushFlagsFinal(-2147483638, true, true);
			ScreenNavigator.getInstance().getScreen().pageController.setChanged(true);
			return true;
		}
		else
		{
	        InfoDialogFragment confirmDialog = InfoDialogFragment.newInstance(R.drawable.ic_highlight_off_black_24dp, R.string.dlg_limit, R.string.dlg_no_extension_pack);
	
	        confirmDialog.show(getActivity().getSupportFragmentManager(), "GenerateDlgFragment");
	
			return false;
		}
	}
	@Override public void onGroupExpanded(int groupPosition)
	{
		pendingCount ++;
		LogbookState.getInstance().equipmentList.setGroupSelected(groupPosition, true);
		// When the last group opens, scrolls to its first item row: the total row count minus that
		// group's item count. Example: 20 rows with a last group of 5 items scrolls to position
		// 15.
		if (groupPosition==diveAdapter.getGroups().size()-1)
		{
			int groupCount = diveAdapter.getGroups().get(groupPosition).getItems().size();
			try
			{
				recycler.smoothScrollToPosition(diveAdapter.getItemCount()-groupCount);
			}
			catch(Exception es)
			{
				
			}
		}
		
		saveScrollPosition();
	}
}
