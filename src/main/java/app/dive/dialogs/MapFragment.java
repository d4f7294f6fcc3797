/*
 * Lets the logbook's map screen attach a position to the selected dive site, diver or buddy, and
 * draws pins and labels for those records over the map. onMapReady and the "use GPS" option both
 * check whether the chosen record's position is unknown: if so they save the map centre or the
 * current GPS fix at once, otherwise they open a yes/no dialog first. Context menu handling
 * branches on trackingView.contextMode, and the menus it builds reuse this fragment's id as the
 * item group. onResume and onPause register or remove the geo-service listeners and switch the GPS
 * through showGpsStatus, locationRequested and updateTracking. drawOverlay picks diver, buddy,
 * dive or site markers from the layout bits, and every draw reuses the same scratch Paint, Point
 * and rectangles.
 */
package app.dive.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import app.dialog.DialogManager;
import app.dialog.DirectionsLauncher;
import app.dialog.MapItem;
import app.dialogs.DiveMenuHandler;
import app.dialogs.InfoDialogFragment;
import app.dialogs.SaveMapDialog;
import app.dive.DiveDatabase;
import app.dive.DiveRecord2;
import app.dive.LabelledItem;
import app.dive.LogbookState;
import app.dive.PurchaseManager;
import app.dive.ScreenNavigator;
import app.alvezo.GeoPoint;
import app.alvezo.InfoSharer;
import app.alvezo.PositionSharer;
import app.alvezo.Settings;
import app.alvezo.SmsGateway;
import app.map.GeoService2;
import app.map.MapFragment2;
import app.map.MapManager;
import app.map.MapObject;
import app.map.MeasureOverlay;
import app.map.TileMapLayer;
import app.dive.settings.AppSettings;

import com.brilalix.divemateusb.Dive;
import com.brilalix.divemateusb.DiveCommonActivity;
import com.brilalix.divemateusb.DiveMateActivity;
import com.brilalix.divemateusb.Place;
import com.brilalix.divemateusb.R;
import com.brilalix.divemateusb.view.Preferences;
import com.brilalix.gpsmate.GeoService;
import com.brilalix.mapbase.GeoServiceBase;
import com.brilalix.mapengine.AndroidTrackingView;
import com.brilalix.mapengine.TrackingViewLayout;
import com.brilalix.mapoverlay.CompassView;
import com.brilalix.mapoverlay.SelectPOI;

import java.util.HashMap;
import java.util.Vector;

/**
 * Most methods dereference the inherited trackingView without a null check, so they only work once
 * the base class has set it up.
 */
public class MapFragment extends MapFragment2
{
	/**
	 * Shared by all instances; onMapReady puts the map centre into its detail, shows it once in an
	 * info dialog and clears it. That call then skips the usual position assignment.
	 */
	public static LabelledItem pendingGpsDialog;
	public boolean showTitle = false;
	/**
	 * paint, point, textRect and bitmapRect are scratch objects reused by every marker draw; each
	 * call overwrites them, so their values only hold within one call.
	 */
	public Paint paint = new Paint();
	public Point point = new Point();
	public RectF textRect = new RectF();
	public Rect bitmapRect = new Rect();
	/**
	 * Reset to the current marker's anchor point by every drawDiver and drawMarker call.
	 */
	public MapItem calloutShape = new MapItem();
	public CompassView compassView;
	public Bitmap siteBitmap;
	public Bitmap pinBitmap;
	public Bitmap descentBitmap;
	public Bitmap ascentBitmap;
	/**
	 * Built lazily by the first drawLabel call as a copy of paint, then given the app font; later
	 * calls only change its colour, size and style.
	 */
	public TextPaint textPaint;
	/**
	 * One-shot request consumed by updateTracking. It is set by requestLocation, and by onPause
	 * when the GPS was requested, so the GPS starts again on resume.
	 */
	public boolean locationRequested = false;

	/**
	 * When true, drawOverlay draws dive sites whatever the current layout is; onPause clears it.
	 */
	public boolean mapVisible = false;
	/**
	 * Reused builder for the "name subtitle" label in drawDiver.
	 */
	public StringBuilder labelText = new StringBuilder();
	/**
	 * Takes precedence over the site list's selection in onMapReady and saveLocation; cleared in
	 * onDestroy.
	 */
	public Place selectedPlace = null;

