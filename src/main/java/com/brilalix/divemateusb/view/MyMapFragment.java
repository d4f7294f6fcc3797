/*
 * Shows the app's map and draws, over it, the marker for whichever diver, buddy, dive or set of
 * dive sites the current map mode selects. The fragment also turns options-menu and context-menu
 * choices into map-layer, POI, navigation and dialog actions. It writes either the map centre or
 * the GPS fix into a diver's home position or a site's position, saving it and refreshing the
 * matching panel. Shared AppContext flags (gpsEnabled, gpsRequested, compassEnabled) are set in
 * onResume and onPause and then applied through toggleMapFlag. Bitmaps loaded in onCreate must
 * exist before drawOverlay runs.
 */
package com.brilalix.divemateusb.view;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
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
import android.support.v4.app.Fragment;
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

import com.brilalix.app.AppContext;
import com.brilalix.divemateusb.AppConfig;
import com.brilalix.divemateusb.AppFlags;
import com.brilalix.divemateusb.DataStore;
import com.brilalix.divemateusb.Dive;
import com.brilalix.divemateusb.DiveCommonActivity;
import com.brilalix.divemateusb.DiveComputerSession;
import com.brilalix.divemateusb.FenveTixManager;
import com.brilalix.divemateusb.DiveMateActivity;
import com.brilalix.divemateusb.GeoRequest;
import com.brilalix.divemateusb.Place;
import com.brilalix.divemateusb.R;
import com.brilalix.gpsmate.GeoService;
import com.brilalix.mapbase.GeoPoint;
import com.brilalix.mapbase.MapSettings;
import com.brilalix.mapbase.NewPlace;
import com.brilalix.mapbase.PlaceDialog;
import com.brilalix.mapbase.SiteDialog;
import com.brilalix.mapengine.AndroidTrackingView;
import com.brilalix.mapengine.ConnectedMapLayer;
import com.brilalix.mapengine.MapEngine;
import com.brilalix.mapengine.MapFragment;
import com.brilalix.mapengine.MapItem;
import com.brilalix.mapengine.MapLayer;
import com.brilalix.mapengine.PoiEditor;
import com.brilalix.mapengine.TrackingViewLayout;
import com.brilalix.mapoverlay.CompassView;
import com.brilalix.mapoverlay.LabelShape;
import com.brilalix.mapoverlay.MeasureTool;
import com.brilalix.mapoverlay.PoiSelection;
import com.brilalix.mapoverlay.SelectPOI;
import com.google.android.gms.maps.model.Marker;

import java.util.HashMap;
import java.util.Vector;

public class MyMapFragment extends MapFragment
{
	private Bitmap diveSiteIcon;
	private Bitmap hutIcon;
	private Bitmap descentIcon;
	private Bitmap ascentIcon;
	/**
	 * Static hand-off set outside this file: the next zoomIn fills it with the map centre, shows
	 * its message and clears it, so each request is answered once.
	 */
	public static GeoRequest pendingGeoRequest;
	
	/**
	 * Scratch objects that every marker and label draw overwrites, so their values only hold
	 * within a single drawing call.
	 */
	private Paint paint = new Paint();
	private Point point = new Point();
	private RectF rectF = new RectF();
	private Rect rect = new Rect();
	public CompassView cc;
	private TextPaint textPaint;
	private LabelShape labelShape = new LabelShape();
	/**
	 * Set by markLocationPending and cleared by checkLocationPermission; location updates are
	 * started only while this is true.
	 */
	private boolean locationPending = false;
	/**
	 * When true, drawOverlay draws only the places whatever the map mode; onPause resets it to
	 * false.
	 */
	public boolean overlayonly = false;
	private HashMap <DiveComputerSession, Marker> diverMarkers = new HashMap<DiveComputerSession, Marker>();
	private HashMap <Place, Marker> placeMarkers = new HashMap<Place, Marker>();

	private StringBuilder labelBuilder = new StringBuilder();
	/**
	 * When set, zoomIn and assignSiteLocation use this place instead of the selected place in
	 * DataStore; onDestroy clears it.
	 */
	private Place place = null;
	
	public void setPlace(Place value)
	{
		place = value;
	}
	
	/**
	 * Builds an instance with an empty name and number 0 through newInstance.
	 */
	public static MyMapFragment createDefault()
	{
		return newInstance("", 0);
	}

	/**
	 * Stores the name under "mFragName" and the number under "myNum" in the fragment arguments.
	 */
	public static MyMapFragment newInstance(String fragName, int fragNum)
	{
		MyMapFragment f = new MyMapFragment();
	    // Supply index input as an argument.
	    Bundle args = new Bundle();
	    args.putString("mFragName", fragName);
	    args.putInt("myNum", fragNum);
	    f.setArguments(args);

	    return f;
	}

	/**
	 * Decodes the four marker icons once; the drawing methods read their sizes without null
	 * checks, so this must run before any overlay is drawn.
	 */
	private void loadBitmaps() 
	{
		diveSiteIcon = BitmapFactory.decodeResource(AppContext.context.getResources(), R.drawable.dive_site);
		hutIcon = BitmapFactory.decodeResource(AppContext.context.getResources(), R.drawable.hut);
		descentIcon = BitmapFactory.decodeResource(AppContext.context.getResources(), R.drawable.descent);
		ascentIcon = BitmapFactory.decodeResource(AppContext.context.getResources(), R.drawable.ascent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		loadBitmaps();
	}
	  
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		return inflater.inflate(R.layout.dl_map_fragment_top, container, false);
	}

