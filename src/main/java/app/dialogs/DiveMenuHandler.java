/*
 * Builds the app's option and action-bar menus from static MenuEntry descriptors, dispatches
 * selected items by their id, and starts the background work some items need. Entries are bundled
 * into arrays, and addEntries puts a whole array into an Android Menu. Each entry's string
 * resource id doubles as its menu item id, which is what containsEntry, the two dispatch methods
 * and updateMenuVisibility compare against. A single shared handler comes from getInstance. Each
 * dispatch method first calls refreshActivityState, and the handler reads global activities and
 * navigation state through AppSettings, LogbookState and ScreenNavigator.
 */
package app.dialogs;

import static android.view.MenuItem.SHOW_AS_ACTION_ALWAYS;
import static android.view.MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW;
import static android.view.MenuItem.SHOW_AS_ACTION_IF_ROOM;
import static android.view.MenuItem.SHOW_AS_ACTION_WITH_TEXT;

import android.app.SearchManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;

import app.dive.LogbookState;
import app.dive.ScreenNavigator;
import app.dive.settings.AppSettings;

import com.brilalix.divemateusb.DiveCommonActivity;
import com.brilalix.divemateusb.R;
import com.google.android.material.snackbar.Snackbar;

public class DiveMenuHandler {

	/**
	 * Describes one menu item: group, id, icon, sort order and show-as-action flags. The
	 * constructor stores the same string resource id as both itemId and titleResId, so the title
	 * string is also the id that menu lookups and the switch statements match on.
	 */
	public static class MenuEntry {
		public MenuEntry(int group, int itemId, int iconId, int order,
				int flags) {
			this.group = group;
		    this.itemId = itemId;
		    this.order = order;
		    this.iconResId = iconId;
		    this.titleResId = itemId;
		    this.showFlags = flags;
		}
		public int group;
		public int itemId;
		public int order;
		public int iconResId;
		public int titleResId;
		public int showFlags;
	}

	/**
	 * Order values set the item's position in the menu, and addEntries also uses them to decide
	 * whether an entry replaces an existing item with the same id. SHOW_AS_ACTION_IF_ROOM lets the
	 * system move the item into the overflow menu when the bar is full.
	 */
	public static MenuEntry addDiverEntry = new MenuEntry(0,
		    R.string.menu_add, R.drawable.ab_add_diver, 12, SHOW_AS_ACTION_IF_ROOM);

	public static MenuEntry emergencyEntry = new MenuEntry(0,
		    R.string.menu_send_sms, R.drawable.ab_emergency, 29, SHOW_AS_ACTION_IF_ROOM);
	
	public static MenuEntry profileModeEntry = new MenuEntry(0,
		    R.string.menu_profile_mode, R.drawable.ab_profile_off, 10, SHOW_AS_ACTION_IF_ROOM);

	public static MenuEntry mapModeEntry = new MenuEntry(0,
		    R.string.menu_map_mode, R.drawable.ab_map_off, 11, SHOW_AS_ACTION_IF_ROOM);

	public static MenuEntry profileEntry = new MenuEntry(0,
		    R.string.menu_show_profile, R.drawable.ab_profile, 10, SHOW_AS_ACTION_IF_ROOM);

	public static MenuEntry mapEntry = new MenuEntry(0,
		    R.string.menu_show_map, R.drawable.ab_map, 11, SHOW_AS_ACTION_IF_ROOM);

	public static MenuEntry usbEntry = new MenuEntry(0,
		    R.string.menu_usbdownload, R.drawable.ab_transfer2, 50, SHOW_AS_ACTION_IF_ROOM);
	public static MenuEntry toolsEntry = new MenuEntry(0,
		    R.string.menu_toolsinfo, R.drawable.ab_toolsinfo, 51, SHOW_AS_ACTION_IF_ROOM);