	/**
	 * Stores the name and index in the argument bundle under "mFragName" and "myNum"; the
	 * framework keeps that bundle when it recreates the fragment.
	 */
	public static MapFragment createInstance(String fragmentName, int index)
	{
		MapFragment fragment = new MapFragment();
		Bundle args = new Bundle();
		args.putString("mFragName", fragmentName);
		args.putInt("myNum", index);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Same as createInstance with an empty name and index 0.
	 */
	public static MapFragment newInstance()
	{
		return createInstance("", 0);
	}

	public MapFragment()
	{
		super();
		// results unused
		new HashMap<>();
		new HashMap<>();
	}

	/**
	 * Only raises the flag. The GPS actually starts on the next updateTracking call made while
	 * showGpsStatus is on, for example from onResume.
	 */
	public void requestLocation()
	{
		locationRequested = true;
	}

	public void setSelectedPlace(Place place)
	{
		selectedPlace = place;
	}

	/**
	 * Writes the map centre, not the GPS fix, as the diver's position; saveDiverPosition ignores a
	 * null diver.
	 */
	public void assignDiver(DiveRecord2 diver)
	{
		GeoPoint pos = trackingView.trackingModel.getCenterPoint();
		saveDiverPosition(diver, pos);
	}

	@Override
	public void onMapUpdate()
	{
		super.onMapUpdate();
	}

	@Override
	public void onMapReady()
	{
		// A pending GPS dialog uses up this call: the return skips the site and diver handling
		// below.
		if (pendingGpsDialog != null)
		{
			pendingGpsDialog.setDetail(trackingView.trackingModel.getCenterPoint());
			InfoDialogFragment.newInstance(R.drawable.info, getActivity().getText(R.string.dlg_gps_position), pendingGpsDialog.getLabel()).show(getActivity().getSupportFragmentManager(), "GenerateDlgFragment");
			pendingGpsDialog = null;
			return;
		}
		// The target is chosen by layout: the selected diver on layout 65536, the current buddy on
		// 262144, otherwise the place. A yes/no dialog is tagged 11 for the diver, 12 for the
		// buddy and 9 for the site.
		DiveRecord2 diver = LogbookState.getInstance().diverList.getSelected();
		DiveRecord2 buddy = LogbookState.getInstance().buddyList.getCurrent();
		// A place passed to setSelectedPlace overrides the site list's selection.
		Place place = selectedPlace != null ? selectedPlace : LogbookState.getInstance().siteList.getSelectedPlace();
		if (ScreenNavigator.getInstance().getLayoutBits() == 65536 && diver != null) // diver list
		{
			// One unknown coordinate counts as no position. For example, a known latitude with
			// longitude equal to UNKNOWN_GPSPOS saves the centre straight away, with no question
			// asked.
			if ((diver.profile.latitude == Dive.UNKNOWN_GPSPOS || diver.profile.longitude == Dive.UNKNOWN_GPSPOS))
				assignDiver(diver);
			else
				InfoDialogFragment.newInstance(R.string.dlg_title_change_geo_loc, TextUtils.expandTemplate(getActivity().getText(R.string.dlg_change_diver_home), diver.name + " " + diver.subtitle), R.string.yes, R.string.no, 11).show(getActivity().getSupportFragmentManager(), "GenerateDlgFragmentYesNo");
		}
		else if (ScreenNavigator.getInstance().getLayoutBits() == 262144 && buddy != null) // buddy list
		{
			if ((buddy.profile.latitude == Dive.UNKNOWN_GPSPOS || buddy.profile.longitude == Dive.UNKNOWN_GPSPOS))
				assignDiver(buddy);
			else
				InfoDialogFragment.newInstance(R.string.dlg_title_change_geo_loc, TextUtils.expandTemplate(getActivity().getText(R.string.dlg_change_diver_home), buddy.name + " " + buddy.subtitle), R.string.yes, R.string.no, 12).show(getActivity().getSupportFragmentManager(), "GenerateDlgFragmentYesNo");
		}
		else if (place != null)
		{
			if ((place.tp.latitude == Dive.UNKNOWN_GPSPOS || place.tp.longitude == Dive.UNKNOWN_GPSPOS))
				assignCurrentPosition();
			else
				InfoDialogFragment.newInstance(R.string.dlg_title_change_geo_loc, TextUtils.expandTemplate(getActivity().getText(R.string.dlg_change_dive_site), place.site + " / " + place.country), R.string.yes, R.string.no, 9).show(getActivity().getSupportFragmentManager(), "GenerateDlgFragmentYesNo");
		}
	}

	/**
	 * Hiding overlays reruns the whole assignment flow of onMapReady, including any pending GPS
	 * dialog.
	 */
	@Override
	public void hideOverlays()
	{
		onMapReady();
	}

	/**
	 * Decodes through AppSettings.mainActivity's resources, so that activity must be set before
	 * onCreate. drawPlace uses the site bitmap, drawDiver the pin and drawDives the descent and
	 * ascent bitmaps.
	 */
	public final void loadBitmaps()
	{
		siteBitmap = BitmapFactory.decodeResource(AppSettings.mainActivity.getResources(), R.drawable.belieb);
		pinBitmap = BitmapFactory.decodeResource(AppSettings.mainActivity.getResources(), R.drawable.pin);
		descentBitmap = BitmapFactory.decodeResource(AppSettings.mainActivity.getResources(), R.drawable.descent);
		ascentBitmap = BitmapFactory.decodeResource(AppSettings.mainActivity.getResources(), R.drawable.ascent);
	}

	/**
	 * The compass listener is added only when syncNeeded is set, matching the removal in onPause
	 * and the visibility set in onResume; the tracking view resumes updates only after it is
	 * registered.
	 */
	public void registerGeoService() // register compass and map view with the geo service
	{
		if (AppSettings.geoService != null && AppSettings.syncNeeded)
			AppSettings.geoService.addDisplayListener(compassView);
		if (AppSettings.geoService != null && trackingView != null)
		{
			AppSettings.geoService.addDisplayListener(trackingView);
			trackingView.resumeUpdates();
		}
	}

	@Override
	public void setMapName(String mapName)
	{
	}

	/**
	 * Acts only while the geo service is navigating. It saves the current GPS fix on the site and
	 * then shows that fix through showFragmentWithOptions; otherwise nothing happens.
	 */
	public void startRecording()
	{
		if (AppSettings.geoService != null && AppSettings.geoService.navigating)
		{
			saveLocation(GeoServiceBase.currentFix);
			showFragmentWithOptions(null, GeoServiceBase.currentFix, false,false);
		}
	}

	/**
	 * Saves the map centre on whichever place saveLocation picks.
	 */
	public void assignCurrentPosition()
	{
		GeoPoint pos = trackingView.trackingModel.getCenterPoint();
		saveLocation(pos);
	}

	public void clearState()
	{
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// getMapMode returns 0 here, so this static is set to 0 each time the activity is created.
		AndroidTrackingView.sharedTouchCounter = getMapMode();
		setHasOptionsMenu(true);
		compassView = (CompassView) getView().findViewById(R.id.compass_view);
		// Below the large screen size the forward button is hidden and its reference cleared. The
		// context button is hidden and the fragment button reference cleared on every screen size.
		if (AppSettings.screenLayout < Configuration.SCREENLAYOUT_SIZE_LARGE)
		{
			if (getView().findViewById(R.id.imgbutforward) != null)
				getView().findViewById(R.id.imgbutforward).setVisibility(View.GONE);
			trackingView.forwardButton = null;
		}
		trackingView.fragmentButton = null;
		if (getView().findViewById(R.id.imgbutcontext) != null)
			getView().findViewById(R.id.imgbutcontext).setVisibility(View.GONE);
		trackingView.contextButton = null;
		trackingView.updateMapCount();
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// Runs updateTracking once the activity is attached, because that method casts
		// getActivity(); it returns early when there is no geo service.
		refreshTrackingState();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) // context menu selected
	{
		// Only items whose group is this fragment's id, as set in onCreateContextMenu, are
		// handled; the others return false so that other fragments can take them.
		if (item.getGroupId() == getId())
		{
			int choice = item.getItemId();
			// In map list mode the item id is an index into trackingView's maps. A visible map in
			// view is hidden, a hidden map with subtype bit 0x10 is focused, and any other map is
			// updated; the SmsGateway picker is then started, and any exception from it is
			// ignored.
			if (trackingView.contextMode == 1) // map list
			{
				MeasureOverlay map = (MeasureOverlay) trackingView.getMapAt(choice);
				if (map.visible2 && map.isInView())
					map.setVisible(false);
				else if ((map.subtype & 0x10) != 0 && !map.visible2)
					((TileMapLayer) map).focusRegion(trackingView.trackingModel, 0, trackingView.trackingModel.viewRect, trackingView.trackingModel.cameraState.scale);
				else
					map.update(trackingView.trackingModel, true);
				try
				{
					SmsGateway.instance.startPicker(getActivity());
				}
				catch (Exception e) {}
				return true;
			}
			// View commands: ids 0 to 3 toggle the mode, centre on the pending track point, fit
			// both the track point and the current fix, or reset. Any id returns true.
			if (trackingView.contextMode == 2)
			{
				switch(choice)
				{
					case 0:
						trackingView.trackingModel.toggleMode();
						break;
					case 1:
						trackingView.trackingModel.centerOn(MapManager.getInstance().pendingTrackPoint);
						break;
					case 2:
						trackingView.trackingModel.fitBounds(MapManager.getInstance().pendingTrackPoint,GeoServiceBase.currentFix);
						break;
					case 3:
						trackingView.trackingModel.reset();
						break;
				}
				return true;
			}
			// Every mode except 0 and 3 consumes the item here, but only modes 5 and 6 act. Ids 0
			// (place) and 1 (diver) match the items built in onCreateContextMenu; mode 5 uses the
			// map centre and mode 6 the current GPS fix.
			if (trackingView.contextMode != 0 && trackingView.contextMode != 3)
			{
				if (trackingView.contextMode == 5)
				{
					switch (choice)
					{
						case 0: // assign map centre to selected dive site
							assignCurrentPosition();
							break;
						case 1: // assign map centre to selected diver
							assignDiver(LogbookState.getInstance().diverList.getSelected());
							break;
					}
				}
				if (trackingView.contextMode == 6)
				{
					switch (choice)
					{
						case 0: // assign GPS pos to selected dive site
							saveLocation(GeoServiceBase.currentFix);
							showFragmentWithOptions(null, GeoServiceBase.currentFix, false,false);
							break;
						case 1: // assign GPS pos to selected diver
							saveDiverPosition(LogbookState.getInstance().diverList.getSelected(), GeoServiceBase.currentFix);
							showFragmentWithOptions(null, GeoServiceBase.currentFix, false,false);
							break;
					}
				}
				return true;
			}
			// Only modes 0 and 3 reach this menu, and ids not listed below still return true.
			switch (choice)
			{
				case 0: // toggle full sync
				{
					AppSettings.setFullSync(!AppSettings.fullSyncRequested);
					requestTopLayout();
					break;
				}
				case 1: // add track point
				{
					// Needs an active tour recorder. zoomLevel 0 and the map centre are stored on
					// MapManager before SelectPOI starts with request code 11.
					if (GeoService.currentTourRecorder != null)
					{
						MapManager.getInstance().zoomLevel = 0;
						MapManager.getInstance().currentPosition.copyFrom(trackingView.trackingModel.getCenterPoint());
						DialogManager.getInstance().messageTarget = null;
						AppSettings.errorCount = 1;
						startActivityForResult(new Intent(getActivity(), SelectPOI.class), 11);
					}
					else
						Toast.makeText(getActivity(), R.string.toast_addtrackpoi, Toast.LENGTH_SHORT).show();

					break;
				}
				case 2:
				{
					getActivity().showDialog(63);
					break;
				}
				case 5: // add POI at map center
					// Needs the position marker to be visible. applyTrackPoint fills the new
					// pendingTrackPoint from the map centre, and the elevation is then fetched
					// asynchronously for that same object.
					if (trackingView.trackingModel.posMarkerVisible)
					{
						AppSettings.fullSyncRequested = true;
						MapManager.getInstance().pendingTrackPoint = new GeoPoint();
						MapManager.getInstance().applyTrackPoint(trackingView.trackingModel.getCenterPoint(), false);
						requestTopLayout();
						GeoService2.fetchElevationAsync(MapManager.getInstance().pendingTrackPoint, false);
					}
					else
						Toast.makeText(getActivity(), R.string.toast_addpoi, Toast.LENGTH_SHORT).show();
					break;
				case 6:
					// Runs only with no pending track; it sets the temporary fix index to -1 and
					// the distance to 0 before dialog 50 opens.
					if (AppSettings.geoService.pendingTrack == null)
					{
						AppSettings.geoService.tempFix.index = -1;
						AppSettings.geoService.distanceMeters = 0;
						MapManager.getInstance().activeIndex = 2;
						getActivity().showDialog(50);
					}
					break;
				case 7: // play sound file
					// Playback runs on its own thread because the loop sleeps in 100 ms steps
					// until each of the three plays ends. Any exception ends playback, and finally
					// releases the player on success and on failure alike.
					new Thread(new Runnable()
					{
						@Override
						public void run()
						{
							MediaPlayer player = new MediaPlayer();
							try
							{
								player.setDataSource(AppSettings.rootPath + "Sound/Hut.wav");
								player.prepare();
								for (int i = 0; i < 3; i++)
								{
									player.start();
									while(player.isPlaying())
										Thread.sleep(100);
								}
							}
							catch (Exception e) {}
							finally
							{
								player.release();
							}
						}
						
					}).start();
					break;
				case 8: // show compass and GPS status
					// The compass follows the GPS status, so both are on or off together.
					// refreshTrackingState then stops the GPS when they are off, or starts it only
					// if locationRequested is set.
					AppSettings.showGpsStatus = !AppSettings.showGpsStatus;
					AppSettings.showCompass = AppSettings.showGpsStatus;
					refreshTrackingState();
					break;
				case 9: // fullscreen
				{
					AppSettings.fullscreen = !AppSettings.fullscreen;
					AppSettings.applyFullscreen(getActivity());
					requestTopLayout();
					break;
				}
				case 13: // share position of map center
					// Item 13 falls into item 3 after setting optionFlags to 2 and the waypoint to
					// the map centre. The choice == 3 test keeps flags at 2 for item 13 and sets 0
					// for item 3. Both then clear the message and text and mark a send in progress
					// before picking a recipient.
					Settings.getInstance().optionFlags = 2;
					Settings.getInstance().selectedWaypoint = trackingView.trackingModel.getCenterPoint();
					// falls through
				case 3:
					if (choice == 3)
						Settings.getInstance().optionFlags = 0;
					Settings.getInstance().pendingMessage = null;
					Settings.getInstance().positionText = "";
					Settings.getInstance().sendInProgress = true;
					PositionSharer.getInstance().pickRecipient(getActivity());
					break;
				case 14: // day/night mode
				{
					// drawLabel reads useDarkTheme on every draw, so label colours swap from the
					// next draw onward.
					AppSettings.useDarkTheme = !AppSettings.useDarkTheme;
					trackingView.trackingModel.updateButtonBackground();
					break;
				}
				case 15:
					getActivity().showDialog(64);
					break;
				case 23:
					// Like item 13, but with optionFlags 18 and sharing through InfoSharer instead
					// of PositionSharer.
					Settings.getInstance().optionFlags = 18;
					Settings.getInstance().pendingMessage = null;
					Settings.getInstance().selectedWaypoint = trackingView.trackingModel.getCenterPoint();
					Settings.getInstance().positionText = "";
					Settings.getInstance().sendInProgress = true;
					InfoSharer.getInstance().requestShare(getActivity());
					break;
				case 42:
					// Sets changed (SelectPOI then uses the GPS fix), then takes the same SelectPOI path as items 4 and 41 (mode
					// 2).
					MapManager.getInstance().changed = true;
					// falls through
				case 4:
				case 41:
					// Items 4, 41 and 42 use zoomLevel 2, item 44 uses 3 and item 1 uses 0. Each
					// copies the map centre and sets errorCount to 1 before starting SelectPOI
					// with request code 11.
					MapManager.getInstance().zoomLevel = 2;
					MapManager.getInstance().currentPosition.copyFrom(trackingView.trackingModel.getCenterPoint());
					AppSettings.errorCount = 1;
					startActivityForResult(new Intent(getActivity(), SelectPOI.class), 11);
					break;
				case 44:
					MapManager.getInstance().zoomLevel = 3;
					MapManager.getInstance().currentPosition.copyFrom(trackingView.trackingModel.getCenterPoint());
					AppSettings.errorCount = 1;
					startActivityForResult(new Intent(getActivity(), SelectPOI.class), 11);
					break;
				case 101:
					// Asks for directions to the map centre.
					DirectionsLauncher.getInstance().tryStartNavigation(getActivity(), getActivity(),
							trackingView.trackingModel.getCenterPoint(), true);
					break;
			}
			return true;
		}
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Loads the bitmaps here because onCreate runs before the view exists, so they are ready
		// before any drawOverlay call.
		loadBitmaps();
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) // create context menu
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		// Only the tracking view gets a menu. Its items use this fragment's id as the group so
		// that onContextItemSelected recognises them: mode 0 adds the general map entries, and
		// modes 5 and 6 add one item.
		if (v == trackingView)
		{
			int groupId = this.getId();
			if (trackingView.contextMode == 0)
			{
				menu.setHeaderTitle(R.string.cmenu_map_title);
				DiveMenuHandler.getInstance().addEntries(menu, DiveMenuHandler.mapContextGroup);
			}
			else if (trackingView.contextMode == 5)
			{
				menu.setHeaderTitle(R.string.cmenu_assign_to);
				// On layout 65536 the diver item (id 1) is enabled only while a diver is selected;
				// otherwise the place item (id 0) is enabled only while a place is selected. Modes
				// 5 and 6 differ only in their title.
				if (ScreenNavigator.getInstance().getLayoutBits() == 65536)
					menu.add(groupId, 1, 1, R.string.cmenu_assign_diver).setEnabled(LogbookState.getInstance().diverList.getSelected() != null);
				else
					menu.add(groupId, 0, 0, R.string.cmenu_assign_place).setEnabled(LogbookState.getInstance().siteList.getSelectedPlace() != null);
			}
			else if (trackingView.contextMode == 6)
			{
				menu.setHeaderTitle(R.string.cmenu_assign_gps_to);
				if (ScreenNavigator.getInstance().getLayoutBits() == 65536)
					menu.add(groupId, 1, 1, R.string.cmenu_assign_diver).setEnabled(LogbookState.getInstance().diverList.getSelected() != null);
				else
					menu.add(groupId, 0, 0, R.string.cmenu_assign_place).setEnabled(LogbookState.getInstance().siteList.getSelectedPlace() != null);
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		DiveMenuHandler.getInstance().addEntries(menu, DiveMenuHandler.mapActionGroup);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.dl_map_fragment_top, container, false);
	}

	@Override
	public int getMapMode() {return 0;}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		selectedPlace = null;
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) // options menu selected
	{
		// Item ids are compared with R.string values, so the menu entries must be created with
		// string resource ids as item ids; an unmatched id returns false.
		int id = item.getItemId();
		boolean handled;
		switch (id)
		{
			case R.string.menu_locsearch:
			{
				// Stores the host activity's handler in AppSettings.uiHandler before dialog 61
				// opens; the host must be a DiveCommonActivity.
				AppSettings.uiHandler = ((DiveCommonActivity) getActivity()).handler;
				getActivity().showDialog(61);
				handled = true;
				break;
			}
			case R.string.cmenu_prefer_this_map:
			{
				MapObject map = MapManager.getInstance().layoutCenter.trackingModel.getTarget();
				// Needs both a selected place and a target map. If the place already prefers a map
				// of the same name, the dialog offers removal (code 15); otherwise it offers to
				// prefer the map (code 16).
				if (LogbookState.getInstance().siteList.getSelectedPlace() != null && map != null)
				{
					boolean removePreferredMap = LogbookState.getInstance().siteList.getSelectedPlace().preferredMap != null &&
							LogbookState.getInstance().siteList.getSelectedPlace().preferredMap.equals(map.name);
					InfoDialogFragment.newInstance(map.name, AppSettings.mainActivity.getString(removePreferredMap ? R.string.dlg_remove_preferred_map : R.string.dlg_want_to_prefer_this_map), R.string.yes, R.string.no,
							removePreferredMap ? 15 : 16).show(getActivity().getSupportFragmentManager(), "GenerateDlgFragmentYesNo");
				}
				handled = true;
				break;
			}
			case R.string.cmenu_use_gps:
			{
				// Same choice as onMapReady but using the GPS fix. An unknown position goes to
				// useGpsForDiver or startRecording, which act only while navigating; a known one
				// opens a dialog tagged 13, 14 or 10.
				DiveRecord2 diver = LogbookState.getInstance().diverList.getSelected();
				DiveRecord2 buddy = LogbookState.getInstance().buddyList.getCurrent();
				Place place = LogbookState.getInstance().siteList.getSelectedPlace();
				if (ScreenNavigator.getInstance().getLayoutBits() == 65536 && diver != null)
				{
					if ((diver.profile.latitude == Dive.UNKNOWN_GPSPOS || diver.profile.longitude == Dive.UNKNOWN_GPSPOS))
						useGpsForDiver(diver);
					else
						InfoDialogFragment.newInstance(R.string.dlg_title_change_geo_loc, TextUtils.expandTemplate(getActivity().getText(R.string.dlg_change_diver_home_gps), diver.name + " " + diver.subtitle), R.string.yes, R.string.no, 13).show(getActivity().getSupportFragmentManager(), "GenerateDlgFragmentYesNo");
				}
				else if (ScreenNavigator.getInstance().getLayoutBits() == 262144 && buddy != null)
				{
					if ((buddy.profile.latitude == Dive.UNKNOWN_GPSPOS || buddy.profile.longitude == Dive.UNKNOWN_GPSPOS))
						useGpsForDiver(buddy);
					else
						InfoDialogFragment.newInstance(R.string.dlg_title_change_geo_loc, TextUtils.expandTemplate(getActivity().getText(R.string.dlg_change_diver_home_gps), buddy.name + " " + buddy.subtitle), R.string.yes, R.string.no, 14).show(getActivity().getSupportFragmentManager(), "GenerateDlgFragmentYesNo");
				}
				else if (place != null)
				{
					if ((place.tp.latitude == Dive.UNKNOWN_GPSPOS || place.tp.longitude == Dive.UNKNOWN_GPSPOS))
						startRecording();
					else
						InfoDialogFragment.newInstance(R.string.dlg_title_change_geo_loc, TextUtils.expandTemplate(getActivity().getText(R.string.dlg_change_dive_site_gps), place.site + " / " + place.country), R.string.yes, R.string.no, 10).show(getActivity().getSupportFragmentManager(), "GenerateDlgFragmentYesNo");
				}
				handled = true;
				break;
			}
			case R.string.menu_toolsinfo:
				ScreenNavigator.getInstance().handleMenu(3);
				handled = true;
				break;
			case R.string.menu_savemap:
			{
				// After the feature check passes, only a map with bit 0x10 set and 0x01 clear
				// qualifies: subtype 0x10 is saved, 0x11 is not. Overlay layers get an info dialog
				// instead, and the progress handler is set before the save dialog is shown.
				if (PurchaseManager.getInstance().checkFeature("SAVE_MAP", R.string.savemap_title, R.string.savemap_text, 2))
				{
					MapObject map = MapManager.getInstance().layoutCenter.trackingModel.getTarget();
					if (map != null && (map.subtype & 0x11) == 16)
					{
						TileMapLayer layer = (TileMapLayer) map;
						if (layer.overlay)
							InfoDialogFragment.newInstance(R.drawable.info, map.name, AppSettings.mainActivity.getString(R.string.dlg_map_save_prohibited)).show(getActivity().getSupportFragmentManager(), "GenerateDlgFragment");
						else
						{
							TileMapLayer.progressHandler = ((DiveCommonActivity) getActivity()).handler;
							SaveMapDialog.newInstance().show(getActivity().getSupportFragmentManager(), "SaveMapFragment");
						}
					}
				}
				handled = true;
				break;
			}
			case R.string.menu_deletemap:
			{
				// The target is stored in MapManager.activeMap before dialog 56 opens.
				MeasureOverlay map = MapManager.getInstance().layoutCenter.trackingModel.getTarget();
				if (map != null)
				{
					MapManager.getInstance().activeMap = map;
					getActivity().showDialog(56);
				}
				handled = true;
				break;
			}
			case R.string.menu_setting:
			{
				Intent intent = new Intent(getActivity(), Preferences.class);
				// REORDER_TO_FRONT brings an existing Preferences activity forward instead of
				// stacking a new one.
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.string.menu_pdf_map:
				// Only runs the feature check; the result is not used here.
				PurchaseManager.getInstance().checkFeature("PRINTING", R.string.printing_title, R.string.printing_text, 2);
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		return handled;
	}

	@Override
	public void onPause()
	{
		// Both flags are cleared before refreshTrackingState, so updateTracking stops the GPS
		// while paused; a GPS on now starts again when the map resumes.
		if (AppSettings.geoService != null && AppSettings.geoService.gpsRequested) locationRequested = true;
		AppSettings.showGpsStatus = AppSettings.showCompass = false;
		mapVisible = false;
		refreshTrackingState();
		super.onPause();
		View top = (View) (getView().getParent());
		// Pauses updates and saves the GeoService preferences; the listener removal mirrors
		// registerGeoService.
		if (trackingView != null)
			trackingView.pauseUpdates();
		if (AppSettings.geoService != null)
		{
			GeoService.savePreferences(getActivity());
			if (AppSettings.syncNeeded)
				AppSettings.geoService.removeDisplayListener(compassView);
			if (trackingView.trackingView != null)
				AppSettings.geoService.removeDisplayListener(trackingView);
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);
		// Save is enabled only when (subtype & 0x11) == 16 and delete only when it equals 17, so
		// at most one is enabled: 0x10 gives save, 0x11 gives delete and 0x01 gives neither. With
		// no target map, both keep their current state.
		MenuItem save = menu.findItem(R.string.menu_savemap);
		MapObject map = MapManager.getInstance().layoutCenter.trackingModel.getTarget();
		if (save != null && map != null)
		{
			if ((map.subtype & 0x11) == 16)
			{
				TileMapLayer layer = (TileMapLayer) map;
				save.setEnabled(true);
			}
			else
				save.setEnabled(false);
		}
		MenuItem delMap = menu.findItem(R.string.menu_deletemap);
		if (delMap != null && map != null)
			delMap.setEnabled((map.subtype & 0x11) == 17);
		MenuItem gps = menu.findItem(R.string.cmenu_use_gps);
		// The GPS item is hidden on layout 1048576, and the preferred-map item is shown only on
		// layout 131072.
		if (gps != null)
			gps.setVisible(ScreenNavigator.getInstance().getLayoutBits() != 1048576);
		gps = menu.findItem(R.string.cmenu_prefer_this_map);
		if (gps != null)
			gps.setVisible(ScreenNavigator.getInstance().getLayoutBits() == 131072);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		View top = (View) (getView().getParent());
		// The compass is shown only when syncNeeded is set, matching its listener registration.
		compassView.setVisibility(AppSettings.syncNeeded ? View.VISIBLE : View.GONE);
		registerGeoService();
		LogbookState.getInstance().updateTitle();
		// Both flags go on before refreshTrackingState, so the GPS starts if locationRequested is
		// set, which onPause arranges when the GPS was on.
		AppSettings.showGpsStatus = AppSettings.showCompass = true;
		refreshTrackingState();
		if (AppSettings.geoService != null && AppSettings.syncNeeded)
			AppSettings.geoService.savePreferences(getActivity());
		// Re-enables following the centre whenever a layout centre exists.
		if (MapManager.getInstance().layoutCenter != null)
			MapManager.getInstance().layoutCenter.trackingModel.setFollowCenter(true, true);
	}

	@Override
	public void setLayers(Vector<MapObject> layers)
	{
		// Rebuilds the list from scratch, in the order given by getVisibleMaps(0), keeping only
		// maps with typeId 0. The active network info is read again for each such map and stored
		// on trackingModel.
		layers.removeAllElements();
		for (int n = 0; n < MapManager.getInstance().getVisibleMaps(0).size(); ++n)
		{
			MeasureOverlay map = (MeasureOverlay) MapManager.getInstance().getVisibleMaps(0).get(n);
			if (map.typeId == 0)
			{
				NetworkInfo.State state = NetworkInfo.State.DISCONNECTED;
				trackingView.trackingModel.activeNetwork = trackingView.trackingModel.connectivityManager.getActiveNetworkInfo();
				if (trackingView.trackingModel.activeNetwork != null)
					state = trackingView.trackingModel.activeNetwork.getState();
				// Only subtype bit 0x10 with 0x01 clear is network-checked: a 0x10 map is dropped
				// while offline, while 0x11 and 0x00 maps are listed either way.
				if ((map.subtype & 0x11) == 16)
				{
					// online tile maps are only listed while connected
					if ((map.subtype & 0x11) == 16)
					{
						if (trackingView.trackingModel.activeNetwork == null || !trackingView.trackingModel.activeNetwork.isConnected())
							continue;
					}
				}
				layers.add(map);
			}
		}
	}

	/**
	 * Does nothing before the view exists. On the home screen the button shows the fullscreen-end
	 * image; on any other screen it shows the right arrow.
	 */
	public void updateForwardButton()
	{
		if (getView() == null)
			return;
		ImageButton button = (ImageButton) getView().findViewById(R.id.imgbutforward);
		if (button != null)
			button.setImageResource(ScreenNavigator.getInstance().isHomeScreen() ? R.drawable.fullscreen_end : R.drawable.arrow_right);
	}

	public void refreshTrackingState()
	{
		// Always passes false.
		updateTracking(false);
	}

	public final void saveLocation(GeoPoint pos)
	{
		// Copies the position into the place's tp, persists it with savePlaceId and clears the
		// place held by the table mode. With no place, nothing is saved and no message is shown.
		Place place = selectedPlace != null ? selectedPlace : LogbookState.getInstance().siteList.getSelectedPlace();
		if (place != null)
		{
			place.tp.copyFrom(pos);
			DiveDatabase.getInstance().savePlaceId(place);
			ScreenNavigator.getInstance().getScreen().pageController.tableMode.clearPlace();
		}
	}

	public final void saveDiverPosition(DiveRecord2 diver, GeoPoint pos)
	{
		// Same pattern for a diver's profile, but it clears the detail mode's place instead of the
		// table mode's.
		if (diver != null)
		{
			diver.profile.copyFrom(pos);
			DiveDatabase.getInstance().saveDiver(diver);
			ScreenNavigator.getInstance().getScreen().pageController.detailMode.clearPlace();
		}
	}

	public final void updateTracking(boolean paused)
	{
		// Nothing happens without a geo service.
		if (AppSettings.geoService == null)
			return;
		// With the status on, the GPS starts only if a request is pending and ensurePermission
		// (request code 0) returns true. The request flag is cleared even when permission is
		// denied, so a new request is needed. With the status off the GPS is stopped; the host
		// must be a DiveMateActivity.
		if (AppSettings.showGpsStatus)
		{
			if (locationRequested)
			{
				if (((DiveMateActivity)getActivity()).ensurePermission("android.permission.ACCESS_FINE_LOCATION", 0))
					AppSettings.geoService.startGps();
				locationRequested = false;
			}
		}
		else
			AppSettings.geoService.stopGps();
	}

	public void useGpsForDiver(DiveRecord2 diver)
	{
		// The diver counterpart of startRecording: it acts only while navigating and saves the
		// current fix as the diver's position.
		if (AppSettings.geoService != null && AppSettings.geoService.navigating)
		{
			saveDiverPosition(diver, GeoServiceBase.currentFix);
			showFragmentWithOptions(null, GeoServiceBase.currentFix, false, false);
		}
	}

	@Override
	public void drawOverlay(Canvas canvas, TrackingViewLayout view)
	{
		// geoDebugView is true only on the layout that draws dives (1048576).
		trackingView.trackingView.geoDebugView = ScreenNavigator.getInstance().getLayoutBits() == 1048576;
		// mapVisible wins over every layout. On the dive layout the view is reset when the
		// position marker shows and the mode is unlocked, and dives are drawn with mapMode =
		// !isModeLocked, so small markers are used while unlocked.
		if (mapVisible)
			drawPlaces(canvas, view, false);
		else if (ScreenNavigator.getInstance().getLayoutBits() == 65536)
			drawDiver(LogbookState.getInstance().diverList.getSelected(), canvas, view);
		else if (ScreenNavigator.getInstance().getLayoutBits() == 262144)
			drawDiver(LogbookState.getInstance().buddyList.getCurrent(), canvas, view);
		else if (ScreenNavigator.getInstance().getLayoutBits() == 1048576)
		{
			if (trackingView.trackingModel.posMarkerVisible && !ScreenNavigator.getInstance().isModeLocked())
				trackingView.trackingView.onViewReset();
			drawDives(canvas, view, !ScreenNavigator.getInstance().isModeLocked());
		}
		else
			drawPlaces(canvas, view, false);
		// Cleared only after every marker is drawn, so each drawMarker in this pass sees the same
		// value.
		needsRedraw = false;
	}

	public final void drawDiver(DiveRecord2 diver, Canvas canvas, TrackingViewLayout view)
	{
		// Skips a missing diver or one with either coordinate unknown.
		if (diver == null || diver.profile.latitude == Dive.UNKNOWN_GPSPOS || diver.profile.longitude == Dive.UNKNOWN_GPSPOS)
			return;
		view.trackingModel.toScreenPoint(diver.profile, point);
		view.trackingView.rotatePoint(point);
		// With Google Maps the point is checked against width*scale and used as is; otherwise it
		// is checked against the unscaled size and then multiplied. For example, width 400 and
		// scale 2: a point at (300,100) passes and becomes (600,200).
		float scale = view.trackingModel.usesGoogleMaps ? view.trackingModel.scale : 1.0f;
		if (point.x < 0 || point.x > view.trackingModel.width * scale || point.y < 0 || point.y > view.trackingModel.height * scale)
			return;
		if (!view.trackingModel.usesGoogleMaps)
		{
			point.x *= view.trackingModel.scale;
			point.y *= view.trackingModel.scale;
		}
		calloutShape.anchors[0].x = calloutShape.anchors[1].x = point.x;
		calloutShape.anchors[0].y = calloutShape.anchors[1].y = point.y;
		calloutShape.bounds.left = -1;
		calloutShape.touchArea.left = -1;
		calloutShape.flags = 0;
		calloutShape.rank = 0;
		// Puts the pin's bottom centre on the position by moving up the pin height and left half
		// the width; the label is then drawn above the pin top.
		point.y -= pinBitmap.getHeight();
		paint.setColor(Color.BLACK);
		canvas.drawBitmap(pinBitmap, point.x - (pinBitmap.getWidth() >> 1), point.y, paint);

		labelText.setLength(0);

		labelText.append(diver.name).append(" ").append(diver.subtitle);

		drawLabel(canvas, labelText.toString(), point);
	}

	public final void drawPlace(Place place, Canvas canvas, TrackingViewLayout view, boolean mapMode)
	{
		// Skips a null place or one with an unknown coordinate; sites use siteBitmap with the site
		// name as label.
		if (place == null || place.tp.latitude == Dive.UNKNOWN_GPSPOS || place.tp.longitude == Dive.UNKNOWN_GPSPOS)
			return;
		drawMarker(place.tp, place.site, canvas, siteBitmap, view, mapMode);
	}

	public final void drawDives(Canvas canvas, TrackingViewLayout view, boolean mapMode)
	{
		// The selected dive of the active galme dex gives the place, from cachedPlace or else by
		// lookup on placeID; both the descent and ascent markers are labelled with the dive
		// number.
		Dive dive = LogbookState.getInstance().getActiveGalmeDex().getSelectedDive();
		Place selectedPlace = null;
		if (dive != null)
		{
			selectedPlace = dive.cachedPlace;
			if (selectedPlace == null)
				selectedPlace = LogbookState.getInstance().siteList.findById(dive.placeID);
			drawMarker(dive.tpDescent, dive.getNumber(true, true).toString(), canvas, descentBitmap, view, mapMode);
			drawMarker(dive.tpAscent, dive.getNumber(true, true).toString(), canvas, ascentBitmap, view, mapMode);
		}
		// The loop is skipped entirely when mapMode is set. The selected place is left out of it
		// and drawn last at full size so that it sits on top.
		for (int i = 0; !mapMode && i < LogbookState.getInstance().siteList.getPlaceCount(); ++i)
		{
			Place place = LogbookState.getInstance().siteList.getPlace(i);
			if (place == selectedPlace)
				continue;
			drawPlace(place, canvas, view, mapMode);
		}
		drawPlace(selectedPlace, canvas, view, false);
	}

	public final void drawMarker(GeoPoint gpsPos, String label, Canvas canvas, Bitmap bitmap, TrackingViewLayout view, boolean mapMode)
	{
		if (gpsPos == null || gpsPos.latitude == Dive.UNKNOWN_GPSPOS || gpsPos.longitude == Dive.UNKNOWN_GPSPOS)
			return;
		// While a redraw is pending, the position's screenPoint is cleared before conversion.
		if (needsRedraw)
			gpsPos.screenPoint = null;
		view.trackingModel.toScreenPoint(gpsPos, point);
		view.trackingView.rotatePoint(point);
		float scale = view.trackingModel.usesGoogleMaps ? view.trackingModel.scale : 1.0f;
		if (point.x < 0 || point.x > view.trackingModel.width * scale || point.y < 0 || point.y > view.trackingModel.height * scale)
			return;
		if (!view.trackingModel.usesGoogleMaps)
		{
			point.x *= view.trackingModel.scale;
			point.y *= view.trackingModel.scale;
		}
		calloutShape.anchors[0].x = calloutShape.anchors[1].x = point.x;
		calloutShape.anchors[0].y = calloutShape.anchors[1].y = point.y;
		calloutShape.bounds.left = -1;
		calloutShape.touchArea.left = -1;
		calloutShape.flags = 0;
		calloutShape.rank = 0;
		paint.setColor(Color.BLACK);
		// At full size the bitmap's bottom centre sits on the point with the label above it. In
		// map mode the bitmap is drawn at half size with its bottom on the point, and a smaller
		// label sits at its top: a 32x32 bitmap at (100,200) fills 92..108 by 184..200.
		if (!mapMode)
		{
			point.y -= bitmap.getHeight();
			canvas.drawBitmap(bitmap, point.x - (bitmap.getWidth() >> 1), point.y, paint);
			drawLabel(canvas, label, point);
		}
		else
		{
			bitmapRect.left = point.x - (bitmap.getWidth() >> 2);
			bitmapRect.right = point.x + (bitmap.getWidth() >> 2);
			bitmapRect.bottom = point.y;
			point.y -= bitmap.getHeight() >> 1;
			bitmapRect.top = point.y;
			canvas.drawBitmap(bitmap, null, bitmapRect, paint);
			drawLabel(canvas, label, point, mapMode);
		}
	}

	/**
	 * drawOverlay always passes mapMode false, so every known site is drawn and the selected one
	 * comes last.
	 */
	public final void drawPlaces(Canvas canvas, TrackingViewLayout view, boolean mapMode)
	{
		Place selectedPlace = LogbookState.getInstance().siteList.getSelectedPlace();
		for (int i = 0; !mapMode && i < LogbookState.getInstance().siteList.getPlaceCount(); ++i)
		{
			Place place = LogbookState.getInstance().siteList.getPlace(i);
			if (place == selectedPlace)
				continue;
			drawPlace(place, canvas, view, mapMode);
		}
		drawPlace(selectedPlace, canvas, view, false);
	}

	public final void drawLabel(Canvas canvas, String text, Point pos)
	{
		drawLabel(canvas, text, pos, false);
	}

	public final void drawLabel(Canvas canvas, String text, Point pos, boolean mapMode)
	{
		// Draws only when AppSettings.showTemperature is set and the text is non-empty.
		if (!AppSettings.showTemperature || text == null || text.equals(""))
			return;
		// The size is cut to an int: dpiFactor 1.5 gives 18 (12 in map mode), dx 4.5 and halfX
		// 2.25.
		float size = (int) ((mapMode ? 8 : 12) * AppSettings.dpiFactor);
		float dx = 3 * AppSettings.dpiFactor;
		float halfX = dx / 2;
		boolean darkMode = AppSettings.useDarkTheme;
		paint.setColor(darkMode ? Color.WHITE : Color.BLACK);
		paint.setTextAlign(Paint.Align.LEFT);
		paint.setTextSize(size);
		if (textPaint == null)
		{
			textPaint = new TextPaint(paint);
			textPaint.setTypeface(AppSettings.font);
		}
		// outline pass
		textPaint.setColor(darkMode ? Color.BLACK : Color.WHITE);
		// The outline pass strokes the text in the contrasting colour at a width of 1.5*dpiFactor;
		// the fill pass below redraws the same geometry on top, which gives outlined text.
		textPaint.setTextSize(size);
		textPaint.setStyle(Paint.Style.STROKE);
		textPaint.setStrokeWidth(1.5f * AppSettings.dpiFactor);
		// Wraps at 90% of the canvas width. The box is centred on pos.x using the first line's
		// width and sits with its bottom at pos.y: width 60 at x 100 gives left 67.75, and drawing
		// starts dx further in, at 72.25.
		StaticLayout lText = new StaticLayout(text, textPaint, canvas.getWidth() * 9 / 10, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
		float width = lText.getLineWidth(0);
		textRect.left = pos.x - width / 2 - halfX;
		textRect.right = pos.x + width / 2 + halfX;
		textRect.top = pos.y - lText.getHeight() - halfX * 2;
		textRect.bottom = pos.y - 0;
		canvas.save();
		canvas.translate(textRect.left + dx, textRect.top + dx);
		lText.draw(canvas);
		canvas.restore();
		// fill pass
		textPaint.setColor(darkMode ? Color.WHITE : Color.BLACK);
		textPaint.setTextSize(size);
		textPaint.setStyle(Paint.Style.FILL);
		lText = new StaticLayout(text, textPaint, canvas.getWidth() * 9 / 10, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
		width = lText.getLineWidth(0);
		textRect.left = pos.x - width / 2 - halfX;
		textRect.right = pos.x + width / 2 + halfX;
		textRect.top = pos.y - lText.getHeight() - halfX * 2;
		textRect.bottom = pos.y - 0;
		canvas.save();
		canvas.translate(textRect.left + dx, textRect.top + dx);
		lText.draw(canvas);
		canvas.restore();
	}
}