	@Override
    public void onActivityCreated(Bundle savedInstanceState) 
	{
	    super.onActivityCreated(savedInstanceState);
	    
	    // Sets the engine-wide tracking mode from getTrackingMode, which here is always 0, before
	    // the layout is set up.
	    AndroidTrackingView.trackingMode = getTrackingMode();
	    
	    setHasOptionsMenu(true);

	    cc = (CompassView) getView().findViewById(R.id.compass_view);

	    // On layout levels below 3 the forward button is hidden and detached from the tracking
	    // layout.
	    if(AppContext.layoutLevel < 3)
	    {
			if(getView().findViewById(R.id.imgbutforward) != null)
				getView().findViewById(R.id.imgbutforward).setVisibility(View.GONE);
			trackingLayout.forwardButton = null;
	    }
	    
		// The ruler and context buttons are always detached; setup() runs after these fields are
		// cleared, so it sees them as null.
		trackingLayout.rulerButton = null;
		if(getView().findViewById(R.id.imgbutcontext) != null)
			getView().findViewById(R.id.imgbutcontext).setVisibility(View.GONE);
		trackingLayout.contextButton = null;
		
	    trackingLayout.setup();
	}  
    
	@Override
    public void onAttach(Activity activity) 
	{
		super.onAttach(activity);

		// Applies the current GPS flags as soon as the fragment is attached.
		toggleMapFlag();
	}

	@Override
    public void onDetach() 
	{
		super.onDetach();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		place = null;
	}
	

	/**
	 * Does nothing before the view exists; otherwise shows the end-fullscreen icon in fullscreen
	 * and the right arrow otherwise.
	 */
	public void updateForwardButton()
	{
		if(this.getView() != null)
		{
			ImageButton ib = (ImageButton) this.getView().findViewById(R.id.imgbutforward);
			
			if(ib != null)
				ib.setImageResource(AppConfig.getInstance().isFullscreen() ? R.drawable.fullscreen_end : R.drawable.arrow_right);
		}
	}
	
	@Override
	public void updateLayoutParams()
	{
		super.updateLayoutParams();
	}
	
	/**
	 * Register overlays (e.g. compass) at GeoService 
	 */
	public void registerOverlays()
	{
		// The compass is registered only when a GeoService exists and the compass is enabled; the
		// tracking layout is registered and started whenever both it and the service exist.
		if(AppContext.geoService != null)
		{
			if(AppContext.compassEnabled)
				AppContext.geoService.registerCompass(cc);
		}
		
		if(AppContext.geoService != null)
		{
			if(trackingLayout != null)
			{
				AppContext.geoService.registerTrackingView(trackingLayout);
				trackingLayout.start();
			}
		}
	}
	
	@Override
    public void onResume() 
	{
		super.onResume();
	    
	    View parent = (View) getView().getParent();

	    // Compass visibility follows the global flag on every resume.
	    cc.setVisibility(AppContext.compassEnabled ? View.VISIBLE : View.GONE);
		
		registerOverlays();
		DataStore.getInstance().update();
		
		// Both GPS flags are raised before toggleMapFlag, so checkLocationPermission takes its
		// enabled branch and starts updates if a location request is pending.
		AppContext.gpsRequested = true;
		AppContext.gpsEnabled = true;
		
		toggleMapFlag();
		
		if(AppContext.geoService != null)
    	{
			if(AppContext.compassEnabled)
				GeoService.bindActivity(getActivity());
    	}
		// Forces a full refresh of the main map view, when there is one, after returning.
		if(MapEngine.getInstance().mainView != null)
			MapEngine.getInstance().mainView.map.refresh(true, true);
		
	}
	