	public static MenuEntry activateDiverEntry = new MenuEntry(0,
		    R.string.menu_activate_diver, R.drawable.ic_check_white_48dp, 20, SHOW_AS_ACTION_IF_ROOM);
	public static MenuEntry editDivesEntry = new MenuEntry(0,
		    R.string.menu_edit_dives, R.drawable.ic_mode_edit_white_48dp, 21, SHOW_AS_ACTION_IF_ROOM);

	public static MenuEntry addDiveEntry = new MenuEntry(0,
		    R.string.menu_add_dive, R.drawable.ab_add_dive, 14, SHOW_AS_ACTION_IF_ROOM);

	public static MenuEntry addPlaceEntry = new MenuEntry(0,
		    R.string.menu_add_place, R.drawable.ab_add_divesite, 15, SHOW_AS_ACTION_IF_ROOM);
	// 0x1000 marks the item as initially hidden (see addEntries)
	public static MenuEntry assignPlaceEntry = new MenuEntry(0,
		    R.string.menu_assign_place, R.drawable.ab_assign_divesite, 1, SHOW_AS_ACTION_IF_ROOM | 0x1000);
	public static MenuEntry searchEntry = new MenuEntry(0,
		    R.string.menu_search, R.drawable.ic_search_white_48dp, 16, SHOW_AS_ACTION_IF_ROOM);

	public static MenuEntry useGpsEntry = new MenuEntry(0,
		    R.string.cmenu_use_gps, R.drawable.ic_place_white_48dp, 30, SHOW_AS_ACTION_IF_ROOM);
	public static MenuEntry locationSearchEntry = new MenuEntry(0,
		    R.string.menu_locsearch, R.drawable.ic_search_white_48dp, 31, SHOW_AS_ACTION_IF_ROOM);
	public static MenuEntry saveMapEntry = new MenuEntry(0,
		    R.string.menu_savemap, R.drawable.ab_save, 32, SHOW_AS_ACTION_IF_ROOM);
	public static MenuEntry preferMapEntry = new MenuEntry(0,
		    R.string.cmenu_prefer_this_map, R.drawable.ab_available_offline, 33, SHOW_AS_ACTION_IF_ROOM);
	public static MenuEntry mapPhotoEntry = new MenuEntry(0,
		    R.string.menu_pdf_map, R.drawable.ic_local_printshop_white_48dp, 40, SHOW_AS_ACTION_IF_ROOM);
	public static MenuEntry deleteMapEntry = new MenuEntry(0,
		    R.string.menu_deletemap, R.drawable.ic_delete_white_48dp, 35, SHOW_AS_ACTION_IF_ROOM);
	public static MenuEntry profilePhotoEntry = new MenuEntry(0,
		    R.string.menu_pdf_profile, R.drawable.ic_local_printshop_white_48dp, 40, SHOW_AS_ACTION_IF_ROOM);

	public static MenuEntry shareEntry = new MenuEntry(0,
		    R.string.menu_share, R.drawable.ic_share_white_48dp, 20, SHOW_AS_ACTION_IF_ROOM);
	public static MenuEntry expandCollapseEntry = new MenuEntry(0,
			R.string.menu_expcol, R.drawable.ic_expand_more_white_48dp, 17, SHOW_AS_ACTION_IF_ROOM);
	public static MenuEntry selectAllEntry = new MenuEntry(0,
		    R.string.menu_selall, R.drawable.ic_2x_check_box_white_48dp, 18, SHOW_AS_ACTION_IF_ROOM);
	public static MenuEntry sortEntry = new MenuEntry(0,
			R.string.menu_sort, R.drawable.ic_sort_white_48dp, 19, SHOW_AS_ACTION_IF_ROOM);

	public static MenuEntry shareDiversEntry = new MenuEntry(0,
		    R.string.menu_share_divers, R.drawable.ic_share_white_48dp,	10, SHOW_AS_ACTION_IF_ROOM);
	public static MenuEntry deleteDiversEntry = new MenuEntry(0,
		    R.string.menu_delete_divers, R.drawable.ic_delete_white_48dp, 20, SHOW_AS_ACTION_IF_ROOM);

