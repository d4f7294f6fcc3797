/*
 * Shows a recycler list of divers or buddies kept in LogbookState, picked by the "type" argument
 * that onCreate copies into menuMode, and draws it through a PersonListAdapter built in
 * onCreateView. The first visible row is saved to and restored from default shared preferences
 * under one key for the diver list and another for every other mode. FAB choices reach onAddDive,
 * which either queues a ContactAction on the fab sheet or adds a blank record at once; running the
 * action calls onPermissionResult, which opens the contact picker or pushes navigation flags.
 * Select-all sets each record's verified flag and keeps the ActionModeManager selection count in
 * step.
 */
package app.dive.list;

import android.Manifest;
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

import app.dialogs.ActionModeManager;
import app.dialogs.DiveMenuHandler;
import app.dialogs.InfoDialogFragment;
import app.dive.DiveRecord2;
import app.dive.LogbookState;
import app.dive.ScreenNavigator;
import app.dive.settings.AppSettings;
import app.galmedex.PersonListAdapter;
import app.widget.fab.sheet.DialogAction;

import com.brilalix.divemateusb.DiveCommonActivity;
import com.brilalix.divemateusb.R;
import com.brilalix.divemateusb.view.Preferences;

//shows either the diver list (mode 65536) or the buddy list (mode 262144), chosen by the "type" argument
public class DiverListFragment extends DiveFragmentBase
{
	/**
	 * Created in onCreateView and null before it, so notifyAdapterChanged, reloadData and
	 * selectAll need the view to exist first.
	 */
	public PersonListAdapter diverAdapter;

	public DiverListFragment()
	{
	}

	/**
	 * The mode is stored under "type"; onCreate reads it back into menuMode and uses 65536 (the
	 * diver list) when the key is absent.
	 */
	public static DiverListFragment newInstance(int divemode)
	{
		DiverListFragment fragment = new DiverListFragment();
		   
		Bundle args = new Bundle();
		args.putInt("type", divemode);
	    fragment.setArguments(args);
	    
	    return (fragment);
	}

	@Override
    public void reloadData() 
	{
		// Nothing is redrawn while the fragment is not visible; in mode 1048576 the saved top row
		// is scrolled to before the redraw.
		if (menuMode == 1048576)
		{
			if (isVisible())
			{
				restoreScrollPosition();
				notifyAdapterChanged();
			}
		}
		else
		{
			if (isVisible())
				notifyAdapterChanged();
		}
	}

	@Override
    public void applyMode()
	{
		// Any mode other than 1048576, 131072 and 262144, including the diver mode 65536, falls
		// through to notifyDiversChanged.
		if(menuMode == 1048576)
			LogbookState.getInstance().onUpdate(this);
		else if(menuMode == 131072)
			LogbookState.getInstance().clearPlace();
		else if(menuMode == 262144)
			LogbookState.getInstance().notifyBuddiesChanged();
		else
			LogbookState.getInstance().notifyDiversChanged();

		// This redraw runs even when hidden, while reloadData redraws again only when visible;
		// ScreenNavigator refreshes last, after the list is up to date.
		notifyAdapterChanged();
		reloadData();
		ScreenNavigator.getInstance().refreshState();
	}

	@Override
	public void restoreScrollPosition()
	{
		// With nothing saved yet the row defaults to 0, the top of the list; the key choice must
		// match saveScrollPosition or positions would be read from the other list.
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(getActivity());

		int firstPosition = 0;
		textBuffer.setLength(0);
		if (menuMode == 65536)
			textBuffer.append("data_toprowdiver");
		else
			textBuffer.append("data_toprowbuddy");
		firstPosition = preferences.getInt(textBuffer.toString(), 0);
		recycler.scrollToPosition(firstPosition);
	}

	@Override
    public void saveScrollPosition()
    {
		// commit writes synchronously, so the value is on disk before the method returns.
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(getActivity()).edit();

		textBuffer.setLength(0);

		textBuffer.setLength(0);
		if (menuMode == 65536)
			textBuffer.append("data_toprowdiver");
		else
			textBuffer.append("data_toprowbuddy");

		// The first row that is fully on screen is stored, so restoreScrollPosition later brings
		// that same row back to the top.
		int pos = ((LinearLayoutManager)recycler.getLayoutManager())
			.findFirstCompletelyVisibleItemPosition();
		editor.putInt(textBuffer.toString(), pos);

		// Save the edits
		editor.commit();
	}