	@Override
	public void onPause() 
	{
		// The flags are lowered before toggleMapFlag so that checkLocationPermission stops
		// location updates.
		AppContext.gpsRequested = false;
		AppContext.gpsEnabled = false;

		overlayonly = false;
		toggleMapFlag();
		
		super.onPause();
	    
	    View parent = (View) getView().getParent();

		// stop tracking 
		if(trackingLayout != null)
			trackingLayout.stop();

		if(AppContext.geoService != null)
	    {
			GeoService.bindActivity(getActivity());

			if(AppContext.compassEnabled)
				AppContext.geoService.unregisterCompass(cc);
		    // The tracking layout is unregistered only when it has a tracking view, while the
		    // compass follows the compass flag.
		    if(trackingLayout.trackingView != null)
		    	AppContext.geoService.unregisterTrackingView(trackingLayout);
	    }
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
	{
		super.onCreateOptionsMenu(menu, inflater);
		
		// Fills the menu from the shared map options item list.
		MenuHelper.getInstance().populate(menu, MenuHelper.mapOptionsItems);
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) 
	{
		super.onPrepareOptionsMenu(menu);
		
		MenuItem item;
		
		MapLayer ml = MapEngine.getInstance().mainView.map.getCurrentLayer();
		ConnectedMapLayer cml;
		
		item = menu.findItem(R.string.menu_savemap);
		if(item != null && ml != null)
		{
        	// Saving needs flag bit 0x10 set and bit 0x01 clear (masked value 16); deleting needs
        	// both set (17). For flags 0x31 the masked value is 0x11 = 17, so delete is enabled
        	// and save disabled.
        	if((ml.flags & 0x11) == 16)
        	{
        		cml = (ConnectedMapLayer)ml;
        		item.setEnabled(true);
        	}
        	else
        		item.setEnabled(false);
		}

		item = menu.findItem(R.string.menu_deletemap);
		if(item != null && ml != null)
		{
        	if((ml.flags & 0x11) == 17)
        	{
        		item.setEnabled(true);
        	}
        	else
        		item.setEnabled(false);
		}
		
		item = menu.findItem(R.string.cmenu_use_gps);
		if(item != null)
		{
			// The use-GPS item is hidden in map mode 1048576, and the prefer-map item is shown
			// only in map mode 131072.
			item.setVisible(AppConfig.getInstance().getMapMode() != 1048576);
		}
		
		item = menu.findItem(R.string.cmenu_prefer_this_map);
		if(item != null)
		{
			item.setVisible(AppConfig.getInstance().getMapMode() == 131072);
		}
	}

   @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
    	boolean res = false;
 
    	switch (item.getItemId()) 
    	{
	    	case R.string.menu_pdf_map:
	    		// The feature check's result is not used; the item is reported as handled either
	    		// way.
	    		AppFlags.getInstance().checkFeature("PRINTING", R.string.printing_title, R.string.printing_text, 2);
	    		res = true;
	    		break;
    	case R.string.cmenu_prefer_this_map:
    		res = true;
    		{
    			MapLayer ml = MapEngine.getInstance().mainView.map.getCurrentLayer();

    			// Needs both a selected place and a current layer. When the place already names
    			// this layer as preferred, the dialog asks to remove it (code 15); otherwise it
    			// asks to prefer it (code 16). The layer name is the dialog title.
    			if(DataStore.getInstance().places.getSelected() != null && ml != null)
    			{
    				boolean alreadyPreferred = false;
    				
    				if(DataStore.getInstance().places.getSelected().preferredMap != null)
    				{
    					if(DataStore.getInstance().places.getSelected().preferredMap.equals(ml.name))
    						alreadyPreferred = true;
    				}
    				
    				int msg_code = alreadyPreferred ? 15 : 16;
    				int resid = alreadyPreferred ? R.string.dlg_remove_preferred_map : R.string.dlg_want_to_prefer_this_map;
    		    	GeneralDlgFragment.newInstance(ml.name, AppContext.context.getString(resid), R.string.yes, R.string.no, msg_code).show(getActivity().getSupportFragmentManager(), "GenerateDlgFragmentYesNo");
    			}
    		}
    		
    		break;

    	case R.string.cmenu_use_gps:
    		res = true;
    	{
    		DiveComputerSession d = DataStore.getInstance().divers.getSelected();
    		DiveComputerSession d2 = DataStore.getInstance().buddies.getSelected();
			Place p = DataStore.getInstance().places.getSelected();
			// Chooses the target by map mode: the selected diver in 65536, the selected buddy in
			// 262144, otherwise the selected place. If either coordinate equals UNKNOWN_GPSPOS the
			// GPS fix is written at once; a known position first asks for confirmation with codes
			// 13, 14 or 10.
			if(AppConfig.getInstance().getMapMode() == 65536 && d != null)
			{
				if(d.homePosition.latitude == Dive.UNKNOWN_GPSPOS || d.homePosition.longitude == Dive.UNKNOWN_GPSPOS)
					assignGpsToDiver(d);
				else
		        	GeneralDlgFragment.newInstance(R.string.dlg_title_change_geo_loc, TextUtils.expandTemplate(getActivity().getText(R.string.dlg_change_diver_home_gps), d.firstName+" "+d.lastName), R.string.yes, R.string.no, 13).show(getActivity().getSupportFragmentManager(), "GenerateDlgFragmentYesNo");
			}
			else if(AppConfig.getInstance().getMapMode() == 262144 && d2 != null)
			{
				if(d2.homePosition.latitude == Dive.UNKNOWN_GPSPOS || d2.homePosition.longitude == Dive.UNKNOWN_GPSPOS)
					assignGpsToDiver(d2);
				else
		        	GeneralDlgFragment.newInstance(R.string.dlg_title_change_geo_loc, TextUtils.expandTemplate(getActivity().getText(R.string.dlg_change_diver_home_gps), d2.firstName+" "+d2.lastName), R.string.yes, R.string.no, 14).show(getActivity().getSupportFragmentManager(), "GenerateDlgFragmentYesNo");
			}
			else if(p != null)
			{
				if(p.tp.latitude == Dive.UNKNOWN_GPSPOS || p.tp.longitude == Dive.UNKNOWN_GPSPOS)
					assignGpsToSite();
				else
					GeneralDlgFragment.newInstance(R.string.dlg_title_change_geo_loc, TextUtils.expandTemplate(getActivity().getText(R.string.dlg_change_dive_site_gps), p.site+" / "+p.country), R.string.yes, R.string.no, 10).show(getActivity().getSupportFragmentManager(), "GenerateDlgFragmentYesNo");
			}

			break;
    	}
    	case R.string.menu_locsearch:
    	{
    		// The active view id is stored globally before dialog 61 is shown.
    		AppContext.dialogViewId = ((DiveCommonActivity)hostActivity).activeViewId;
			getActivity().showDialog(61);
    		
    		res = true;
    		break;
    	}
		case R.string.menu_setting:
		{
			Intent intent = new Intent(getActivity(),Preferences.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
			res = true;
			break;
		}
		case R.string.menu_toolsinfo:
			res = true;
			AppConfig.getInstance().showTool(3);
			break;
		case R.string.menu_savemap:
			res = true;
    		// Continues only when the SAVE_MAP feature check passes and the current layer has the
    		// 0x10-set, 0x01-clear flag pattern that onPrepareOptionsMenu uses to enable saving.
    		if(AppFlags.getInstance().checkFeature("SAVE_MAP", R.string.savemap_title, R.string.savemap_text, 2))
    		{
    			MapLayer ml = MapEngine.getInstance().mainView.map.getCurrentLayer();
    			if(ml != null && (ml.flags & 0x11) == 16)
    			{
    				ConnectedMapLayer cml = (ConnectedMapLayer)ml;
    				
    				// A layer that forbids saving gets an alert instead of the save dialog;
    				// otherwise the active view id is stored on ConnectedMapLayer before the
    				// dialog opens.
    				if(cml.saveProhibited)
    				{
    		        	GeneralDlgFragment.newInstance(R.drawable.alert_dialog_icon, ml.name, AppContext.context.getString(R.string.dlg_map_save_prohibited)).show(getActivity().getSupportFragmentManager(), "GenerateDlgFragment");
    				}
    				else
    				{
    					ConnectedMapLayer.viewId = ((DiveCommonActivity)hostActivity).activeViewId;
    		        	SaveMapFragment.newInstance().show(getActivity().getSupportFragmentManager(),"SaveMapFragment");
    				}
    			}
    		}
    		
    		break;
		case R.string.menu_deletemap:
			res = true;
			MapLayer ml = MapEngine.getInstance().mainView.map.getCurrentLayer();

			if(ml != null)
			{
				// The layer to delete is handed over through MapEngine rather than through the
				// showDialog(56) call.
				MapEngine.getInstance().layerToDelete = ml;
				getActivity().showDialog(56);
			}
			break;
    	}
    	
    	return res;
    }
    
   
    
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info)
    {
        super.onCreateContextMenu(menu, v, info);
        
        // Only the tracking layout gets a context menu; items use this fragment's id as their
        // group so onContextItemSelected can recognise them.
        if(v != trackingLayout)
        	return;
        
        int gid = getId();
		int mode = trackingLayout.mode;
		switch(mode)
		{
			// Modes 5 and 6 differ only in the header. Map mode 65536 offers the diver item (id
			// 1), other modes the place item (id 0), each enabled only while a diver or place is
			// selected.
			case 5:
			{
				menu.setHeaderTitle(R.string.cmenu_assign_to);
				if(AppConfig.getInstance().getMapMode() != 65536)
				{
					menu.add(gid, 0, 0, R.string.cmenu_assign_place).setEnabled(DataStore.getInstance().places.getSelected() != null);	
				}
				else
				{
					menu.add(gid, 1, 1, R.string.cmenu_assign_diver).setEnabled(DataStore.getInstance().divers.getSelected() != null);
				}
			}
				
			break;
			case 6:
			{
				menu.setHeaderTitle(R.string.cmenu_assign_gps_to);
				if(AppConfig.getInstance().getMapMode() != 65536)
				{
					menu.add(gid, 0, 0, R.string.cmenu_assign_place).setEnabled(DataStore.getInstance().places.getSelected() != null);	
				}
				else
				{
					menu.add(gid, 1, 1, R.string.cmenu_assign_diver).setEnabled(DataStore.getInstance().divers.getSelected() != null);
				}
			}
			break;
			case 0:
			{
				menu.setHeaderTitle(R.string.cmenu_map_title);
				
				MenuHelper.getInstance().populate(menu, MenuHelper.mapContextItems);
			}
			break;
		}
    }
    
	
    @Override
    public void collectAvailableMaps(Vector<MapItem> items)
    {
		// Rebuilds the list from scratch and takes only group 0 layers from MapEngine list 0.
		items.removeAllElements();

		for(int i = 0; i < MapEngine.getInstance().getLayers(0).size(); i++)
		{
			MapLayer ml = (MapLayer) MapEngine.getInstance().getLayers(0).get(i);
			
			if(ml.group == 0)
			{
				boolean add_layer = false;
				NetworkInfo.State networkState = NetworkInfo.State.DISCONNECTED;

				//
				// Check network  
				//
        		trackingLayout.map.networkInfo = trackingLayout.map.connectivityManager.getActiveNetworkInfo();
             	
        		if(trackingLayout.map.networkInfo != null)
                {
                	networkState = trackingLayout.map.networkInfo.getState();
                }

                // A layer is always listed unless its masked flags equal 16, in which case it is
                // listed only while a network is connected. For example, flags 0x10 with no active
                // network give no entry, while flags 0x11 are always listed.
                if((ml.flags & 0x11) != 16)
                	add_layer = true;
                else if((ml.flags & 0x11) == 16 && trackingLayout.map.networkInfo != null && trackingLayout.map.networkInfo.isConnected())
                	add_layer = true;
                
                if(add_layer)
        			items.add(ml);
			}
    
		}
    }
    
    
    @Override
    public boolean onContextItemSelected(MenuItem item) 
    { 
    	// Items from other groups return false so other handlers can process them.
    	if(item.getGroupId() == getId())
    	{
	    	int itemid = item.getItemId();

	    	// Item ids mean different things in each tracking mode: modes 0 and 3 are map actions,
	    	// 1 indexes a layer, 2 is target and route, and 6 is GPS assignment.
	    	switch(trackingLayout.mode)
	    	{
	    	case 0:
	    	case 3:
	    		switch(itemid)
		    	{
		    		case 0:
		    			AppContext.setAddPlaceMode(!AppContext.addPlaceMode);
				   		requestTopLayout();
		    			break;
		    		case 1:
		    			// Adding a track POI requires an active track log. It resets the POI
		    			// selection, sets bookmark type 0 at the map centre and opens SelectPOI
		    			// with request code 11; without a track log it shows a toast.
		    			if(GeoService.trackLog != null)
						{
							MapEngine.getInstance().bookmarkType = 0;
							MapEngine.getInstance().bookmark.setPosition(trackingLayout.map.getCenter());
							PoiSelection.reset();
							PoiSelection.selected = null;
							AppContext.poiCaller = 1;
							startActivityForResult(new Intent(getActivity(), SelectPOI.class), 11);
						}
		    			else
		    				ToastHelper.makeText(getActivity(), R.string.toast_addtrackpoi, 0).show();
						break;
		    		case 2:
		    			getActivity().showDialog(63);
		    			break;
		    		case 3:
		    			NewPlace.getInstance().type = 0;
		    			NewPlace.getInstance().reference = null;
		    			NewPlace.getInstance().name = "";
		    			NewPlace.getInstance().isNew = true;
		    			PlaceDialog.getInstance().show(getActivity());
		    			break;
		    		case 42:
		    			// Id 42 also flags a primary-map request and then shares the bookmark type
		    			// 2 launch of ids 4 and 41.
		    			MapEngine.getInstance().primaryMapRequested = true;
		    			// fall through to the bookmark selection
		    		case 4:
		    		case 41:
	   					MapEngine.getInstance().bookmarkType = 2;
	   					MapEngine.getInstance().bookmark.setPosition(trackingLayout.map.getCenter());
	   					AppContext.poiCaller = 1;
						startActivityForResult(new Intent(getActivity(), SelectPOI.class), 11);
		    			break;
		    		case 5:
		    			// A POI is added at the map centre only when the map has a position;
		    			// add-place mode is switched on and the POI editor opens on the new
		    			// position.
		    			if(trackingLayout.map.hasPosition)
		    			{
		    				AppContext.addPlaceMode = true;
		    				MapEngine.getInstance().poiPosition = new GeoPoint();
		    				MapEngine.getInstance().addPoi(trackingLayout.map.getCenter());
		    				requestTopLayout();
		    				PoiEditor.open(MapEngine.getInstance().poiPosition, false);
		    			}
		    			else
		    				ToastHelper.makeText(getActivity(), R.string.toast_addpoi, 0).show();
		    			break;
		    		case 6:
		    			// Only when no target is set: it resets the navigation index and distance,
		    			// sets dialog mode 2 and opens dialog 50.
		    			if(AppContext.geoService.target == null)
		    			{
		    				AppContext.geoService.navigation.targetIndex = -1;
		    				AppContext.geoService.distance = 0.0;
		    				MapEngine.getInstance().dialogMode = 2;
		    				getActivity().showDialog(50);
		    			}
		    			break;
					case 7:
					// Plays the sound file three times on a background thread, polling every 100
					// ms until each play ends; any exception ends playback quietly, and the player
					// is always released.
					new Thread(new Runnable()
					{
						@Override
						public void run()
						{
							MediaPlayer mp = null;
							try
							{
								mp = new MediaPlayer();
								mp.setDataSource(AppContext.dataPath + "Sound/Hut.wav");
								mp.prepare();
								
								for(int i = 0; i < 3; i++)
								{
							        mp.start();
							        while(mp.isPlaying())
							        {
							        	Thread.sleep(100);
							        }
								}
	        				}
	                        catch (Exception e) 
	                        {
	                        }
	                        finally
	                        {
	                        	if(mp != null)
	                        		mp.release();
	                        }
						}
					}).start();
					break;
		    	    case 8: 
		    	    	// Flips GPS on or off, mirrors the request flag to match, and applies it,
		    	    	// which starts or stops updates.
		    	    	AppContext.gpsEnabled ^= true;
		    	    	AppContext.gpsRequested = AppContext.gpsEnabled;
		    	    	toggleMapFlag();
		    	    	break;
					case 9:
						AppContext.forwardArrow ^= true;
						hostActivity.setForwardArrow(AppContext.forwardArrow);
						requestTopLayout();
						break;
					case 13:
						NewPlace.getInstance().type = 2;
						NewPlace.getInstance().position = trackingLayout.map.getCenter();
						NewPlace.getInstance().reference = null;
						NewPlace.getInstance().name = "";
						NewPlace.getInstance().isNew = true;
						PlaceDialog.getInstance().show(getActivity());
						break;
					case 14:
						// Toggles the ruler and redraws the map so the change shows at once.
						AppContext.drawRuler ^= true;
						trackingLayout.map.redraw();
						break;
					case 15:
						getActivity().showDialog(64);
						break;
					case 23:
						NewPlace.getInstance().type = 18;
						NewPlace.getInstance().reference = null;
						NewPlace.getInstance().position = trackingLayout.map.getCenter();
						NewPlace.getInstance().name = "";
						NewPlace.getInstance().isNew = true;
						SiteDialog.getInstance().show(getActivity());
						break;
					case 44:
	   					MapEngine.getInstance().bookmarkType = 3;
	   					MapEngine.getInstance().bookmark.setPosition(trackingLayout.map.getCenter());
	   					AppContext.poiCaller = 1;
						startActivityForResult(new Intent(getActivity(), SelectPOI.class), 11);
		    			break;
		    		case 101:
		   				MeasureTool.getInstance().start(this.getActivity(), this.getActivity(), trackingLayout.map.getCenter(), true);
		   				break;
		    	}

				break;
	    	case 1:
	    	{
	    		// The item id is the layer's index in the tracking layout's list. A shown layer
	    		// that can hide is hidden; a hidden layer with flag bit 0x10 is connected at the
	    		// current zoom and level; any other layer is shown. The map settings are then
	    		// saved, and a save failure is ignored.
	    		MapLayer ml = (MapLayer) trackingLayout.getItem(itemid);
	    		
	    		if(ml.shown && ml.canHide())
	    			ml.setShown(false);
	    		else if((ml.flags & 0x10) != 0 && !ml.shown)
	    			((ConnectedMapLayer)ml).connect(trackingLayout.map, 0, trackingLayout.map.zoom, trackingLayout.map.viewState.level);
	    		else
	    			ml.show(trackingLayout.map, true);
	    		
	    		try
	    		{
	    			MapSettings.instance.save(getActivity());
	    		}
	    		catch (Exception e)
	    		{
	    		}
	    	}
	    		break;
	    	case 2:
	    		// Ids 0 and 3 clear the target or route; ids 1 and 2 target, or route to, the
	    		// stored POI position, the route starting from the GPS position.
	    		switch(itemid)
	    		{
	    		case 0:
	    			trackingLayout.map.clearTarget();
	    			break;
	    		case 1:
	    			trackingLayout.map.setTarget(MapEngine.getInstance().poiPosition);
	    			break;
	    		case 2:
	    			trackingLayout.map.setRoute(MapEngine.getInstance().poiPosition, GeoService.position);
	    			break;
	    		case 3:
	    			trackingLayout.map.clearRoute();
	    			break;
	    		}
	    		break;
	    	case 6:
	    		switch(itemid)
	    		{
		    		// Both ids only recentre the map on the GPS position.
		    		case 0: // assign to place
		    			moveTo((Fragment) null, GeoService.position, false, false);
		    	    	break;
					case 1: // assign to diver
		    			moveTo((Fragment) null, GeoService.position, false, false);
		    	    	break;
	    		}
		    		
	    		break;

	    	}
			return true;
    	}
    	
    	return false;
    }
    