	public static MenuEntry shareDivesEntry = new MenuEntry(0,
		    R.string.menu_share_dives, R.drawable.ic_share_white_48dp, 10, SHOW_AS_ACTION_IF_ROOM);
	public static MenuEntry sharePlacesEntry = new MenuEntry(0,
		    R.string.menu_share_places, R.drawable.ic_share_white_48dp, 10, SHOW_AS_ACTION_IF_ROOM);
	public static MenuEntry multiEditDivesEntry = new MenuEntry(0,
		    R.string.menu_multiedit_dives, R.drawable.ic_mode_edit_white_48dp, 11, SHOW_AS_ACTION_IF_ROOM);
	public static MenuEntry pdfLogbookEntry = new MenuEntry(0,
		    R.string.menu_pdf_logbook,
		    R.drawable.ic_local_printshop_white_48dp, 12, SHOW_AS_ACTION_IF_ROOM);
	public static MenuEntry mergeDivesEntry = new MenuEntry(0,
		    R.string.menu_merge_dives, R.drawable.cab_merge, 13, SHOW_AS_ACTION_IF_ROOM);
	public static MenuEntry enumerateEntry = new MenuEntry(0,
		    R.string.menu_enumerate_function, R.drawable.cab_number, 14, SHOW_AS_ACTION_IF_ROOM);
	public static MenuEntry statisticsEntry = new MenuEntry(0,
		    R.string.menu_statistics, R.drawable.ic_stat_white, 15, SHOW_AS_ACTION_IF_ROOM);
	public static MenuEntry deleteDivesEntry = new MenuEntry(0,
		    R.string.menu_delete_dives, R.drawable.ic_delete_white_48dp, 20, SHOW_AS_ACTION_IF_ROOM);

	public static MenuEntry deletePlacesEntry = new MenuEntry(0,
		    R.string.menu_delete_places, R.drawable.ic_delete_white_48dp, 20, SHOW_AS_ACTION_IF_ROOM);
	public static MenuEntry replacePlacesEntry = new MenuEntry(0,
		    R.string.menu_replace_places, R.drawable.ab_replace_places, 15, SHOW_AS_ACTION_IF_ROOM);
	public static MenuEntry selectUnusedPlacesEntry = new MenuEntry(0,
		    R.string.menu_select_unused_places, R.drawable.ab_select_unused_places, 16, SHOW_AS_ACTION_IF_ROOM);

	public static MenuEntry deleteEquipmentEntry = new MenuEntry(0,
		    R.string.menu_delete_equipment, R.drawable.ic_delete_white_48dp, 20, SHOW_AS_ACTION_IF_ROOM);

	/**
	 * Icon id 0 is passed to setIcon in addEntries like any other value. SHOW_AS_ACTION_ALWAYS
	 * keeps the entry in the bar instead of the overflow.
	 */
	public static MenuEntry cancelEntry = new MenuEntry(0,
		    R.string.cancel, 0, 16, SHOW_AS_ACTION_ALWAYS);

	/**
	 * Shown with its title text beside the action. updateMenuVisibility does not change it because
	 * its id is in activeDiverGroup.
	 */
	public static MenuEntry saveInfoEntry = new MenuEntry(0,
		    R.string.save_info, 0, 16, SHOW_AS_ACTION_ALWAYS | SHOW_AS_ACTION_WITH_TEXT);

	/**
	 * Group arrays hold references to the shared static entries, not copies, so changing a field
	 * of one entry affects every group that contains it.
	 */
	public static MenuEntry[] selectAllGroup = { 
		selectAllEntry
	};
	public static MenuEntry[] selectAllGroupAlt = { 
		selectAllEntry
	};
	