    /**
     * Picks the current index from the diver list in mode 65536 and from the buddy list otherwise,
     * and scrolls only when that row is outside the open range between the first and last visible
     * rows.
     */
    public void scrollToCurrentDiver()
	{
		int divePos = 0;
		if (menuMode == 65536)
			divePos = LogbookState.getInstance().diverList.getIndex();
		else
			divePos = LogbookState.getInstance().buddyList.getIndex();

		int newPos = divePos;

		LinearLayoutManager layoutManager = (LinearLayoutManager) recycler.getLayoutManager();
		int firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
		int lastVisiblePosition = layoutManager.findLastVisibleItemPosition();

		// Past the midpoint the target is pushed 2 rows further so rows below it come into view;
		// e.g. visible 10..20 and index 18 (>15) gives 20, which is not inside (10, 20), so it
		// scrolls to 20, whereas index 12 stays 12 and no scroll happens.
		if( newPos > (firstVisiblePosition+lastVisiblePosition)/2)
			newPos +=2;
		if( newPos> firstVisiblePosition && newPos< lastVisiblePosition) {

		} else {
			// Any exception from the scroll request is ignored and the list stays where it is.
			try
			{
				recycler.smoothScrollToPosition(newPos);
			}
			catch(Exception e)
			{
			}
		}
	}

	/**
	 * Fab sheet action that keeps the chosen string resource id and hands it to onPermissionResult
	 * of the enclosing fragment when run; dismissing does nothing.
	 */
	public class ContactAction extends DialogAction {

		public int actionId;
		public ContactAction(int actionId)
		{
			this.actionId = actionId;
		}

		@Override
		public void run()
		{
			onPermissionResult(actionId);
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

		// The address book choice is only queued; the picker starts when the sheet runs the
		// action, and res stays false.
		if(addAction == R.string.from_address_book)
		{
			ContactAction action = new ContactAction(addAction);
			ScreenNavigator.getInstance().getScreen().fabSheet.addAction(action );
		}
		else if(addAction == R.string.fab_create_manual)
		{
			// A blank record is added first (0 in diver mode, 1 in any other); on success the
			// action goes in with addActionDirect, on failure the sheet's actions are cleared so
			// nothing follows the refused add.
			boolean b;
			if(menuMode == 65536)
				b = addDiverOrBuddy(0);
			else
				b = addDiverOrBuddy(1);
			res = b;
			if(b)
			{
				ContactAction action = new ContactAction(addAction);
				ScreenNavigator.getInstance().getScreen().fabSheet.addActionDirect(action);
			}
			else
				ScreenNavigator.getInstance().getScreen().fabSheet.clearActions();
		}

		return res;

	}

	/**
	 * Returns true only for the manual-create id; the address book id returns false because a
	 * dialog is still pending, and unknown ids return false.
	 */
	public boolean onPermissionResult(int transResId)
	{
		boolean res = false;

		if(transResId == R.string.from_address_book)
		{
			// The request code differs for buddy mode 262144 and every other mode; the picker
			// opens here only when ensurePermission returns true, with a flag saying whether a
			// buddy is being picked.
			if (((DiveCommonActivity) getActivity()).ensurePermission(
					Manifest.permission.READ_CONTACTS,
					menuMode == 262144 ? 39218 : 39217)) {
				((DiveCommonActivity) getActivity()).pickContact(menuMode == 262144);
			}

			res = false; //operation not complete - dialog pending
		}
		else if(transResId == R.string.fab_create_manual)
		{
			// One of two flag values is pushed, chosen by diver mode 65536 versus every other
			// mode.
			ScreenNavigator.getInstance().pushFlagsFinal(
					menuMode == 65536 ? -2147483646 : -2147483640,
							true, true);

			res = true;
		}

		return res;

	}

    public void notifyAdapterChanged()
	{
		diverAdapter.notifyDataSetChanged();
	}
	
	/** Adds a new diver or buddy to the list 
	 * mode = 0 : diver
	 * mode = 1, buddy 
	 */
	public boolean addDiverOrBuddy(int mode)
	{
		boolean res = true;
		DiveRecord2 rec;

		// The new record is marked modified and its diveNumber holds the mode, so 0 tags a diver
		// and 1 a buddy; GalmeDexFragment2.onAddDive reads diveNumber == 0 to tell a diver.
		rec = new DiveRecord2();
		rec.markModified();
		rec.diveNumber = mode;
		if(mode == 0)
		{
			// When the list refuses the record, a limit info dialog is shown and false is
			// returned; name, subtitle and current selection are set only after a successful add.
			if(LogbookState.getInstance().diverList.add(rec)) {

				// Inside this branch mode is 0, so the name is the diver string.
				rec.name = AppSettings.mainActivity.getString((mode == 0)?R.string.diver:R.string.txt_buddy);
				rec.subtitle = "";

				LogbookState.getInstance().diverList.setCurrent(rec);
			}
			else {

				InfoDialogFragment infoDlg;

				infoDlg = InfoDialogFragment.newInstance(
						(R.drawable.ic_help_outline_24dp),
						R.string.dlg_limit,
						R.string.dlg_no_extension_pack);

				infoDlg.show(getActivity().getSupportFragmentManager(), "GenerateDlgFragment");
				res = false;
			}
		}
		else
		{
			// Buddies go through addBuddy and, unlike divers, also trigger a title update after
			// becoming current.
			if( LogbookState.getInstance().buddyList.addBuddy(rec))
			{
				rec.name = AppSettings.mainActivity.getString((mode == 0)?R.string.diver:R.string.txt_buddy);
				rec.subtitle = "";
				
				LogbookState.getInstance().buddyList.setCurrent(rec);

				LogbookState.getInstance().updateTitle();
			}
			else
			{
				InfoDialogFragment infoDlg;

				infoDlg = InfoDialogFragment.newInstance(
						(R.drawable.ic_help_outline_24dp),
						R.string.dlg_limit,
						R.string.dlg_no_extension_pack);

				infoDlg.show(getActivity().getSupportFragmentManager(), "GenerateDlgFragment");
				res = false;
			}
		}
		
		return res;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
    	super.onCreate(savedInstanceState);
    	// menuMode must be set before onAttachHook and before onCreateView, which builds the
    	// adapter from it.
    	menuMode = getArguments().getInt("type", 65536);

		onAttachHook();
	}
	