    public void markLocationPending()
    {
    	locationPending = true;
    	
    }
    
    public void onMapCleared()
    {

    }
    
    @Override
    public void toggleMapFlag()
    {
    	checkLocationPermission(false);
    }
    
    /**
     * Acts only when a GeoService exists. With GPS enabled it starts updates if a request is
     * pending and the fine-location permission check passes, and it clears the pending flag in
     * either case. With GPS disabled it always stops updates.
     */
    private void checkLocationPermission(boolean sr)
    {
	    if(AppContext.geoService != null)
	    {
	    	if(AppContext.gpsEnabled)
	    	{
		    	if(locationPending)
		    	{
		    		if(((DiveMateActivity)getActivity()).ensurePermission(Manifest.permission.ACCESS_FINE_LOCATION, 0))
	    				AppContext.geoService.startUpdates();
		    		
		    		locationPending = false;
		    	}
	    	}
	    	else
	    	{
	    		AppContext.geoService.stopUpdates();
	    	}
	    }
    
    }
    
    /**
     * A null session is ignored; otherwise the home position is overwritten, the diver is saved
     * and the diver panel is refreshed.
     */
    private void applyDiverLocation(DiveComputerSession s, GeoPoint p)
    {
    	if(s != null)
    	{
    		s.homePosition.set(p);
    		
    		FenveTixManager.getInstance().saveDiver(s);
    		
    		AppConfig.getInstance().getMainFragment().panels.diverPanel.refresh(false);
    	}
    }
    