	public static MenuEntry[] mainSearchSortGroup = { 
		searchEntry, expandCollapseEntry, sortEntry, selectAllEntry
	};
	public static MenuEntry[] mainSearchSortGroupAlt = { 
		searchEntry, expandCollapseEntry, sortEntry, selectAllEntry
	};

	/**
	 * updateMenuVisibility skips any menu item whose id appears in this array, so these items keep
	 * whatever visibility they were given elsewhere.
	 */
	public static MenuEntry[] activeDiverGroup = { 
		activateDiverEntry, shareEntry, editDivesEntry, saveInfoEntry
	};
	public static MenuEntry[] activeDiverGroupAlt = { 
		activateDiverEntry, shareEntry, editDivesEntry, saveInfoEntry
	};
	
	public static MenuEntry[] mainSearchSortGroupThird = { 
		searchEntry, expandCollapseEntry, sortEntry, selectAllEntry
	};
	public static MenuEntry[] mainSearchSortGroupFourth = { 
		searchEntry, expandCollapseEntry, sortEntry, selectAllEntry
	};

	public static MenuEntry[] expandSelectAllGroup = { 
		expandCollapseEntry, selectAllEntry
	};
	public static MenuEntry[] expandSelectAllGroupAlt = { 
		expandCollapseEntry, selectAllEntry
	};
	
	public static MenuEntry[] mapActionGroup = { 
		useGpsEntry, locationSearchEntry, saveMapEntry, preferMapEntry, deleteMapEntry
	};
	/**
	 * Map context menu of the (hidden) context button; its entries are not in the sources.
	 */
	public static MenuEntry[] mapContextGroup = { };
	/**
	 * Same as mapActionGroup without deleteMapEntry.
	 */
	public static MenuEntry[] mapActionSubGroup = { 
		useGpsEntry, locationSearchEntry, saveMapEntry, preferMapEntry
	};
	
	public static MenuEntry[] deleteDiversGroup = { 
		deleteDiversEntry
	};
	
	public static MenuEntry[] diveActionGroup = { 
		shareDiversEntry, deleteDiversEntry
	};

	public static MenuEntry[] placesActionGroup = { 
		multiEditDivesEntry, pdfLogbookEntry, mergeDivesEntry, enumerateEntry, statisticsEntry, deleteDivesEntry
	};
	
	public static MenuEntry[] equipmentActionGroup = { 
		multiEditDivesEntry, sharePlacesEntry, replacePlacesEntry, selectUnusedPlacesEntry, deletePlacesEntry
	};

	public static MenuEntry[] cancelGroup = { 
		multiEditDivesEntry, deleteEquipmentEntry
	};

	public static MenuEntry[] cancelEntryGroup = { 
		cancelEntry
	};
	

	/**
	 * Created on the first getInstance call. It is a public field, so other code can also replace
	 * it or set it to null, in which case the next getInstance builds a fresh handler.
	 */
	public static DiveMenuHandler instance = null;

	/**
	 * Set to true only by startUsbDownload, just before the transfer fragment is shown. Nothing in
	 * this class clears it.
	 */
	public boolean usbDownloadRequested = false;
	
	public DiveMenuHandler() {
	}

	/**
	 * Linear scan comparing item ids. A null item or an empty array returns false, because the
	 * loop condition checks the item before each step.
	 */
	public boolean containsEntry(MenuItem item, MenuEntry[] entryArray) {
		for (int i=0; item != null && i<entryArray.length; i++) {
			if (entryArray[i].itemId == item.getItemId())
				return true;
		}
		return false;
	}