    @Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
    {
        super.onCreateOptionsMenu(menu,inflater);
        
        // Screens smaller than large get the alternative select-all menu group.
        DiveMenuHandler.getInstance().addEntries(menu, 
    		AppSettings.screenLayout < Configuration.SCREENLAYOUT_SIZE_LARGE?
        			DiveMenuHandler.selectAllGroupAlt : DiveMenuHandler.selectAllGroup);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		View view = inflater.inflate(R.layout.galmedex_recyc_fragment,
			container, false);

		recycler = (RecyclerView) view.findViewById(R.id.dives_recycler_view);
		recycler.setLayoutManager(new LinearLayoutManager(getActivity()));

		// The flag is true for every mode other than the diver list 65536.
		diverAdapter = new PersonListAdapter(getActivity(), menuMode != 65536);
		recycler.setAdapter(diverAdapter);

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
		case R.string.menu_search:
    		getActivity().onSearchRequested();
    		break;
		// These two items are consumed with no action but still report true.
		case R.string.menu_add:
		case R.string.menu_expcol:
    		break;
		case R.string.but_seldiver:
			ScreenNavigator.getInstance().pushFlags(
					1048576, true);
    		break;
		case R.string.menu_add_dive:
    		// A Message with arg1 9710 goes to the main activity's handler, which decides what
    		// happens.
    		Message m = new Message();
    		m.arg1=9710;
    		((DiveCommonActivity)AppSettings.mainActivity).handler.sendMessage(m);
    		break;
		case R.string.menu_selall:
    		selectAll(!selectAll);
    		break;
	    case R.string.menu_setting:
	    	Intent intent = new Intent(getActivity(), Preferences.class);
	    	intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
			break;

		case R.string.menu_toolsinfo:
	 		ScreenNavigator.getInstance().handleMenu(3);
	 		break;
	     // Returning false leaves the item to other menu handlers.
	     default:
	    	 result = false;
		}
		return result;
	}
    
	/**
	 * For each record the ActionModeManager count changes by +1 only when it goes from unselected
	 * to selected and by -1 only the other way, so records already in the target state are not
	 * counted twice; e.g. 5 records with 2 verified and selAll true add +1 three times. Every
	 * record then gets verified set and status 1.
	 */
	public void selectAll(boolean selAll)
	{
		selectAll = selAll;
		
		// The selection key matches the list shown: 65536 for divers, 262144 for any other mode.
		int selectionMode = (menuMode == 65536) ? 65536 : 262144;

		int size = 0;
		if (menuMode == 65536) 
			size = LogbookState.getInstance().diverList.count();
		else
			size = LogbookState.getInstance().buddyList.count();

		for(int i=0; i < size; i++)
		{
			DiveRecord2 rec = null;
			
			if (menuMode == 65536) 
				rec = LogbookState.getInstance().diverList.getAt(i);
			else
				rec = LogbookState.getInstance().buddyList.getBuddy(i);
			
			if(selectAll && !rec.verified)
				ActionModeManager.getInstance().addSelection(selectionMode, 1);
			else if(!selectAll && rec.verified)
				ActionModeManager.getInstance().addSelection(selectionMode, -1);
			
			//we don't use rec, but set the verified flag in the list
			if (menuMode == 65536) 
			{
				LogbookState.getInstance().diverList.getAt(i).verified = selectAll;
				LogbookState.getInstance().diverList.getAt(i).status = 1;
			}
			else
			{
				LogbookState.getInstance().buddyList.getBuddy(i).verified = selectAll;
				LogbookState.getInstance().buddyList.getBuddy(i).status = 1;
			}
		}

		notifyAdapterChanged();

	}

	
}