	public void assignDiverLocation(DiveComputerSession d)
	{
		applyDiverLocation(d, trackingLayout.map.getCenter());
	}
	
	/**
	 * Does nothing without a GeoService or a fix; otherwise it stores the GPS position and
	 * recentres the map on it.
	 */
	public void assignGpsToDiver(DiveComputerSession d)
	{
		if(AppContext.geoService != null)
		{
			if(AppContext.geoService.hasFix)
			{
				applyDiverLocation(d, GeoService.position);
	    		moveTo((Fragment) null, GeoService.position, false, false);
			}
		}
	}
	
	private void assignSiteLocation(GeoPoint p)
	{
		// Prefers the fragment's own place and falls back to the selected place; nothing happens
		// if neither exists.
		Place site = place != null ? place : DataStore.getInstance().places.getSelected();
		if(site != null)
		{
			site.tp.set(p);
			
			FenveTixManager.getInstance().savePlace(site);
			
			AppConfig.getInstance().getMainFragment().panels.placePanel.refresh(false);
		}
	}
	
	public void assignCurrentToSite()
	{
		assignSiteLocation(trackingLayout.map.getCenter());
	}
	
	public void assignGpsToSite()
	{
		if(AppContext.geoService != null)
		{
			if(AppContext.geoService.hasFix)
			{
	    		assignSiteLocation(GeoService.position);
	    		moveTo((Fragment) null, GeoService.position, false, false);
			}
		}
	}
	