	/**
	 * Tries the checks in order and stops at the first that applies. If USB is not ready, dialog
	 * 152 is shown on the second activity. If no diver is selected, or the selected diver's
	 * diveNumber is nonzero, an info dialog is shown. Otherwise the transfer starts.
	 */
	public void startUsbDownload() {
		if (!((DiveCommonActivity)AppSettings.mainActivity).isUsbReady()) {
			AppSettings.secondActivity.showDialog(152);
		} else {
			if (LogbookState.getInstance().selectedDiver == null) {
				InfoDialogFragment.newInstance(R.drawable.ab_transfer2, R.string.divers, R.string.dlg_no_diver_selected).show(
					((DiveCommonActivity)AppSettings.mainActivity).getSupportFragmentManager(),
					"GenerateDlgFragment");
			} else if (LogbookState.getInstance().selectedDiver.diveNumber != 0) {
				InfoDialogFragment.newInstance(R.drawable.ab_transfer2, R.string.dlg_notadiver, R.string.dlg_notadiver_text).show(
					((DiveCommonActivity)AppSettings.mainActivity).getSupportFragmentManager(),
					"GenerateDlgFragment");
			} else {
				usbDownloadRequested = true;
				((DiveCommonActivity)AppSettings.secondActivity).showDiveTransferFragment();
				// The Fusion type-change notice is checked before the flag is cleared, so it
				// appears at most once per setting of the flag. Clearing the flag first would hide
				// the notice.
				if (DiveCommonActivity.isFusionNirTypeChanged) {
					InfoDialogFragment.newInstance(R.drawable.ab_transfer2, R.string.dlg_fusionir, R.string.dlg_fusionir_type_changed).show(
						((DiveCommonActivity)AppSettings.mainActivity).getSupportFragmentManager(),
						"GenerateDlgFragment");
				}
				DiveCommonActivity.isFusionNirTypeChanged = false;
			}
		}
	}

	/**
	 * Refreshes the activity state and always returns false, so the caller treats the item as not
	 * handled here.
	 */
	public boolean handleDefault(MenuItem item) {
    	refreshActivityState();

    	item.getItemId();
		return false;
	}

	public static DiveMenuHandler getInstance() {
		if (instance == null) {
			instance = new DiveMenuHandler();
		}
		return instance;
	}

