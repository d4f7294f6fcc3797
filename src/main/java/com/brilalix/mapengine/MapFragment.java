/*
 * Shows one map pane around a TrackingViewLayout found in its inflated view: the primary pane when
 * its number is 0, a secondary pane otherwise. onActivityCreated wires the layout into MapEngine,
 * the toolbar and the Google MapView. It also restores per-pane view state from shared preferences
 * and applies any map or position that arrived while the pane was hidden. onPause writes that
 * state back under the same tag-suffixed keys. Map, position and center changes from other panes
 * apply at once when visible; otherwise they wait in single pending slots until refreshMap runs.
 * Three kinds of context menu on the layout are built and handled, chosen by the layout's
 * contextMenuType.
 */
package com.brilalix.mapengine;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.brilalix.app.AppContext;
import com.brilalix.divemateusb.DiveCommonActivity;
import com.brilalix.divemateusb.R;
import com.brilalix.gpsmate.GeoService;
import com.brilalix.mapbase.DialogRequest;
import com.brilalix.mapbase.GeoPoint;
import com.brilalix.mapbase.Preferences;
import com.brilalix.mapbase.SendPositionDialog;
import com.brilalix.mapbase.TrackNameDialog;
import com.brilalix.mapoverlay.SelectPOI;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;

import java.util.Vector;

public class MapFragment extends GeoFragment  {

	public TrackingViewLayout trackingLayout;

	/**
	 * Keeps the engine's own view state in step with the Google camera, and does so only while the
	 * controller is in Google mode.
	 */
	public final class CameraChangeListener implements GoogleMap.OnCameraChangeListener
	{

		@Override
		public void onCameraChange(CameraPosition position) {
			
			if (trackingLayout!=null)
			{
				if (trackingLayout.mapController.googleMode)
				{
					trackingLayout.mapController.viewState.scale=ZoomConverter.toScale(position.zoom);
					// The camera target in degrees is multiplied by a fixed factor into GeoPoint's
					// integer units; for example, a latitude of 10.0 becomes 17453292 after
					// truncation.
					cameraPoint.latitude=(int)(position.target.latitude*1.7453292519943295E06);
					cameraPoint.longitude=(int)(position.target.longitude*1.7453292519943295E06);
					// The same cameraPoint instance is reused on every camera change instead of a
					// new point being allocated.
					trackingLayout.mapController.centerOnPoint(cameraPoint);
					trackingLayout.mapController.updateBounds();
					trackingLayout.overlayView.invalidate();
					cameraDirty=true;
					trackingLayout.invalidate();
				}
			}

		}

	} 

	/**
	 * Starts true and is set true again on every handled camera change.
	 */
	protected boolean cameraDirty=true;
	private GeoPoint cameraPoint=new GeoPoint();
	