	@Override
	public void zoomIn()
	{
		// A pending request takes priority: it gets the map centre and is then dropped. Otherwise
		// the map centre goes to the diver, buddy or place chosen by map mode, directly when
		// either coordinate is unknown and after confirmation (codes 11, 12, 9) when known.
		if(pendingGeoRequest != null)
		{
	    	pendingGeoRequest.setPosition(trackingLayout.map.getCenter());
	    	GeneralDlgFragment.newInstance(R.drawable.alert_dialog_icon, getActivity().getText(R.string.dlg_gps_position), pendingGeoRequest.getMessage()).show(getActivity().getSupportFragmentManager(), "GenerateDlgFragment");
			pendingGeoRequest = null;
		}
		else
		{
			DiveComputerSession d = DataStore.getInstance().divers.getSelected();
			DiveComputerSession d2 = DataStore.getInstance().buddies.getSelected();
			Place p = place != null ? place : DataStore.getInstance().places.getSelected();
			if(AppConfig.getInstance().getMapMode() == 65536 && d != null)
			{
				if(d.homePosition.latitude == Dive.UNKNOWN_GPSPOS || d.homePosition.longitude == Dive.UNKNOWN_GPSPOS)
					assignDiverLocation(d);
				else
		        	GeneralDlgFragment.newInstance(R.string.dlg_title_change_geo_loc, TextUtils.expandTemplate(getActivity().getText(R.string.dlg_change_diver_home), d.firstName+" "+d.lastName), R.string.yes, R.string.no, 11).show(getActivity().getSupportFragmentManager(), "GenerateDlgFragmentYesNo");
			}
			else if(AppConfig.getInstance().getMapMode() == 262144 && d2 != null)
			{
				if(d2.homePosition.latitude == Dive.UNKNOWN_GPSPOS || d2.homePosition.longitude == Dive.UNKNOWN_GPSPOS)
					assignDiverLocation(d2);
				else
		        	GeneralDlgFragment.newInstance(R.string.dlg_title_change_geo_loc, TextUtils.expandTemplate(getActivity().getText(R.string.dlg_change_diver_home), d2.firstName+" "+d2.lastName), R.string.yes, R.string.no, 12).show(getActivity().getSupportFragmentManager(), "GenerateDlgFragmentYesNo");
			}
			else if(p != null)
			{
				if(p.tp.latitude == Dive.UNKNOWN_GPSPOS || p.tp.longitude == Dive.UNKNOWN_GPSPOS)
					assignCurrentToSite();
				else
					GeneralDlgFragment.newInstance(R.string.dlg_title_change_geo_loc, TextUtils.expandTemplate(getActivity().getText(R.string.dlg_change_dive_site), p.site+" / "+p.country), R.string.yes, R.string.no, 9).show(getActivity().getSupportFragmentManager(), "GenerateDlgFragmentYesNo");
			}
		}
	}
	