	/**
	 * For each entry, looks for an existing item with the same id. An existing item with a higher
	 * order is removed and re-added at the entry's lower order. For example, an item at order 20
	 * with an entry at order 10 ends up at order 10. An item at equal or lower order is left
	 * alone, so adding a group twice creates no duplicates.
	 */
	public void addEntries(Menu menu, MenuEntry[] entryArray) {
		for (int i=0; i<entryArray.length; i++) {
			MenuItem oldItem = menu.findItem(entryArray[i].titleResId);
			if (oldItem != null && entryArray[i].order < oldItem.getOrder()) {
		    	menu.removeItem(oldItem.getItemId());
			}
			if (oldItem == null || (entryArray[i].order < oldItem.getOrder())) {
		        // Entries whose flags include COLLAPSE_ACTION_VIEW are not added directly. Instead
		        // the menu_search resource is inflated, and that resource supplies the m_search
		        // item.
		        if ((entryArray[i].showFlags & SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW) != 0) {
		        	AppSettings.mainActivity.getMenuInflater().inflate(R.menu.menu_search, menu);
		            SearchView searchView =
		            	(SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.m_search));
		            // The SearchView is expanded by default and may take any width. Its searchable
		            // configuration comes from the main activity's component, so
		            // AppSettings.mainActivity must already be set.
		            searchView.setIconifiedByDefault(false);
		            searchView.setMaxWidth(Integer.MAX_VALUE);
		        	SearchManager searchManager = (SearchManager) AppSettings.mainActivity.getSystemService(Context.SEARCH_SERVICE);
		            searchView.setSearchableInfo(searchManager.getSearchableInfo(AppSettings.mainActivity.getComponentName()));
		        } else {
		        	MenuItem item = menu.add(entryArray[i].group, entryArray[i].itemId, entryArray[i].order, entryArray[i].titleResId);
		        	// A failing icon is ignored so that the item is still added and shown with its
		        	// title.
		        	try {
		        		item.setIcon(entryArray[i].iconResId);
		        	} catch (Exception e) {}
		            // Visibility is applied before setShowAsAction, so an older platform that
		            // lacks setShowAsAction and throws NoSuchMethodError still gets the hidden
		            // flag.
		            try {
		            	// flag 0x1000 keeps the item hidden
		            	item.setVisible((entryArray[i].showFlags & 0x1000) == 0);
		            	item.setShowAsAction(entryArray[i].showFlags);
		            } catch (NoSuchMethodError e) {}
		        }
			}
		}
	}

	/**
	 * Returns true only for the five ids in the switch. Any other item returns false, leaving it
	 * to the caller's next handler.
	 */
	public boolean onMenuItemSelected(MenuItem menuItem) {
		refreshActivityState();

    	boolean handled = false;
    	Message msg;

    	switch (menuItem.getItemId()) {
		case R.string.but_seldiver:
			int flag = 0;
			// On large or larger screens 4096 is combined with 0x100000. For example,
			// SCREENLAYOUT_SIZE_XLARGE (4) is at least SCREENLAYOUT_SIZE_LARGE (3), so 0x101000 is
			// pushed.
			if (AppSettings.screenLayout >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
				flag = 4096;
			} 
			ScreenNavigator.getInstance().pushFlags(0x100000 | flag, true);
			handled = true;
			break;
		case R.string.menu_toolsinfo:
			ScreenNavigator.getInstance().handleMenu(3);
			handled = true;
			break;
		case R.string.menu_search:
			// The target passed to switchTo depends on whether content mode 0x100000 is active:
			// 4096 if it is, 2048 otherwise.
			if (ScreenNavigator.getInstance().isContentMode(0x100000)) {
				ScreenNavigator.getInstance().getScreen().switchTo(4096, true);
			} else {
				ScreenNavigator.getInstance().getScreen().switchTo(2048, true);
			}
			handled = true;
			break;
		case R.string.menu_usbdownload:
			startUsbDownload();
			handled = true;
			break;
		case R.string.menu_add_dive:
			// message code that asks the activity to create a new dive
			msg = new Message();
			msg.arg1 = 9710;
			((DiveCommonActivity)AppSettings.mainActivity).handler.sendMessage(msg);
			handled = true;
			break;
    	}
    	return handled;
	}

	/**
	 * Returns true only for menu_edit_dives. The save, share and activate cases perform their work
	 * but return false.
	 */
	public boolean onActionSelected(MenuItem menuItem) {
		refreshActivityState();
		
    	boolean handled = false;

		switch(menuItem.getItemId()) {
		case R.string.save_info:
			// SaveInfoTask runs saveInfo in the background and then calls restoreView back on the
			// UI thread.
			new SaveInfoTask().execute();
			handled = false;
			break;
		case R.string.menu_share:
			// Delegates sharing to the current mode of the active screen's page controller.
			ScreenNavigator.getInstance().getScreen().pageController.currentMode.showInfo();
			break;
		case R.string.menu_edit_dives:
			ScreenNavigator.getInstance().restoreView();
			handled = true;
			break;
		case R.string.menu_activate_diver:
			new ActivateDiverTask().execute();
    	}
		return handled;
	}

	/**
	 * For each item outside activeDiverGroup: save_info is visible only while the navigator's mode
	 * is locked, select-all is hidden in split mode, search, expand/collapse and sort are always
	 * visible, and every other item is visible only while the mode is unlocked. An exception ends
	 * the loop early without any report.
	 */
	public void updateMenuVisibility(Menu menu) {
		try {
			for (int i=0; i<menu.size(); i++) {
				MenuItem item = menu.getItem(i);
		    	if (item != null) {
		    		if (!getInstance().containsEntry(item, activeDiverGroup)) {
						if (item.getItemId() == R.string.save_info) {
							item.setVisible(ScreenNavigator.getInstance().isModeLocked());
						} else if (item.getItemId() == R.string.menu_selall) {
							item.setVisible(!ScreenNavigator.getInstance().isSplitMode());
						} else if (item.getItemId() == R.string.menu_search) {
							item.setVisible(true);
						} else if (item.getItemId() == R.string.menu_expcol) {
							item.setVisible(true);
						} else if (item.getItemId() == R.string.menu_sort) {
							item.setVisible(true);
						} else {
							item.setVisible(!ScreenNavigator.getInstance().isModeLocked());
						}
		    		}
		    	}
			}
		} catch (Exception e) {}
		// The local holds the negated navigator result, so the double negation below shows both
		// PDF items exactly when isHomeScreen() returns true. Items missing from the menu are
		// skipped.
		boolean isHomeScreen = !ScreenNavigator.getInstance().isHomeScreen();
		MenuItem mapPdfItem = menu.findItem(R.string.menu_pdf_map);
	    if (mapPdfItem != null) {
	    	mapPdfItem.setVisible(!isHomeScreen);
	    }
		MenuItem profilePdfItem = menu.findItem(R.string.menu_pdf_profile);
	    if (profilePdfItem != null) {
	    	profilePdfItem.setVisible(!isHomeScreen);
	    }
	}

	/**
	 * Shows an indefinite progress snackbar, selects the dive matching the selected diver's
	 * timestamp off the UI thread, then replaces the progress snackbar with a short confirmation.
	 */
	public class ActivateDiverTask extends AsyncTask<Void, Void, Void> {
		public Snackbar progressSnackbar;

		@Override
		public void onPreExecute() {
			progressSnackbar = Snackbar.make(((DiveCommonActivity)AppSettings.mainActivity).coordinatorLayout,
					R.string.activating_new_diver, Snackbar.LENGTH_INDEFINITE);
			progressSnackbar.getView().setBackgroundColor(ContextCompat.getColor(AppSettings.mainActivity, R.color.primary));
			progressSnackbar.show();
		}

		@Override
		public Void doInBackground(Void... params) {
			// If no diver is selected, nothing is selected and the confirmation snackbar still
			// follows.
			if (LogbookState.getInstance().diverList.getSelected() != null)
				ScreenNavigator.getInstance().selectDive(LogbookState.getInstance().diverList.getSelected().timestamp, false);
			return null;
		}

		@Override
		public void onPostExecute(Void params) {
			// The confirmation appears only while the main activity reference is set and the
			// second activity is not finishing. Otherwise the progress snackbar is left as it is.
			if (AppSettings.mainActivity != null && !AppSettings.secondActivity.isFinishing()) {
				progressSnackbar.dismiss();
				progressSnackbar = Snackbar.make(((DiveCommonActivity)AppSettings.mainActivity).coordinatorLayout,
						R.string.new_diver_activated, Snackbar.LENGTH_SHORT);
				progressSnackbar.getView().setBackgroundColor(ContextCompat.getColor(AppSettings.mainActivity, R.color.primary));
				progressSnackbar.show();
			}
		}
	}

	/**
	 * onPreExecute does nothing. saveInfo must run to completion in the background before
	 * restoreView is called on the UI thread.
	 */
	public class SaveInfoTask extends AsyncTask<Void, Void, Void> {

		@Override
		public void onPreExecute() {
		}

		@Override
		public Void doInBackground(Void... params) {
			ScreenNavigator.getInstance().getScreen().saveInfo();
			return null;
		}

		@Override
		public void onPostExecute(Void params) {
			ScreenNavigator.getInstance().restoreView();
		}
	}
	/**
	 * Casts the main activity to DiveCommonActivity and calls updateState. Every dispatch method
	 * calls this first, so the state is current before item ids are examined.
	 */
	public final void refreshActivityState() {
		((DiveCommonActivity)AppSettings.mainActivity).updateState();
	}
  
}