	public CameraChangeListener cameraListener =new CameraChangeListener();	

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
	}
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getArguments()!=null)
		{
			// Arguments supply the preference key suffix and the fragment number. Without
			// arguments the number stays 0, which makes this the primary pane.
			fragmentTag=getArguments().getString("mFragName", "");
			fragmentNumber=getArguments().getInt("myNum", 0);
		}


	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate( R.layout.map_fragment_layout, container,false);


		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// super runs first, so GeoFragment has already copied the tag and set up either the
		// selection views or the forward arrow.
		super.onActivityCreated(savedInstanceState);
		DiveCommonActivity activity=(DiveCommonActivity)getActivity();


		trackingLayout=(TrackingViewLayout)getView().findViewById(R.id.layout_tv);
		// Events from the map controller's handler go to the same listener GeoFragment took from
		// the activity, which may be null.
		trackingLayout.mapController.handler.listener= this.listener;
		trackingLayout.mapFragment=this;
	

		// A secondary pane hides its fragment control and context buttons and clears the layout's
		// references to them, so the toolbar arrays below get null entries in those slots.
		if (fragmentNumber!=0)
		{

			// hide fragment control button
			View view2 = (View) getView().findViewById(R.id.butfragctrl);
			if (view2 != null) 			
				view2.setVisibility(View.GONE);	
            trackingLayout.fragmentControlButton=null;      
            // hide context button
            View image=(View) getView().findViewById(R.id.imgbutcontext);
            if (image!=null)
                image.setVisibility(View.INVISIBLE);
            trackingLayout.contextButton=null;
		}

		Button[] buttons={trackingLayout.mapButton,trackingLayout.contextButton};
		ImageButton[] imageButtons={trackingLayout.zoomInButton,trackingLayout.zoomOutButton,trackingLayout.lockButton,trackingLayout.centerButton,trackingLayout.fragmentControlButton};
		View[] views={trackingLayout.scaleView};
		trackingLayout.toolbarController= new ToolbarController(AppContext.context, buttons, imageButtons, views, trackingLayout.trackingView);

		// The engine keeps one layout per role, and whichever pane was created last becomes the
		// active layout.
		if (fragmentNumber==0)
			MapEngine.getInstance().primaryLayout=trackingLayout;
		else
			MapEngine.getInstance().secondaryLayout=trackingLayout;

		MapEngine.getInstance().activeLayout=trackingLayout;


		trackingLayout.trackingView.snapDistance=getSnapDistance();

		updateLayoutParams();
		registerForContextMenu(trackingLayout);




		// -1 means use the stored scale. Restoring must come before refreshMap so that a pending
		// map or position is applied on top of the restored state.
		restoreMapState(-1);
		refreshMap(true);

		// refreshMap applies nothing when no map is pending or the pending map is a Google map, so
		// a position received while hidden may still be pending here.
		trackingLayout.mapController.setMarker(pendingPosition,true);


		// The MapView is looked up only once, and getMapAsync later delivers the GoogleMap to the
		// layout, which acts as the callback.
		if (trackingLayout.googleMapView==null)
		{
			trackingLayout.googleMapView=(MapView)getView().findViewById(R.id.googlemaps);
			trackingLayout.googleMapView.getMapAsync(trackingLayout);
		}
		
		if (trackingLayout.googleMapView!=null)
		{
			// A MapView needs its host to forward lifecycle calls. This onCreate is paired with
			// the onResume, onPause, onSaveInstanceState, onLowMemory and onDestroy forwards in
			// this class.
			trackingLayout.googleMapView.onCreate(savedInstanceState);
			
			// The map arrives asynchronously, so the zoom controls, rotate gestures and camera
			// listener are configured here only if googleMap is already set.
			if (trackingLayout.googleMap!=null)
			{
				UiSettings settings=trackingLayout.googleMap.getUiSettings();
				settings.setZoomControlsEnabled(false);
				settings.setRotateGesturesEnabled(false);
				
			}
			
			
			// Any exception from initialization or listener registration is ignored, and the map
			// is then left without the camera listener.
			try {
				if (trackingLayout.googleMap!=null)
				{
					MapsInitializer.initialize(getActivity());
					trackingLayout.googleMap.setOnCameraChangeListener(cameraListener);
				}
			} 
			
			catch (Exception ex)
			{
				
			}
			

		
		}
		

	}


	/**
	 * Places the zoom, center and scale views. On a secondary pane in landscape the buttons go to
	 * the left edge and the scale to the right; otherwise the buttons go right and the scale is
	 * centered.
	 */
	public void updateLayoutParams()
	{

		boolean landscape= (AppContext.screenWidth>AppContext.screenHeight);

		RelativeLayout.LayoutParams zoomin = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams zoomout = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams centerview = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams scale = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		zoomin.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		zoomout.addRule(RelativeLayout.ABOVE, R.id.imgbutlock);
		centerview.addRule(RelativeLayout.ABOVE,R.id.imgbutzi);
		scale.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		

		// Margins are given in dp and scaled by densityDpi/160; for example, 15 dp at 480 dpi is
		// 45 px.
		scale.bottomMargin=(int)(15*AppContext.densityDpi/160.0f);
		

		boolean rightAlign = (fragmentNumber>0)&&landscape;
		
		com.brilalix.mapbase.DisplayConfig.current.isMirrored();

		// The params are attached before the side rules below are added. Because the same objects
		// are then changed, those rules still take effect when requestLayout runs.
		trackingLayout.zoomInButton.setLayoutParams(zoomin);
		trackingLayout.zoomOutButton.setLayoutParams(zoomout);
		trackingLayout.centerButton.setLayoutParams(centerview);
		trackingLayout.scaleView.setLayoutParams(scale);

		if (rightAlign)
		{
			zoomin.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
			zoomout.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
			centerview.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
			scale.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);

			zoomin.bottomMargin=0;

			// 6 dp scaled the same way, for example 18 px at 480 dpi.
			scale.rightMargin=(int)(6*AppContext.densityDpi/160.0f);
			scale.leftMargin=0;
			trackingLayout.requestLayout();
		}
		else
		{
			zoomin.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			zoomout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			centerview.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);		
			scale.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			trackingLayout.requestLayout();
		}
	}

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
        if (trackingLayout.googleMapView!=null)
            trackingLayout.googleMapView.onLowMemory();
    }

	@Override
	public void onDestroy() {	
		super.onDestroy();		

		
		// Methods here that use trackingLayout need onActivityCreated to have run. After this
		// point the layout is unregistered, detached from the controller and released.
		unregisterForContextMenu(trackingLayout);

		if (trackingLayout.googleMapView!=null)
		{
			trackingLayout.googleMapView.onDestroy();
		}
		
		trackingLayout.googleMapView=null;
		trackingLayout.mapController.setLayout((TrackingViewLayout)null);
		trackingLayout.trackingView=null;
		trackingLayout=null;
		
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (trackingLayout.googleMapView!=null)
			trackingLayout.googleMapView.onSaveInstanceState(savedInstanceState);
	}
	

	@Override
	public void onResume() {
		super.onResume();
		if (trackingLayout.googleMapView!=null) 		
		   trackingLayout.googleMapView.onResume();

		// The controller is marked active and force-updated before the layout itself resumes.
		trackingLayout.mapController.active=true;
		trackingLayout.mapController.update(true,true);
		trackingLayout.resume();
	}


	
	public boolean isGoogleMapActive()
	{
		// Only the pending map is checked, and only by its name prefix, so this returns false once
		// the pending map has been applied.
		return (pendingMap!=null) &&  (pendingMap.name.startsWith("GoogleMaps")) ;
	}



	public void refreshMap(boolean init)
	{

				// A pending Google map stays pending, and so do any pending position and deferred
				// center, because nothing further runs.
				if (pendingMap==null) return;

        if (pendingMap.name.startsWith("GoogleMaps"))
        {
			return;
		}

		applyPendingMaps(); // if it was waiting for us to display
		

	}
	
	
	public void applyPendingMaps()
	{
		// Order matters here. A pending move sets the marker and, if animated, the center; a
		// deferred center then overrides the center, and the map is activated last.
		applyPendingPosition();
		
		if (hasDeferredPosition)
		{
			centerOn(deferredPosition);
			hasDeferredPosition=false;
		}

		
		if (pendingMap!=null)
		{
			applyMap(pendingMap);
			// Each pending slot holds only its latest value, and clearing it after use stops it
			// from being applied again on the next refresh.
			pendingMap=null;
		}
	}
	
	public void applyPendingPosition()
	{		
		if (pendingPosition!=null)
		{
			moveTo(pendingPosition,pendingAnimate);
			pendingPosition=null;
		}
	}
	

	
	@Override
	public void onPause() {
		super.onPause();
		if (trackingLayout.googleMapView!=null)		
			trackingLayout.googleMapView.onPause();

		trackingLayout.pause();
		
		// Keys carry the fragment tag so that each pane keeps its own position, scale, mode and
		// map; a tag "map2" gives "pref_lonmap2". The remaining keys are shared by all panes, and
		// commit writes synchronously.
		SharedPreferences.Editor editor = PreferenceManager
			.getDefaultSharedPreferences(getActivity()).edit();

		editor.putInt("pref_lon"+fragmentTag, trackingLayout.mapController.viewState.lon);
		editor.putInt("pref_lat"+fragmentTag, trackingLayout.mapController.viewState.lat);	
		editor.putInt("pref_scale"+fragmentTag,trackingLayout.mapController.viewState.scale);
		editor.putInt("pref_mode"+fragmentTag,trackingLayout.mapController.mode );
		
		if (trackingLayout.mapController.getMap()!=null)
		{
			editor.putString("pref_map"+fragmentTag,trackingLayout.mapController.getMap().name);
		}
		editor.putBoolean("data_posmarker_vis", trackingLayout.mapController.positionMarkerVisible);
		editor.putInt("pref_autostartact", 1);
		editor.putBoolean("pref_navigation", com.brilalix.app.AppContext.navigation);
		editor.putFloat("pref_mesheightdiff", com.brilalix.app.AppContext.measuredHeightDiff);

		editor.commit();

		
	}

	
	/**
	 * Reads the state that onPause wrote, under the same tag-suffixed keys, into this pane's
	 * controller. It returns without change when the fragment is not attached.
	 */
	public void restoreMapState(int scale)
	{
		
		if (getActivity()==null) return;
		
		SharedPreferences apps= 
				PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		// With no stored value the position falls back to fixed degree, minute and second
		// coordinates. The same value also becomes the start position.
		trackingLayout.mapController.viewState.lon =trackingLayout.mapController.viewState.startLon =apps.getInt("pref_lon"+this.fragmentTag, 	com.brilalix.mapbase.CoordinateConverter.fromDms(11.0F,32.0F,46.0F));
		trackingLayout.mapController.viewState.lat =trackingLayout.mapController.viewState.startLat =apps.getInt("pref_lat"+this.fragmentTag, 	com.brilalix.mapbase.CoordinateConverter.fromDms(48.0F,8.0F,6.0F));
		
		// A scale of -1 reads the stored scale, defaulting to 20000; any other value is used as
		// given. Mode defaults to 1.
		if (scale==-1)
			trackingLayout.mapController.viewState.scale =apps.getInt("pref_scale"+this.fragmentTag, 20000);
		else
			trackingLayout.mapController.viewState.scale =scale;
		
		trackingLayout.mapController.scaleControl.setScale(trackingLayout.mapController.viewState.scale);
		
		trackingLayout.mapController.mode =apps.getInt("pref_mode"+this.fragmentTag,1);
		trackingLayout.mapController.setMode(trackingLayout.mapController.mode,true);
		trackingLayout.mapController.updateBounds();

        // A map that reports itself fixed is kept. Otherwise the stored map name, or the app
        // default, is looked up in group 0, and in mode 2 setMap gets false as its second
        // argument.
        if (!(trackingLayout.mapController.getMap()!=null && trackingLayout.mapController.getMap().isFixed()==true))
        {
		    String mapName=apps.getString("pref_map"+this.fragmentTag, AppContext.defaultMapName);
		    trackingLayout.mapController.setMap( MapEngine.getInstance().findMap(0,mapName),trackingLayout.mapController.mode!=2);
        }

		trackingLayout.mapController.reload();

		// The redraw flag together with postInvalidate forces a full repaint, and postInvalidate
		// also works from outside the UI thread.
		trackingLayout.trackingView.needsRedraw=true;

		trackingLayout.postInvalidate();

	}
	

	/**
	 * A hidden pane only remembers the map, replacing any earlier pending one, until refreshMap
	 * applies it.
	 */
	public void selectMap(MapLayer map)
	{
		if (isVisible())
		{
			applyMap(map);
		}
		else
		{
			pendingMap=map;
		}
	}

	private void applyMap(MapLayer map)
	{

		if (map!=null) 
		{
			// The map is activated on this pane's controller with false; a null map is ignored.
			map.activate(trackingLayout.mapController,false);
		}
	}	





	private MapLayer pendingMap;
	private GeoPoint pendingPosition;
	@Override
	public void onFragmentPositionChanged(Fragment sender,GeoPoint position) {

		// While hidden, only the latest position is kept, and applyPendingMaps centers on it
		// later.
		if (isVisible())
		{
			centerOn(position);
		}
		else
		{
			this.deferredPosition=position;
			hasDeferredPosition=true;
		}

	}


	private GeoPoint deferredPosition;
	private boolean hasDeferredPosition;

	private void centerOn(GeoPoint pos)
	{
		// A null position keeps the current center but still re-applies it and updates the view.
		if (pos==null)
		{
			trackingLayout.mapController.setCenter(trackingLayout.mapController.viewState.lon, trackingLayout.mapController.viewState.lat);
		}
		else
		{
			trackingLayout.mapController.setCenter(pos.longitude,pos.latitude);		
		}
		
		trackingLayout.mapController.update(false,false);
	}


	public void setTitleText(String text)
	{
		getActivity().setTitle(text);
	}
	

	public void zoomIn()
	{
		trackingLayout.trackingView.zoomIn();
	}

	public void zoomOut()
	{
		trackingLayout.trackingView.zoomOut();
	}


	private boolean pendingAnimate;
	@Override
	public void onFragmentMoved(Fragment sender,GeoPoint position,boolean animate,boolean targetOnly) {		
	
		// The animate flag later decides whether the map recenters; when the pane is hidden, the
		// flag is stored along with the position.
		if (isVisible())
		{
			moveTo(position,animate);
		}
		else
		{
			pendingPosition=position;
			pendingAnimate=animate;
		}
		
	}
	

	
	private void moveTo(GeoPoint pos,boolean animate)
	{
		// Without animate, only the marker and the selection move and the view center stays where
		// it is.
		if (animate)
		{
			trackingLayout.mapController.setCenter(pos.longitude, pos.latitude);
		}
		
		trackingLayout.mapController.setMarker(pos,true);
		
		trackingLayout.mapController.selectPoint(pos);
	}


	@Override
	public void onFragmentScaleChanged(Fragment sender,int scale) {
		
		// Applied even while hidden, unlike positions and maps.
		trackingLayout.trackingView.setScale(scale,false);
	}



	
	// MAP DRAWING
	
	public void drawOverlay(Canvas canvas,TrackingViewLayout v)
	{
		
	}
	
	
	
	@Override
	public void onFragmentChanged(Fragment sender) {
	
		trackingLayout.invalidate();
		
	}
	
	@Override
	public void setOptionsEnabled(boolean enabled)
	{
		super.setOptionsEnabled(enabled);

		// For the primary pane the base class never shows selection views, so they are shown here
		// whenever options are enabled.
		if (fragmentNumber==0)
			setSelectionVisible(enabled);
		
		if (enabled)
		{
			// Setting the current map again with true refreshes it. The null check covers calls
			// made before the layout exists or after onDestroy.
			if (trackingLayout!=null)
				trackingLayout.mapController.setMap(trackingLayout.mapController.getMap(),true);
		}

	}


	public int getSnapDistance()
	{
		// A fixed value that subclasses can override; onActivityCreated copies it into the
		// tracking view.
		return 200;
	}

	public void collectAvailableMaps(Vector<MapItem> mapList)
	{
		// Refills mapList with the type 0 maps of group 0 whose bounds are visible to this pane's
		// controller, leaving out maps that need a network while offline.
		mapList.removeAllElements();
		
		for (int i=0;i<MapEngine.getInstance().getMaps(0).size();i++)
		{
			MapLayer ml=(MapLayer)MapEngine.getInstance().getMaps(0).get(i);
			
			if (ml.type!=0) continue;
			
			if ((ml.isVisibleIn(trackingLayout.mapController, ml.getBounds(trackingLayout.mapController)))==true)
		    {
		    	boolean needInternet=false;


		    	
		    	NetworkInfo.State netState=NetworkInfo.State.DISCONNECTED;

		    	
		    	// Network info is fetched again for each visible map and left on the controller,
		    	// where other code can read it.
		    	trackingLayout.mapController.networkInfo = trackingLayout.mapController.connectivityManager.getActiveNetworkInfo();
            	if (trackingLayout.mapController.networkInfo!=null)
		    	    netState=trackingLayout.mapController.networkInfo.getState();

		    	// A map needs internet only when bit 0x10 is set and bit 0x01 is clear. Flags 0x10
		    	// or 0x30 give 16; flags 0x11 give 17, and such a map is listed without a
		    	// connection check.
		    	if ((ml.flags&0x11)==16)
		    	{
		    		needInternet=true;
		    	}


		    	
		    	// A network map is listed only when an active network exists and reports itself
		    	// connected.
		    	if ((!needInternet)||   // no need for internet 
		    	  ((needInternet)&&(trackingLayout.mapController.networkInfo!=null)&&(trackingLayout.mapController.networkInfo.isConnected())))
		    	{
		    		mapList.add(ml);
		    	}
		    }			
		}
	}


	@Override
	public void onNavigationChanged(boolean enabled)
	{

	}


	protected boolean canSendPosition()
	{
		return true;
	}


	  

	  @Override
	  public void onCreateContextMenu(ContextMenu menu,View v,ContextMenu.ContextMenuInfo menuInfo)
	  {
		  // Menus are built only for this pane's layout. The item group is the fragment id, so
		  // onContextItemSelected can tell its own items from another pane's.
		  if (v==trackingLayout)
		  {
			  int groupId=this.getId();
			  
			  switch (trackingLayout.contextMenuType)	
			  {
			  case 1: // MAIN CONTEXT MENU !!
			  {

				menu.setHeaderTitle(R.string.quickmap_title);
				// One StringBuilder is reused for every label and cleared for each map.
				StringBuilder sb=menuLabelBuilder;
				
				final MapLayer currentMap=trackingLayout.mapController.getMap();
				
                int numBaseMaps=trackingLayout.getNumMaps();
           
                
                // Each item's id and order equal the map index, so a selection can look the map up
                // again with getMap(id).
                for (int i=0;i<numBaseMaps;i++)
                {
                	boolean needConnection=false;
                	boolean hasConnection=false;
                	
                	MapLayer ml=(MapLayer)trackingLayout.getMap(i);
                	
    		    	// Same flag test as in collectAvailableMaps. Such maps are cast to
    		    	// ConnectedMapLayer and get a download mark while not yet downloaded.
    		    	if ((ml.flags&0x11)==16)
    		    	{
    		    		ConnectedMapLayer cml=(ConnectedMapLayer)ml;
                    	needConnection=!cml.downloaded;
                    	
                    	hasConnection=true;
    		    	}
                	
                			
                	
                	sb.setLength(0);
                	
                	
                	if (ml==currentMap)
                	   sb.append("\u25b6 ");
                	                 
                	
                	sb.append(ml.name);
                	
                	if (needConnection)
            		    sb.append(" \u2193");
                	// For example, the current map named Topo, network-flagged and not downloaded,
                	// reads "▶ Topo ↓"; a map without the flag gets a trailing dot instead.
                	if (!hasConnection)
                	   sb.append(" \u2219");
                   	
                                	
                	MenuItem mi=menu.add(groupId,i,i,sb.toString());
                	mi.setEnabled(true);
                	
                }				

				break;
			  }
			  case 2: // FRAGMENT CONTEXT MENU !!
			  {
				menu.setHeaderTitle(R.string.menu_showinmap);
				
				menu.add(groupId,0,1,R.string.menu_location);
				MenuItem mi=menu.add(groupId,1,2,R.string.menu_destination);
				// Destination items are enabled only while navigation is on, and the last-point
				// item only when the tracker holds points.
				mi.setEnabled(AppContext.navigation);
				mi=menu.add(groupId,2,3,R.string.menu_locationdestination);
				mi.setEnabled(AppContext.navigation);
				mi=menu.add(groupId,3,4,R.string.menu_lastpoint);
				mi.setEnabled(!AppContext.tracker.points.isEmpty());
				break;
			  }
			  case 3: // POS MARKER CONTEXT MENU 
			  {
				menu.setHeaderTitle(R.string.menu_marker);

				// With more than one route point, the add item is a track POI (id 44) when
				// findTrack returns anything but -1, otherwise a plain POI (id 4), and saving as a
				// track is offered. With fewer points only the plain POI item is added.
				if (MapEngine.getInstance().routePoints.size()>1)
				{
					
				   if (!(trackingLayout.trackingView.findTrack(null,true)!=-1))

					   menu.add(groupId,4,3,R.string.quick_addpoi).setEnabled(true);
			       else
			    	   menu.add(groupId,44,3,R.string.quick_addtrackpoi).setEnabled(true);
			       	
					
					MenuItem mi=menu.add(groupId,6,5,R.string.quick_saveastrack);
					mi.setEnabled(MapEngine.getInstance().canSaveRoute());	
					
				}
				else
					menu.add(groupId,4,3,R.string.quick_addpoi).setEnabled(true);
					
			
				menu.add(groupId,5,4,R.string.quick_navigateto).setEnabled(true);
				menu.add(groupId,15,5,R.string.menu_heightdifference).setEnabled(true);
				
			
				MenuItem mi=menu.add(groupId,13,7,R.string.menu_sendpos);				
				mi.setEnabled(canSendPosition());
				
				break;
			  }					
			  default:
				  break;
			  }
		  
		  }
	  };


	
	public boolean onContextItemSelected(MenuItem item)
	{
		// Several panes can be asked about the same item. Returning false for another pane's group
		// lets the call go on to that pane, and true marks the item as consumed.
		if (item.getGroupId()==this.getId())
		{
			int id=item.getItemId();

			// Item ids mean different things in each menu, so dispatch follows the layout's
			// current contextMenuType.
			switch (trackingLayout.contextMenuType)
			{
			case 2:
			
				switch (id)
				{
				case 0:
					trackingLayout.mapController.centerOnLocation();
					break;
				case 1:
					trackingLayout.mapController.centerOnPoint(MapEngine.getInstance()
							.destination);
					break;
				case 2:	
					trackingLayout.mapController.centerOnPoints(MapEngine.getInstance().destination, GeoService.location);
					break;
				case 3:
					trackingLayout.mapController.centerOnLastPoint();
					break;
				}
				break;
			case 1:

                MapLayer ml=(MapLayer)trackingLayout.getMap(id);

			    // An active overlay map is switched off; any other map, including a base map
			    // already shown, is activated. The display configuration is then saved, and any
			    // failure is ignored.
			    if ((ml.overlay)&&(ml.isActive()))
				   ml.setActive(false);
				else
				   ml.activate(trackingLayout.mapController, false);
                try
                {
			     com.brilalix.mapbase.DisplayConfig.current.save(getActivity());	               
                }
                catch (Exception ex)
                {
                }
				break;
                


			// POS
			case 0:
			case 3:
				
				
				// These ids cover the marker menu items built above plus further commands, and
				// most of them act on the marker position.
				switch (id) // For POS marker context menu
				{
				case 101:
					
					com.brilalix.mapoverlay.PoiDialog.getInstance().show(getActivity(),getActivity(),trackingLayout.mapController.getMarkerPosition(),true);					
					break;

				case 23:
					DialogRequest.getInstance().mode=18;
					DialogRequest.getInstance().item=null;
					DialogRequest.getInstance().position=trackingLayout.mapController.getMarkerPosition();
					DialogRequest.getInstance().name="";
					DialogRequest.getInstance().active=true;
					TrackNameDialog.getInstance().show(getActivity());
					break;

				case 44:
					MapEngine.getInstance().poiType=3;
					MapEngine.getInstance().poiEditor.setPosition( trackingLayout.mapController.getMarkerPosition());
					com.brilalix.app.AppContext.editPoiMode=1; // editing POI
					startActivityForResult(new Intent(getActivity(),SelectPOI.class),11);

					break;
					

				case 13:
					  // send position
					  com.brilalix.mapbase.DialogRequest.getInstance().mode=2;
					  com.brilalix.mapbase.DialogRequest.getInstance().item=null;
					  com.brilalix.mapbase.DialogRequest.getInstance().position= trackingLayout.mapController.getMarkerPosition();
					  com.brilalix.mapbase.DialogRequest.getInstance().name="";
					  com.brilalix.mapbase.DialogRequest.getInstance().active=true;
					  com.brilalix.mapbase.SendPositionDialog.getInstance().show(getActivity());
					  
					break;

				case 41:
				case 4:
					// add location							

					 MapEngine.getInstance().poiType=2;
					 MapEngine.getInstance().poiEditor.setPosition( trackingLayout.mapController.getMarkerPosition());
					 com.brilalix.app.AppContext.editPoiMode=1; // editing POI
					 startActivityForResult(new Intent(getActivity(),SelectPOI.class),11);
					
					break;											

				case 5:

					// Navigating needs a visible marker; without one a hint toast is shown, and
					// the item still counts as handled.
					if (!trackingLayout.mapController.positionMarkerVisible) 
					{
						Toast.makeText(getActivity(), R.string.toast_addpoi, Toast.LENGTH_SHORT).show();
						return true;
					}
					
			    	com.brilalix.app.AppContext.navigation=true;
			    	
		    		// A fresh destination object is assigned before setDestination fills it, and
		    		// that object is then passed to Navigator.
		    		MapEngine.getInstance().destination = new GeoPoint();
			    	MapEngine.getInstance().setDestination( trackingLayout.mapController.getMarkerPosition());
			    	requestTopLayout();
			    	Navigator.navigateTo(MapEngine.getInstance().destination,false);
			    			    			    			    
					break;

				case 15:
					
				  getActivity().showDialog(64);

			      break;
				  
				case 14:

					// Flips the overlay setting and redraws the overlay to match.
					com.brilalix.app.AppContext.showOverlay^=true;
			    	trackingLayout.mapController.refreshOverlay();
					break;

				case 0:
					AppContext.setNavigation(!AppContext.navigation);
					requestTopLayout();
					break;

				case 1:
					if (GeoService.instance!=null)
					{
						MapEngine.getInstance().poiType=0;
						MapEngine.getInstance().poiEditor.setPosition( trackingLayout.mapController.getMarkerPosition());
						com.brilalix.mapoverlay.PoiFilter.reset();
						com.brilalix.mapoverlay.PoiFilter.category=AppContext.poiCategory;
						com.brilalix.app.AppContext.editPoiMode=1; // editing POI
						startActivityForResult(new Intent(getActivity(),SelectPOI.class),11);
					}
					else
						Toast.makeText(getActivity(), R.string.toast_addtrackpoi, Toast.LENGTH_SHORT).show();
					break;

				case 2:
					getActivity().showDialog(63);
					break;

				case 6:		
				
					// Saving the route as a track starts only when no track is active. The
					// selection and distance are reset before dialog 50 opens.
					if (com.brilalix.app.AppContext.tracker.activeTrack==null)
					{
						com.brilalix.app.AppContext.tracker.selection. index=-1;
						com.brilalix.app.AppContext.tracker.distance=0;
						MapEngine.getInstance().trackSaveMode=2;
						getActivity().showDialog(50);

					}

					break;

					
			    case 42:
					MapEngine.getInstance().linkToTrack = true;;
					MapEngine.getInstance().poiType=2;
					MapEngine.getInstance().poiEditor.setPosition( trackingLayout.mapController.getMarkerPosition());
					com.brilalix.app.AppContext.editPoiMode=1; // editing POI
					startActivityForResult(new Intent(getActivity(),SelectPOI.class),11);
					
			    	break;					
					
				case 3:
					DialogRequest.getInstance().mode=0;				
					

					DialogRequest.getInstance().item=null;	
					DialogRequest.getInstance().name="";					
					DialogRequest.getInstance().active=true;				
		  
					SendPositionDialog.getInstance().show(getActivity());
					
					break;					
					
				case 9:
					com.brilalix.app.AppContext.navigationDisplay^=true;
			      	listener.onNavigationChanged(com.brilalix.app.AppContext.navigationDisplay);
			      	requestTopLayout();
			      	break;
			      	
				case 7:
					// Playback runs off the UI thread. The file plays three times, polling every
					// 100 ms for the end of each run, and the player is released both on success
					// and on any exception.
					new Thread(
						new Runnable() 
						{
							public void run()
							{
								MediaPlayer mp=null;
								try
								{
							
								   mp=new MediaPlayer();
							       mp.setDataSource(com.brilalix.app.AppContext.dataPath+"Sound/Hut.wav");
							       mp.prepare();
							       for (int i=0;i<3;i++)
							       {
								     mp.start();								     							     
								     while (mp.isPlaying())
								     {
								    	 Thread.sleep(100);
								     }
							       }
							       mp.release();
							   
								} catch (Exception e) {
									if (mp!=null) mp.release();
									
								}
							}
						}).start();
					
					break;
					
				case 8:
					com.brilalix.app.AppContext.recording^=true;
					// The requested flag is set to the new recording state before toggleMapFlag
					// persists it and applies it to the tracker.
					com.brilalix.app.AppContext.recordingRequested=com.brilalix.app.AppContext.recording;
					toggleMapFlag();
					break;

				}
				break;
			}						
			return true;
		}
		else
			return false;
	}


	  private StringBuilder menuLabelBuilder=new StringBuilder();
	  
	  /**
	   * Stores the recording flag and starts or stops the tracker to match; when there is no
	   * tracker, only the preference is stored.
	   */
	  protected void toggleMapFlag()
	  {
			Preferences.store(getActivity(),AppContext.recording,Preferences.recordingKey);					
			if (AppContext.tracker!=null)
			{
			   if (AppContext.recording)
				  AppContext.tracker.start();
				else
				  AppContext.tracker.stop();
			}

	  }
	  
	  
	/**
	 * Asks the activity's top layout to lay out again after a navigation change. This needs the
	 * fragment to be attached and that layout to exist in the activity.
	 */
	protected void requestTopLayout()
	{
	  	RelativeLayout topLayout=(RelativeLayout)getActivity().findViewById(R.id.layout_top);
	  	topLayout.requestLayout();
	}


}