	@Override
	public void zoomOut()
	{
		// Zooming out runs the same assignment logic as zooming in.
		zoomIn();
	}
	
	/** 
	 * Draws the place, dive and diver markers for the current map mode.
	 */
	@Override
    public void drawOverlay(Canvas canvas, TrackingViewLayout view)
    {
		// GPS following is switched on only in map mode 1048576, and is recomputed on every draw.
		trackingLayout.trackingView.followGps = AppConfig.getInstance().getMapMode() == 1048576;
    	
		// Draw all place markers
    	if(overlayonly)
		{
    		drawPlacesOnly(canvas, view, false);
		}
		else 
		{
			if(AppConfig.getInstance().getMapMode() == 65536)
			{
	    		drawDiverMarker(DataStore.getInstance().divers.getSelected(), canvas, view);
			}
			else if(AppConfig.getInstance().getMapMode() == 262144)
			{
	    		drawDiverMarker(DataStore.getInstance().buddies.getSelected(), canvas, view);
			}
			else if(AppConfig.getInstance().getMapMode() == 1048576)
			{
				// In mode 1048576 the view recentres on GPS only when it has a position and the
				// configuration is not compact; drawDives then gets the negated compact flag.
				if(trackingLayout.map.hasPosition && !AppConfig.getInstance().isCompact())
				{
					trackingLayout.trackingView.centerOnGps();
				}
				
				drawDives(canvas, view, !AppConfig.getInstance().isCompact());
			}
    		else
    		{
	    		drawPlacesOnly(canvas, view, false);
    		}
		}
    	
    	// Cleared after the whole pass, so every drawMarker call in this pass sees the same camera
    	// state and drops cached projections.
    	cameraDirty = false;
    }

    private void drawDiverMarker(DiveComputerSession d, Canvas canvas, TrackingViewLayout view)
    {
    	// Nothing is drawn for a null diver, an unknown coordinate, or a point outside the view.
    	if(d != null && d.homePosition.latitude != Dive.UNKNOWN_GPSPOS && d.homePosition.longitude != Dive.UNKNOWN_GPSPOS)
		{
    		view.map.toScreen(d.homePosition, point);
			view.trackingView.toViewPoint(point);
			
			float scale = 1.0f;
			
			// In OpenGL mode the bounds are scaled before the check; otherwise the raw point is
			// checked against the unscaled size and scaled afterwards. With width 480 and scale 2,
			// OpenGL accepts x up to 960.
			if(view.map.openGl)
				scale = view.map.scale; 
			
			if(point.x < 0 || point.x > (view.map.width*scale) || point.y < 0 || point.y > (view.map.height*scale)) 
    		{
				return;
			}
			
			if(!view.map.openGl)
			{
				point.x = (int)(point.x*view.map.scale);
				point.y = (int)(point.y*view.map.scale);
			}
			
			labelShape.points[0].x = point.x;
			labelShape.points[0].y = point.y;

			labelShape.points[1].x = point.x;
			labelShape.points[1].y = point.y;

			labelShape.textRect.left = -1;
			labelShape.iconRect.left = -1;
			labelShape.lineCount = 0;
			labelShape.offset  = 0;

			// The hut icon sits centred above the position, and the label is drawn above the
			// icon's top edge.
			point.y -= hutIcon.getHeight() + 0;
			
			paint.setColor(Color.BLACK);
			canvas.drawBitmap(hutIcon, point.x - (hutIcon.getWidth()>>1), point.y, paint);

			labelBuilder.setLength(0);
			labelBuilder.append(d.firstName); labelBuilder.append(" ");
			labelBuilder.append(d.lastName);
			
    		drawLabel(canvas, labelBuilder.toString(), point);
		}
    	
    }

    private void drawDives(Canvas canvas, TrackingViewLayout view, boolean compact)
    {
    	Dive dive = DataStore.getInstance().getDives().getSelected();
    	Place divePlace;
    	
    	if(dive != null)
    	{
    		Place cachedPlace = dive.cachedPlace;
    		// The dive's cached place is used when present, otherwise it is looked up by id; with
    		// no selected dive, divePlace is null and drawPlace ignores it.
    		divePlace = cachedPlace == null ? DataStore.getInstance().places.getById(dive.placeID) : cachedPlace;
    		
    		// Descent and ascent markers both carry the dive number as their label.
    		drawMarker(dive.tpDescent, dive.getNumber(true, true).toString(), canvas, descentIcon, view, compact);
    		drawMarker(dive.tpAscent, dive.getNumber(true, true).toString(), canvas, ascentIcon, view, compact);
    	}
    	else
    		divePlace = null;
    	
    	// the place of the selected dive is drawn last, on top of the others
    	for(int i = 0; !compact && i < DataStore.getInstance().places.size(); i++)
    	{
    		Place p = DataStore.getInstance().places.get(i);
    		
    		if(p != divePlace)
    			drawPlace(p, canvas, view, compact);
    	}
    	
    	drawPlace(divePlace, canvas, view, false);
    }
    
    private void drawPlace(Place p, Canvas canvas, TrackingViewLayout view, boolean compact)
    {
    	if(p != null && p.tp.latitude != Dive.UNKNOWN_GPSPOS && p.tp.longitude != Dive.UNKNOWN_GPSPOS)
    	{
    		drawMarker(p.tp, p.site, canvas, diveSiteIcon, view, compact);
    	}
    }
    
    private void drawMarker(GeoPoint gp, String label, Canvas canvas, Bitmap icon, TrackingViewLayout view, boolean compact)
    {
    	if(gp != null && gp.latitude != Dive.UNKNOWN_GPSPOS && gp.longitude != Dive.UNKNOWN_GPSPOS)
		{
    		// When the camera has moved, the cached projection is dropped so toScreen works the
    		// point out again.
    		if(cameraDirty)
    			gp.projected = null;
    		
    		view.map.toScreen(gp, point);
			view.trackingView.toViewPoint(point);
			
			float scale = 1.0f;
			
			if(view.map.openGl)
				scale = view.map.scale; 
			
			if(point.x < 0 || point.x > (view.map.width*scale) || point.y < 0 || point.y > (view.map.height*scale)) 
    		{
				return;
			}
			
			if(!view.map.openGl)
			{
				point.x = (int)(point.x*view.map.scale);
				point.y = (int)(point.y*view.map.scale);
			}
			
			labelShape.points[0].x = point.x;
			labelShape.points[0].y = point.y;

			labelShape.points[1].x = point.x;
			labelShape.points[1].y = point.y;

			labelShape.textRect.left = -1;
			labelShape.iconRect.left = -1;
			labelShape.lineCount = 0;
			labelShape.offset  = 0;

			paint.setColor(Color.BLACK);
			
			// Full size: with the point at (200,400) and a 32×32 icon, the icon is drawn at
			// (184,368) and the label above y 368. Compact: the icon is scaled to 16×16 in the
			// rect (192,384)-(208,400) and gets the small label.
			if(!compact)
			{
				point.y -= icon.getHeight();
				canvas.drawBitmap(icon, point.x - (icon.getWidth()>>1), point.y, paint);
				drawLabel(canvas, label, point);
			}
			else
			{
				// half sized icon
				rect.left = point.x - (icon.getWidth()>>2);
				rect.right = point.x + (icon.getWidth()>>2);
				rect.bottom = point.y;
				point.y -= icon.getHeight()>>1;
				rect.top = point.y;
				canvas.drawBitmap(icon, null, rect, paint);
				drawLabel(canvas, label, point, compact);
			}
		}
    }
    
    private void drawPlacesOnly(Canvas canvas, TrackingViewLayout view, boolean compact)
    {
    	Place selected = DataStore.getInstance().places.getSelected();
    	
    	// the selected place is drawn last, on top of the others
    	for(int i = 0; !compact && i < DataStore.getInstance().places.size(); i++)
    	{
    		Place p = DataStore.getInstance().places.get(i);
    		
    		if(p != selected)
    			drawPlace(p, canvas, view, compact);
    	}
    	
    	drawPlace(selected, canvas, view, false);
    }
    
    private void drawLabel(Canvas canvas, String s, Point pt)
    {
    	drawLabel(canvas, s, pt, false);
    }
    
    private void drawLabel(Canvas canvas, String s, Point pt, boolean small)
    {
    	// Nothing is drawn when labels are off or the text is null or empty.
    	if(AppContext.showLabels && s != null && !s.equals(""))
    	{
    		// Sizes follow the screen density: at density 2, 12 becomes 24 px text with 6 px
    		// padding and 3 px half-padding.
    		float textSize = (int)((small ? 8.0f : 12.0f) * AppContext.density);
    		float padding = AppContext.density * 3.0f;
    		float halfPadding = padding / 2.0f;
    		boolean night = trackingLayout.map.nightMode;
    		
    		paint.setColor(night ? Color.WHITE : Color.BLACK);
    		paint.setTextAlign(Paint.Align.LEFT);
    		paint.setTextSize(textSize);
    		
    		// The text paint is copied from paint only once; later calls reuse it and reset its
    		// colour, size and style each time.
    		if(textPaint == null)
    			textPaint = new TextPaint(paint);
    		
    		// outline
    		textPaint.setColor(night ? Color.BLACK : Color.WHITE);
    		textPaint.setTextSize(textSize);
    		textPaint.setStyle(Paint.Style.STROKE);
    		textPaint.setStrokeWidth(AppContext.density * 1.5f);
    		
    		// The outline pass strokes the text in the contrasting colour. Text wraps at 90% of
    		// the canvas width, but only the first line's width centres the box. A 80 px line at x
    		// 200 gives left 157 and right 243, and drawing starts at left plus padding.
    		StaticLayout layout = new StaticLayout(s, textPaint, canvas.getWidth()*9/10, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
    		float lineWidth = layout.getLineWidth(0);
    		
    		rectF.left = pt.x - lineWidth/2.0f - halfPadding;
    		rectF.right = pt.x + lineWidth/2.0f + halfPadding;
    		rectF.top = pt.y - layout.getHeight() - 0 - halfPadding*2.0f;
    		rectF.bottom = pt.y - 0;
    		
    		canvas.save();
    		canvas.translate(rectF.left + padding, rectF.top + padding);
    		layout.draw(canvas);
    		canvas.restore();
    		
    		// fill
    		textPaint.setColor(night ? Color.WHITE : Color.BLACK);
    		textPaint.setTextSize(textSize);
    		textPaint.setStyle(Paint.Style.FILL);
    		
    		// The fill pass repeats the same layout in the text colour over the outline, so labels
    		// stay readable on both light and dark maps.
    		StaticLayout fillLayout = new StaticLayout(s, textPaint, canvas.getWidth()*9/10, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
    		float fillLineWidth = fillLayout.getLineWidth(0);
    		
    		rectF.left = pt.x - fillLineWidth/2.0f - halfPadding;
    		rectF.right = pt.x + fillLineWidth/2.0f + halfPadding;
    		rectF.top = pt.y - fillLayout.getHeight() - 0 - halfPadding*2.0f;
    		rectF.bottom = pt.y - 0;
    		
    		canvas.save();
    		canvas.translate(rectF.left + padding, rectF.top + padding);
    		fillLayout.draw(canvas);
    		canvas.restore();
    	}
    }
    
    @Override
    public int getTrackingMode()
    {
    	// Read once in onActivityCreated to set the tracking mode.
    	return 0;
    }
    
    @Override
    public void showMessage(String s)
    {
    }
}
