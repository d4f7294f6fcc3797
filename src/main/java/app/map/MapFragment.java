/*
 * Keeps a map view's camera (centre, target, tracked position and scale) and moves it in response
 * to drags, zoom steps, GPS updates and map switches, then redraws the visible layers, overlays
 * and targets. Coordinates travel between fixed-point geo values and screen pixels by one of three
 * paths: the Google map projection when a Google base map is active, the active overlay's own
 * projection when it is usable at the current scale, or a Mercator-style world projection rebuilt
 * from the camera on each use. Most camera changes end in the same order: selectTarget looks for a
 * better-fitting map, updateViewBounds recomputes the visible geo rectangle, and refresh draws.
 * The navigation mode is mirrored into MapManager and runs 0 → 1 → 2 through toggleMode and back
 * to 0 through cycleNavMode or reset. Many Point and GeoPoint fields are scratch objects that
 * several methods overwrite.
 */
package app.map;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import app.alvezo.CoordHasher;
import app.alvezo.CoordinateParts;
import app.alvezo.GeoPoint;
import app.alvezo.GpsState;
import app.alvezo.SmsGateway;
import com.brilalix.divemateusb.R;
import com.brilalix.mapengine.AndroidTrackingView;
import com.brilalix.mapengine.TrackingViewLayout;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;

public class MapFragment extends AbstractMapView {

	/**
	 * Static, so every instance shares one flag, and each constructor clears it; while it is set,
	 * refresh draws only the base layers, and drawOverlays and drawTargets can return early.
	 */
	public static volatile boolean busy;

	/**
	 * Shared by all instances; the shifted effect starts its pattern one dash length later, so
	 * drawing a shape with both in turn, in two colours, gives alternating dashes.
	 */
	public static PathEffect dashEffect;
	public static PathEffect dashEffectShifted;

	/**
	 * Starts at 1 and each construction raises it.
	 */
	public static int instanceCount=1;
	/**
	 * Static, and the first onGpsUpdate of any instance clears it, so only that one call performs
	 * the initial zero move.
	 */
	public static boolean firstRun=true;

	/**
	 * Position last recentred by onGpsUpdate's pendingReturn path; refresh is skipped there while
	 * the position equals these values.
	 */
	public static int lastCenterX;
	public static int lastCenterY;

	public AndroidTrackingView trackingView2;
	public boolean paused;

	/**
	 * Cached Google map projection; projectToScreen replaces it on each call, while screenToGeo
	 * only fetches one when it is null.
	 */
	public Projection projection;

	/**
	 * Set through setLayout after construction; many methods dereference it without a check.
	 */
	public TrackingViewLayout layout;

	/**
	 * World size in pixels for the zoom level derived from cameraState.scale, set by
	 * updateViewport; the world-projection conversions scale pixel offsets by worldSize over
	 * cameraState.scale.
	 */
	public int worldSize;
	/**
	 * 0 for free movement, 1 and 2 for the GPS-driven modes; each setter also copies the value
	 * into MapManager.navMode.
	 */
	public int navMode;

	/**
	 * While true, setZoomFromIndex returns without changing anything.
	 */
	public boolean disabled = false;

	/**
	 * Set by activateMap when the map name starts with "GoogleMaps"; it sends every coordinate
	 * conversion through the Google map projection instead of the local ones.
	 */
	public boolean usesGoogleMaps = false;
	public boolean usesSatelliteLayer = false;

	/**
	 * Scale seen by the last updateViewBounds, so the scale bar is invalidated only when
	 * cameraState.scale has changed.
	 */
	public int cachedZoom=0;

	public boolean redrawRequested=false;

	public Point scratchPoint=new Point();

	/**
	 * Stroke widths of 2 and 3 times the dpi factor; the dash lengths of the shared effects are
	 * twice lineWidth.
	 */
	public float lineWidth;
	public float lineWidthThick;

	/**
	 * Last value given to setProgress; the posted UI task stores -1 after hiding the bar, and -1
	 * matches neither of its branches.
	 */
	public int progressValue;

	/**
	 * Copy of the region handed to refresh, grown by 2 px per side before drawing.
	 */
	public Rect dirtyRect;
	public Point circlePoint;
	public Paint circlePaint;

	/**
	 * Shared converter for the grid parts that getCenterPoint and setCenter write into GeoPoints.
	 */
	public CoordinateParts geoParts;

	/**
	 * Starts at -1, a value no mode uses, so the first setNavModeFull call always applies and sets
	 * the lock button icon.
	 */
	public int lastNavMode;

	public GeoPoint currentGeo;
	public GeoPoint tempGeo;
	/**
	 * Out-parameter of chooseTarget: its x can carry a scale to switch to, and the searches only
	 * write it when it comes in non-zero.
	 */
	public Point tapPoint;
	/**
	 * Screen position of cameraState.position, recomputed before each target choice.
	 */
	public Point touchPoint;
	/**
	 * Scratch corners shared by updateViewBounds, findTargetAt, moveBy and transformRect; each of
	 * them overwrites both, so no caller can keep their contents across those calls.
	 */
	public Point cornerTopLeft;
	public Point cornerBottomRight;
	public Point tmpPoint;
	public Point tmpScreen;
	public Point resultPoint;
	public Point projectedScratch;

	/**
	 * Start and end of the bearing line in drawRangeCircle, in the order x0, y0, x1, y1 that
	 * Canvas.drawLines reads.
	 */
	public float[] lineCoords;

	public MapManager mapManager;
	/**
	 * Map currently shown; when null the own-view conversions fall back to the world projection.
	 */
	public MeasureOverlay activeOverlay;

	/**
	 * Selectable scales; recordZoomValues adds steps around a map's zoom and recordZoomSteps
	 * removes the same steps.
	 */
	public ScaleList zoomTracker;
	/**
	 * Scale at the previous target search; findTargetAt compares it with the current scale to tell
	 * zooming in from zooming out.
	 */
	public int lastZoomValue;
	public boolean viewDirty;
	/**
	 * While set, refresh draws only the base layers.
	 */
	public volatile boolean loadingFlag;

	public Object lastHitObject;
	/**
	 * refresh draws only while this is true or lastHitObject is null; setFollowCenter and
	 * requestRedraw set it.
	 */
	public boolean followCenter;

	/**
	 * Visible area in geo units from updateViewBounds: left and top from the top-left screen
	 * corner, right and bottom from the bottom-right one.
	 */
	public Rect viewRect;
	public Rect lastRect;

	/**
	 * target is where the camera is heading, center what is drawn around, position the tracked
	 * location; most moves set all three to the same value.
	 */
	public CameraState cameraState;

	public Rect pendingRect;

	/**
	 * World projection; updateViewport rewrites its first control point and scale from the camera
	 * before each conversion.
	 */
	public OsmProjection geoProjection;

	/**
	 * Initial scale; setZoomFromIndex clears it to 0.
	 */
	public int defaultZoom;

	/**
	 * Lets onGpsUpdate recentre on the position when the active overlay fills its view;
	 * cycleNavMode and reset clear it.
	 */
	public boolean pendingReturn;

	/** Set while the location handle is dragged (DragHandle). */
	public boolean dragActive;
	/** Set while the map is dragged by touch (AndroidTrackingView). */
	public static boolean dragging;
	/** Set while a route is edited on the map; AndroidTrackingView.clearRoute ends it. */
	public boolean routeEditing;
	/** Whether the position marker is shown; saved as data_posmarker_vis. */
	public boolean posMarkerVisible=true;

	public ConnectivityManager connectivityManager;
	public NetworkInfo activeNetwork;

	/**
	 * Most camera changes set isDirty and isReady; refresh clears isDirty.
	 */
	public MapContext mapContext;

	public static final boolean isDebugBuild() {
		return false;
	}

	/**
	 * Builds the scratch objects and a camera at scale 25000, sets up the projections, and reads
	 * the connectivity service from AppSettings.mainActivity, which must therefore already be set.
	 */
	public MapFragment(Object context, MapManager mapManager) {
		super(context);
		float dpiFactor=app.dive.settings.AppSettings.dpiFactor;
		lineWidth=dpiFactor*2.0F;
		lineWidthThick=dpiFactor*3.0F;
		progressValue=0;
		dirtyRect=new Rect();

		circlePoint=new Point();
		circlePaint=new Paint();
		geoParts=new CoordinateParts();

		new Matrix();

		lastNavMode=-1;

		currentGeo=new GeoPoint();
		tempGeo=new GeoPoint();

		tapPoint=new Point();
		touchPoint=new Point();
		cornerTopLeft=new Point();
		cornerBottomRight=new Point();
		tmpPoint=new Point();
		tmpScreen=new Point();
		resultPoint=new Point();
		projectedScratch=new Point();

		lineCoords=new float[4];

		this.mapManager=mapManager;

		activeOverlay=null;

		zoomTracker=new ScaleList(1000,500000000);
		lastZoomValue=0;
		viewDirty=false;
		busy=false;
		loadingFlag=false;
		lastHitObject=null;
		followCenter=true;
		viewRect=new Rect();

		// right below left gives lastRect a width of -1, an empty rectangle.
		lastRect=new Rect();
		lastRect.left=0;
		lastRect.right=-1;

		cameraState=new CameraState();
		cameraState.positionX=0;
		cameraState.positionY=0;
		cameraState.scale=25000;
		cameraState.targetX=0;
		cameraState.targetY=0;
		cameraState.centerX=0;
		cameraState.centerY=0;

		pendingRect=new Rect();
		pendingRect.left=-1;

		geoProjection=new OsmProjection();
		// Two control points; updateViewport fills index 0 and reads no other.
		geoProjection.controlPoints.add(new DiveCoordinate());
		geoProjection.controlPoints.add(new DiveCoordinate());

		defaultZoom=25000;
		zoomTracker.select(defaultZoom);
		cameraState.scale=defaultZoom;

		updateViewBounds();

		pendingReturn=false;

		if(navMode==2)
		{
			GpsState.getInstance().lastFix.longitude=0;
			GpsState.getInstance().lastFix.latitude=0;
		}

		// Target, centre and position all start at the last fix, so the first frame is drawn
		// around it.
		int longitude=GpsState.getInstance().lastFix.longitude;
		cameraState.targetX=longitude;
		cameraState.centerX=longitude;
		cameraState.positionX=longitude;

		int latitude=GpsState.getInstance().lastFix.latitude;
		cameraState.targetY=latitude;
		cameraState.centerY=latitude;
		cameraState.positionY=latitude;

		lineWidth=app.dive.settings.AppSettings.dpiFactor*2.0F;
		// The null checks keep the dash lengths of the first instance; later instances reuse them
		// even if their dpi factor differs.
		if(dashEffect==null) dashEffect=new DashPathEffect(new float[]{lineWidth*2.0F,lineWidth*2.0F},0.0F);
		if(dashEffectShifted==null) dashEffectShifted=new DashPathEffect(new float[]{lineWidth*2.0F,lineWidth*2.0F},lineWidth*2.0F);

		connectivityManager=(ConnectivityManager)app.dive.settings.AppSettings.mainActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Read once here; nothing in this class reads the network state again.
		activeNetwork=connectivityManager.getActiveNetworkInfo();
		mapContext=new MapContext();

		instanceCount++;
	}

	public void setLayout(TrackingViewLayout layout2) {
		this.layout=layout2;
	}

	/**
	 * Draws base layers in passes so later ones paint over earlier ones: the frames of visible
	 * non-overlay layers of type 0 or 7 that measure above zero at the current scale (except the
	 * active map), then the active map when its isOverlay flag is clear, then the overlay layers
	 * of those types that measure above zero. The active map may also be drawn before the frames,
	 * when its MeasureOverlay isOverlay flag is set and its WatermarkLayer flag is clear.
	 */
	public final void drawLayers(Rect rect) {
		MapObject target=null;
		if(activeOverlay!=null)
		{
			if(activeOverlay.isOverlay)
			{
				if(!((WatermarkLayer)activeOverlay).isOverlay)
				{
					activeOverlay.draw(this,rect);
				}
			}
		}
		for(int i=0; i<mapManager.getVisibleMaps(0).size(); i++)
		{
			target=(MapObject)mapManager.getVisibleMaps(0).get(i);
			if(target.typeId==0||target.typeId==7)
			{
				WatermarkLayer layer=(WatermarkLayer)target;
				if(!layer.isOverlay)
				{
					if(target.measure(this,cameraState,cameraState.scale,navMode>0)>0.0)
					{
						if(target!=activeOverlay)
						{
							if(target.typeId==0||target.typeId==7)
							{
								layer.drawFrame(this);
							}
						}
					}
				}
			}
		}
		if(activeOverlay!=null)
		{
			if(!activeOverlay.isOverlay)
			{
				if(!((WatermarkLayer)activeOverlay).isOverlay)
				{
					activeOverlay.draw(this,rect);
				}
			}
		}
		for(int i=0; i<mapManager.getVisibleMaps(0).size(); i++)
		{
			target=(MapObject)mapManager.getVisibleMaps(0).get(i);
			if(target.typeId==0||target.typeId==7)
			{
				if(target.measure(this,cameraState,cameraState.scale,navMode>0)>0.0)
				{
					if(((WatermarkLayer)target).isOverlay)
					{
						target.draw(this,rect);
					}
				}
			}
		}
	}

	/**
	 * Draws the visible, in-view targets of type 2. When busy is set and the active map is usable
	 * at the current scale (a priority other than Integer.MIN_VALUE and a non-zero measure at its
	 * own zoom), nothing is drawn.
	 */
	public final void drawTargets(Rect rect) {
		MapObject target=null;
		if(busy)
		{
			if(activeOverlay!=null)
			{
				if(activeOverlay.priorityOf(this,cameraState.scale)!=Integer.MIN_VALUE)
				{
					if(activeOverlay.measure(this,cameraState,activeOverlay.getZoom(this),navMode>0)!=0.0)
					{
						return;
					}
				}
			}
		}
		for(int i=0; i<mapManager.getVisibleMaps(2).size(); i++)
		{
			target=(MapObject)mapManager.getVisibleMaps(2).get(i);
			if(target.visible&&target.isInView()&&target.typeId==2)
			{
				target.draw(this,rect);
			}
		}
	}

	public final void drawOverlays(Rect rect) {
		MapObject target=null;
		// Cleared before the busy guard, so on a skipped pass onDraw finds no placemarks to draw.
		PlacemarkStore.getInstance().clear();
		if(busy)
		{
			if(activeOverlay!=null)
			{
				if(activeOverlay.priorityOf(this,cameraState.scale)!=Integer.MIN_VALUE)
				{
					if(activeOverlay.measure(this,cameraState,activeOverlay.getZoom(this),navMode>0)!=0.0)
					{
						return;
					}
				}
			}
		}
		// Draws visible, in-view layers of type 1 or 7, under the same busy guard as drawTargets.
		for(int i=0; i<mapManager.getVisibleMaps(1).size(); i++)
		{
			target=(MapObject)mapManager.getVisibleMaps(1).get(i);
			if(target.visible)
			{
				if(target.isInView())
				{
					if(target.typeId==1||target.typeId==7)
					{
						target.draw(this,rect);
					}
				}
			}
		}
	}

	/**
	 * From mode 2 this drops straight to mode 0, moves the drawn centre onto the camera target and
	 * runs the usual target search, bounds update and redraw; modes 0 and 1 advance through
	 * toggleMode instead.
	 */
	public void cycleNavMode()
	{
		if(navMode==2)
		{
			pendingReturn=false;
			MapManager m=MapManager.getInstance();
			navMode=0;
			m.navMode=0;
			if(!pendingReturn)
			{
				setNavMode(0);
				cameraState.centerX=cameraState.targetX;
				cameraState.centerY=cameraState.targetY;
			}
			else
			{
				setNavModeFlagged(0,true);
			}
			selectTarget();
			updateViewBounds();
			refresh();
		}
		else
		{
			toggleMode();
		}
	}

	/**
	 * Projects the tracked position to the screen, asks chooseTarget for a better map there and
	 * switches to it when it is a different base map (type 0). setMap is called with redraw true,
	 * so activateMap keeps the scale; the scale left in tapPoint.x, if non-zero, is applied
	 * instead.
	 */
	public MapObject selectTarget() {
		currentGeo.longitude=cameraState.positionX;
		currentGeo.latitude=cameraState.positionY;
		toScreenPoint(currentGeo,touchPoint);
		MapObject o=chooseTarget(touchPoint, tapPoint);
		if(o!=null)
		{
			if(o!=activeOverlay)
			{
				if(o.typeId==0)
				{
					setMap(o,true);
					if(tapPoint.x!=0)
					{
						applyZoom(tapPoint.x);
					}
				}
			}
		}
		return(o);
	}

	public MeasureOverlay getTarget()
	{
		return(activeOverlay);
	}

	public final MeasureOverlay currentOverlay() {
		if(activeOverlay != null)
			return activeOverlay;
		return null;
	}

	/**
	 * Returns MapManager's shared mapStateA, so a caller's changes reach all its users; setCenter
	 * writes into it and setTapPosition replaces it.
	 */
	public final GeoPoint getCurrentPosition() {
		return(MapManager.getInstance().mapStateA);
	}

	/**
	 * The view centre as a new GeoPoint, with its UTM parts in heading/accuracy/sequence/status.
	 */
	public GeoPoint getCenterPoint() {
		GeoPoint center=new GeoPoint();
		center.longitude=cameraState.centerX;
		center.latitude=cameraState.centerY;
		geoParts.set(center.latitude,center.longitude);
		center.heading=geoParts.getEasting();
		center.accuracy=geoParts.getNorthing();
		center.sequence=(short)geoParts.getZone();
		center.status=(short)geoParts.getBand();
		return(center);
	}

	public boolean isActive() {
		return(navMode!=0);
	}

	/**
	 * Picks the dark image variant when the dark theme is on; with no lock button in the layout
	 * nothing changes.
	 */
	public void updateButtonBackground()
	{
		Context context = app.dive.settings.AppSettings.mainActivity;
		int[] imageResources = new int[] {
				R.drawable.divemate_myposition_button,
				R.drawable.divemate_myposition_button_dark
		};
		int imageIndex = 0;
		if(app.dive.settings.AppSettings.useDarkTheme)
		{
			imageIndex = 1;
		}
		else
		{
			imageIndex = 0;
		}

		if(layout.lockButton != null) layout.lockButton.setBackgroundDrawable(context.getResources().getDrawable(imageResources[imageIndex]));
	}

	/**
	 * Rebuilds the world projection around the view: control point 0 ties the screen centre to the
	 * camera centre, scaleSin and scaleCos carry the pixel size for the zoom level derived from
	 * cameraState.scale, and originY holds the Mercator y of the centre latitude. Each
	 * world-projection conversion calls it first, so camera changes take effect without a separate
	 * update.
	 */
	public final void updateViewport() {
		geoProjection.controlPoints.get(0).pixelX=width/2;
		geoProjection.controlPoints.get(0).pixelY=height/2;
		geoProjection.controlPoints.get(0).geoX=cameraState.centerX;
		geoProjection.controlPoints.get(0).geoY=cameraState.centerY;

		int z=OsmProjection.zoomForWorldSize(cameraState.scale);

		// Degrees per pixel for a world of (1<<z)*256 pixels, times metres per degree; at z = 0
		// this is 360/256 = 1.40625 degrees per pixel, and each further level halves it.
		geoProjection.scaleSin=360.0/(double)((1<<z)*256)*geoProjection.metersPerDegree;
		// OsmProjection takes metres per pixel across (scaleSin) and down (scaleCos); the negative
		// scaleCos makes y grow north, as for the overlays, and projectToScreenPoint turns it down.
		geoProjection.scaleCos=-geoProjection.scaleSin;

		// latitude in fixed point -> radians -> Mercator y
		geoProjection.originY = geoProjection.controlPoints.get(0).geoY;
		geoProjection.originY/=1.7453292519943295E06;
		geoProjection.originY = geoProjection.originY * Math.PI / 180.0;
		// ln(tan φ + sec φ): 0 at the equator, positive north of it and negative south of it.
		geoProjection.originY = (Math.log(Math.tan(geoProjection.originY) + 1.0/Math.cos(geoProjection.originY)));

		// Converting the zoom level back to a world size snaps worldSize to the level
		// zoomForWorldSize picks, rather than using cameraState.scale directly.
		worldSize=OsmProjection.worldSizeForZoom(OsmProjection.zoomForWorldSize(cameraState.scale));
	}

	/**
	 * Leaves the GPS modes, recentres on the point the geo service's recorder pops into
	 * currentGeo, then runs the target search, bounds update and redraw.
	 */
	public void reset()
	{
		pendingReturn = false;
		MapManager m=MapManager.getInstance();
		navMode=0;
		m.navMode=0;
		app.dive.settings.AppSettings.geoService.recorder.pop(currentGeo);
		if(currentGeo!=null)
		{
			cameraState.centerX=cameraState.targetX=currentGeo.longitude;
			cameraState.centerY=cameraState.targetY=currentGeo.latitude;
		}
		setNavMode(navMode);
		selectTarget();
		updateViewBounds();
		refresh();
	}

	/**
	 * Advances mode 0 to 1 only when GpsState holds a non-zero position, showing a no-GPS toast
	 * otherwise, and mode 1 to 2; mode 2 is left unchanged here. Entering mode 1 also switches
	 * MapManager's follow mode on when it was 0. In any GPS mode the pending position send is
	 * cancelled, the camera jumps to the GPS position, and the Google camera follows when that map
	 * view exists.
	 */
	public void toggleMode() {
		if(navMode==0)
		{
			if(GpsState.getInstance().longitude==0&&GpsState.getInstance().latitude==0)
			{
				Toast.makeText(app.dive.settings.AppSettings.mainActivity, R.string.toast_infonogps, Toast.LENGTH_SHORT).show();
			}
			else
			{
				MapManager m = MapManager.getInstance();
				navMode = 1;
				m.navMode = 1;
				if (MapManager.getInstance().followMode == 0) {
					MapManager.getInstance().followMode = 1;
				}
			}
		}
		else if(navMode==1)
		{
			MapManager m=MapManager.getInstance();
			navMode=2;
			m.navMode=2;
		}

		setNavMode(navMode);

		if(navMode!=0)
		{
			layout.trackingView.cancelSendPosition();
			cameraState.targetX=cameraState.centerX=GpsState.getInstance().longitude;

			cameraState.targetY=cameraState.centerY=GpsState.getInstance().latitude;

			selectTarget();
			updateViewBounds();
			refresh();

			TrackingViewLayout trackingViewLayout=layout;

			if(trackingViewLayout.mapView!=null)
			{
				// Fixed-point values are divided by this same constant throughout the class to
				// give the degrees LatLng expects.
				double lat=(double)cameraState.centerY/1.7453292519943295E06;
				double lng=(double)cameraState.centerX/1.7453292519943295E06;
				if(usesGoogleMaps) trackingViewLayout.googleMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(lat,lng)));
			}
		}
	}

	/**
	 * Derives the value the scale bar shows for one screen centimetre: w is pixels per centimetre
	 * (320 dpi gives 320/2.54 ≈ 126), multiplied by pixelScaleAt at the view centre and by
	 * cameraState.scale, then divided by the active map's zoom, or by worldSize when no map is
	 * active.
	 */
	public void updateScaleBar()
	{
		int level=OsmProjection.zoomForWorldSize(cameraState.scale);
		float w=app.dive.settings.AppSettings.densityDpi / 2.54F;
		// scale here is the field, because the local of the same name is declared two lines below;
		// on the own view w is divided by it.
		if(!usesGoogleMaps)w /= scale;
		float drawScale;
		int scale;
		if(getTarget()!=null)
		{
			GeoReferencer referencer=getTarget().getProjection(this);
			drawScale=w*(float)referencer.pixelScaleAt(cameraState.centerX,cameraState.centerY)*cameraState.scale;
			scale=getTarget().getZoom(this);
		}
		else
		{
			drawScale=w*(float)geoProjection.pixelScaleAt(cameraState.centerX, cameraState.centerY)*cameraState.scale;
			scale=worldSize;
		}
		float pixelScale=drawScale/scale;

		if(layout!=null)
		{
			if(layout.scaleBar!=null)
			{
				layout.scaleBar.setScale(pixelScale,level);
			}
		}
	}

	/**
	 * Switches to mapObject: sets the Google and satellite flags from substrings of its name,
	 * shows the matching view and Google map type, moves the Google camera to the current centre,
	 * detaches the previous base map, attaches the new one, stores its name in the default
	 * preferences and adds its zoom steps. When b is false the scale jumps to the map's own zoom.
	 * A null map only updates the map count.
	 */
	public void activateMap(MapObject mapObject, boolean b, boolean b3) {
		if (mapObject != null) {
			Toast.makeText(app.dive.settings.AppSettings.mainActivity, mapObject.name + app.dive.settings.AppSettings.mainActivity.getString(R.string.toast_mapactivated), Toast.LENGTH_SHORT).show();
			usesGoogleMaps = false;
			if(mapObject.name.startsWith("GoogleMaps")) usesGoogleMaps = true;
			usesSatelliteLayer = false;
			if (mapObject.name.contains("Satellite") ||
					mapObject.name.contains("Aerial") ||
					mapObject.name.contains("Marking")) usesSatelliteLayer = true;
			if (layout != null) {
				TrackingViewLayout trackingViewLayout = layout;
				trackingViewLayout.trackingView.setVisibility(usesGoogleMaps ? View.GONE : View.VISIBLE);
				if (trackingViewLayout.mapView != null) {
					trackingViewLayout.mapView.setVisibility(usesGoogleMaps ? View.VISIBLE : View.GONE);
				}
				if (usesGoogleMaps && trackingViewLayout.googleMap != null) {
					if (mapObject.name.contains("Road")) {
						trackingViewLayout.googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
					}
					else if (mapObject.name.contains("Terrain")) {
						trackingViewLayout.googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
					}
					else
						trackingViewLayout.googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
				}

				double lat = (double) cameraState.centerY / 1.7453292519943295E06;
				double lng = (double) cameraState.centerX / 1.7453292519943295E06;
				float zoom = OsmProjection.zoomForScale(cameraState.scale);
				Log.i("MapFr", String.format("zoom=%f", zoom));
				if (usesGoogleMaps) {
					if (trackingViewLayout.googleMap != null) {
						trackingViewLayout.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), zoom));
					}
				}
			}
			if(activeOverlay!=null)
			{
				if(!((MeasureOverlay)mapObject).isOverlay) // Do not deactivate overlay if selecting a base map
				{
					if(activeOverlay.isAttachedTo(this))
					{
						// The old map's steps leave the tracker here, before recordZoomValues
						// below adds those of the new map.
						recordZoomSteps(activeOverlay);
						activeOverlay.detach(this);
					}
				}
			}
			mapObject.setVisible(true);
			mapContext.isDirty=true;
			mapContext.isReady=true;
			MeasureOverlay m=(MeasureOverlay)mapObject;
			// Overlay maps are not attached, and an overlay selection skips the detach above, so
			// the base map underneath stays attached.
			if(!m.isOverlay) mapObject.attach(this);
			mapContext.isEnabled=true;
			setOverlay(m,b3);
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app.dive.settings.AppSettings.mainActivity).edit();
			if(layout!=null&&layout.mapState!=null)
			{
				// The key includes the layout's tag, so each map view keeps its own last map.
				editor.putString("pref_map"+layout.mapState.tag,mapObject.name);
				editor.commit();
			}

			recordZoomValues(m);

			if(!b)
			{
				applyZoom(mapObject.getZoom(this));
			}
			updateScaleBar();
			mapManager.updateVisibility(this,mapObject);
			setFollowCenter(false,true);
		}
		if(layout!=null) layout.updateMapCount();
	}

	/**
	 * Stores a geo position in MapManager.mapStateA with the same grid parts getCenterPoint
	 * derives, after asking the layout to recenter; the camera is not moved here.
	 */
	public void setCenter(int geoX, int geoY) {
		redrawRequested=true;
		layout.recenter();
		MapManager.getInstance().mapStateA.longitude=geoX;
		MapManager.getInstance().mapStateA.latitude=geoY;
		geoParts.set(MapManager.getInstance().mapStateA.latitude,MapManager.getInstance().mapStateA.longitude);
		MapManager.getInstance().mapStateA.heading=geoParts.getEasting();
		MapManager.getInstance().mapStateA.accuracy=geoParts.getNorthing();
		MapManager.getInstance().mapStateA.sequence=(short)geoParts.getZone();
		MapManager.getInstance().mapStateA.status=(short)geoParts.getBand();
		pendingRect.left=0;
	}

	/**
	 * Removes the eight scales recordZoomValues adds around a map's zoom, then prunes the tracker
	 * around it. For a zoom of 1000 these are 1500, 2000, 4000, 8000, 750, 500, 250 and 1000;
	 * adding 1 before the divisions rounds odd zooms up, so 1003 gives a half of 502 rather than
	 * 501.
	 */
	public void recordZoomSteps(MeasureOverlay m) {
		zoomTracker.remove((m.getZoom(this)*3)/2);
		zoomTracker.remove(m.getZoom(this)*2);
		zoomTracker.remove(m.getZoom(this)*4);
		zoomTracker.remove(m.getZoom(this)*8);
		zoomTracker.remove(((m.getZoom(this)+1)*3)/4);
		zoomTracker.remove((m.getZoom(this)+1)/2);
		zoomTracker.remove((m.getZoom(this)+1)/4);
		zoomTracker.remove(m.getZoom(this));

		zoomTracker.pruneAround(m.getZoom(this));
	}

	public void zoomTo(int newZoom) {
		setZoom(newZoom,true);
	}

	/**
	 * Sets the scale with no target search or redraw; callers follow with updateViewBounds and
	 * refresh when they need them.
	 */
	public void applyZoom(int newZoom) {
		zoomTracker.select(newZoom);
		cameraState.scale=newZoom;
	}

	/**
	 * On the own view the screen point is divided by the inherited scale factor before conversion;
	 * mapStateA is replaced by toGeo's result, which keeps an unscaled copy of the screen point.
	 */
	public void setTapPosition(Point screenPoint, boolean b) {
		redrawRequested=true;
		scratchPoint.set(screenPoint.x, screenPoint.y);
		if (!usesGoogleMaps) {
			scratchPoint.x/=scale;
			scratchPoint.y/=scale;
		}
		MapManager.getInstance().mapStateA=toGeo(scratchPoint);// Convert crosshairs screen position to map position
		MapManager.getInstance().mapStateA.screenPoint=new Point(screenPoint);
	}

	/**
	 * Counterpart of recordZoomSteps: fills the tracker around the map's zoom and adds its
	 * quarter, half, three-quarter, 1.5×, 2×, 4× and 8× steps.
	 */
	public void recordZoomValues(MeasureOverlay m) {
		zoomTracker.fillAround(m.getZoom(this));
		zoomTracker.add((m.getZoom(this)*3)/2);
		zoomTracker.add(m.getZoom(this)*2);
		zoomTracker.add(m.getZoom(this)*4);
		zoomTracker.add(m.getZoom(this)*8);
		zoomTracker.add(((m.getZoom(this)+1)*3)/4);
		zoomTracker.add((m.getZoom(this)+1)/2);
		zoomTracker.add((m.getZoom(this)+1)/4);
		zoomTracker.add(m.getZoom(this));
	}

	/**
	 * With fitCircle the area is the square around the circle through the view corners plus a 10
	 * px margin: for 800×600 the half extents are 400 and 300, the radius is 500, and the corners
	 * are (-110, -210) and (910, 810). Otherwise it is the view itself. Both corners go through
	 * screenToGeoPoint, which uses the world projection even while an overlay or Google map is
	 * shown.
	 */
	public void updateViewBounds()
	{
		if(app.dive.settings.AppSettings.fitCircle)
		{
			int xExt=width>>1;
			int yExt=height>>1;

			int circleRadius=(int)Math.sqrt(xExt*xExt+yExt*yExt);

			cornerTopLeft.x=(width>>1)-circleRadius-10;
			cornerTopLeft.y=(height>>1)-circleRadius-10;
			cornerBottomRight.x=(width>>1)+circleRadius+10;
			cornerBottomRight.y=(height>>1)+circleRadius+10;
		}
		else
		{
			int widthExt=0;
			int heightExt=0;

			cornerTopLeft.x=widthExt;
			cornerTopLeft.y=heightExt;
			cornerBottomRight.x=width+widthExt;
			cornerBottomRight.y=height+heightExt;
		}
		GeoPoint centerGeo=screenToGeoPoint(cornerTopLeft);
		viewRect.left=centerGeo.longitude;
		viewRect.top=centerGeo.latitude;

		GeoPoint geo=screenToGeoPoint(cornerBottomRight);
		viewRect.right=geo.longitude;
		viewRect.bottom=geo.latitude;

		if(layout!=null)
		{
			if(cachedZoom!=cameraState.scale)
			{
				cachedZoom=cameraState.scale;
				layout.scaleBar.invalidate();
			}
		}
	}

	public void setNavMode(int navMode) {
		setNavModeFull(navMode, false, false);
	}

	/**
	 * null stands for the active map.
	 */
	public final MeasureOverlay resolveOverlay(MeasureOverlay overlay)
	{
		if(overlay==null)
		{
			return(activeOverlay);
		}
		else
		{
			return(overlay);
		}
	}

	/**
	 * Pans in free mode (it sets mode 0 first). Steps of at most 2 in each direction are page
	 * steps: width/dx and height/dy are integer divisions, so dx = 1 moves by the whole width and
	 * dx = 2 by half of it, times the scale, with the x step divided by GeoReferencer.scaledCosine
	 * of the target latitude. Larger values count as pixel drags, tripled and passed to moveBy.
	 */
	public void panBy(int dx, int dy) {
		mapContext.isDirty = true;
		mapContext.isReady = true;
		setNavMode(0);
		if(Math.abs(dx)<=2&&Math.abs(dy)<=2)
		{
			int scale=cameraState.scale;
			// From scale 1000000 up, the scale is divided before it is multiplied, which keeps the
			// int products smaller; below that, multiplying first keeps more precision.
			if(scale>=1000000)
			{
				if(dx!=0) cameraState.targetX+=scale/GeoReferencer.scaledCosine(cameraState.targetY)*(width/dx);
				if(dy!=0) cameraState.targetY+=cameraState.scale/279*(height/dy);
			}
			else
			{
				if(dx!=0) cameraState.targetX+=width/dx*scale/GeoReferencer.scaledCosine(cameraState.targetY);
				if(dy!=0) cameraState.targetY+=height/dy*cameraState.scale/279;
			}
			// Past ±180 longitude or ±90 latitude, as CoordHasher.combine encodes them, the target
			// snaps back to ±170 or ±80, not to the limit itself.
			if(cameraState.targetX>CoordHasher.combine(180,0,0))
			{
				cameraState.targetX=CoordHasher.combine(170,0,0);
			}
			if(cameraState.targetX<CoordHasher.combine(-180,0,0))
			{
				cameraState.targetX=CoordHasher.combine(-170,0,0);
			}
			if(cameraState.targetY>CoordHasher.combine(90,0,0))
			{
				cameraState.targetY=CoordHasher.combine(80,0,0);
			}
			if(cameraState.targetY<CoordHasher.combine(-90,0,0))
			{
				cameraState.targetY=CoordHasher.combine(-80,0,0);
			}
			cameraState.centerX=cameraState.targetX;
			cameraState.centerY=cameraState.targetY;

			cameraState.positionX=cameraState.centerX;
			cameraState.positionY=cameraState.centerY;

			lastZoomValue=cameraState.scale;
			selectTarget();
			updateViewBounds();
			refresh();

			viewDirty=true;
		}
		else
		{
			moveBy(dx*3,dy*3,0,0);
		}

		onViewMoved();
		pendingRect.left=0;
	}

	public void centerOn(GeoPoint geo) {
		moveTo(geo,true);
	}

	public void centerOn(int longitude, int latitude) {
		GeoPoint geo=new GeoPoint();
		geo.longitude=longitude;
		geo.latitude=latitude;
		moveTo(geo,true);
	}

	/**
	 * Scales below 250 or above 500000000 are ignored. The tracker is asked for the entry nearest
	 * the request, but cameraState.scale keeps the exact requested value. With updateSeekBar set,
	 * layout.mapState must exist, because it is told the new scale.
	 */
	public void setZoom(int newZoomValue, boolean updateSeekBar)
	{
		if(newZoomValue<250||newZoomValue>500000000) return;
		mapContext.isDirty=true;
		mapContext.isReady=true;
		cameraState.scale=newZoomValue;
		zoomTracker.selectNearest(newZoomValue,false);
		selectTarget();
		updateViewBounds();
		refresh();
		viewDirty=true;
		updateScaleBar();
		if(updateSeekBar)
		{
			MapFragment2 appState=layout.mapState;
			appState.setZoom(cameraState.scale);
		}
	}

	public void setZoomLevel(int zoomValue) {
		setZoomFromIndex(zoomValue,false);
	}

	/**
	 * Only re-enables drawing in refresh; it draws nothing itself.
	 */
	public void requestRedraw() {
		followCenter=true;
	}

	public GeoPoint toGeo(Point screenPoint)
	{
		return(screenToGeo(screenPoint,false));
	}

	/**
	 * Looks for a better base map (type 0) at a probe point: the view centre, or screenPoint in
	 * the GPS modes. When the active map is usable at the current scale and contains the probe,
	 * and the scale is not the minimum of 250, no search runs and null is returned. Otherwise the
	 * visible, in-view base map with the zoom closest to the current scale wins, and maps
	 * containing the probe beat maps that are only in range. lastZoomValue is updated on each call
	 * for the next direction check.
	 */
	public final MapObject findTargetAt(Point screenPoint, Point result)
	{
		cornerTopLeft.set(width >> 1, height >> 1);
		if(navMode>0&&screenPoint!=null)
		{
			cornerTopLeft.set(screenPoint.x,screenPoint.y);
		}

		int zoom=0;
		if(activeOverlay!=null) zoom=activeOverlay.getZoom(this);

		MapObject newTarget=null;
		if(activeOverlay==null||activeOverlay.priorityOf(this,cameraState.scale)==Integer.MIN_VALUE||!activeOverlay.containsPoint(this,cornerTopLeft)||cameraState.scale==250)
		{
			// Equal scales count as neither zooming in nor zooming out.
			boolean zoomingIn=cameraState.scale<lastZoomValue;
			boolean zoomingOut=cameraState.scale>lastZoomValue;

			int distance=Integer.MAX_VALUE;
			boolean newTargetContains=false;

			for(int i=0;i<mapManager.getVisibleMaps(0).size();i++)
			{
				MapObject target=(MapObject)mapManager.getVisibleMaps(0).get(i);
				MeasureOverlay overlay=(MeasureOverlay)target;
				if(target.typeId==0&&target.visible&&target.isInView())
				{
					boolean inRange=overlay.isHitAt(this,overlay.getZoom(this));
					boolean contains=overlay.containsPoint(this,cornerTopLeft);
					if(inRange||contains)
					{
						// Among candidates that fit the zoom direction (a smaller zoom than the
						// active map's when zooming out, a larger one when zooming in), overlay
						// layers are skipped, and other maps are skipped while the active map
						// contains the probe and is still hit at the current scale.
						if(activeOverlay!=null&&(!zoomingOut||target.getZoom(this)<zoom)&&(!zoomingIn||target.getZoom(this)>zoom)
								&&(overlay.isOverlay||activeOverlay==null||activeOverlay.containsPoint(this,cornerTopLeft)))
						{
							if(overlay.isOverlay)
							{
								continue;
							}
							if(activeOverlay==null||activeOverlay.isHitAt(this,cameraState.scale))
							{
								continue;
							}
						}
						// A candidate replaces the best so far when its zoom is closer to the
						// current scale or it is the first to contain the probe; it must contain
						// the probe unless no containing map has been found yet.
						if(target!=activeOverlay&&(Math.abs(target.getZoom(this)-cameraState.scale)<distance||contains&&!newTargetContains)&&(contains||inRange&&!newTargetContains))
						{
							distance=Math.abs(target.getZoom(this)-cameraState.scale);
							newTargetContains=contains;
							newTarget=target;
						}
					}
				}
			}
			// A winner with no priority at this scale (Integer.MIN_VALUE) is checked against the
			// nearer of its min and max positions, with the gap taken as a percentage of the
			// scale. At scale 10000 a minimum of 12000 gives 20 % and stays; 13000 gives 30 %, and
			// in free mode the map is dropped unless bit 0 of its subtype is set. A kept map
			// writes that bound into result.x when x came in non-zero.
			if(newTarget!=null&&newTarget!=activeOverlay&&newTarget.priorityOf(this,cameraState.scale)==Integer.MIN_VALUE)
			{
				MeasureOverlay overlay=(MeasureOverlay)newTarget;
				if(Math.abs(overlay.getMinPosition(this)-cameraState.scale)<Math.abs(overlay.getMaxPosition(this)-cameraState.scale))
				{
					double deviation=Math.abs((double)overlay.getMinPosition(this)-(double)cameraState.scale)*100.0;
					if(navMode<=0&&!(deviation/(double)cameraState.scale<=25.0))// Don't allow target if too far away/off scale
					{
						if((newTarget.subtype&1)==0) newTarget=null;
					}
					else if(result!=null&&result.x!=0)
					{
						result.x=overlay.getMinPosition(this);
					}
				}
				else
				{
					double deviation=Math.abs((double)overlay.getMaxPosition(this)-(double)cameraState.scale)*100.0;
					if(navMode<=0&&!(deviation/(double)cameraState.scale<=25.0))// Don't allow target if too far away/off scale
					{
						if((newTarget.subtype&1)==0) newTarget=null;
					}
					else if(result!=null&&result.x!=0)
					{
						result.x=overlay.getMaxPosition(this);
					}
				}
			}
		}
		else
		{
			newTarget=null;
		}
		lastZoomValue=cameraState.scale;
		return(newTarget);
	}

	/**
	 * redraw becomes activateMap's b, so true keeps the current scale.
	 */
	public void setMap(MapObject mapObject, boolean redraw) {
		activateMap(mapObject, redraw, false);
	}

	/** Shows the next (dir 1) or previous (dir -1) map of the quick-select list (AndroidTrackingView swipe). */
	public void flip(int dir) {
		int n=layout.getNumMaps();
		if(n==0) return;
		int i=layout.mapList.indexOf(getTarget());
		// Adding n before the modulo keeps the index non-negative: with 5 maps, i = 0 and dir = -1
		// give (0-1+5)%5 = 4, the last map, and a target missing from the list (i = -1) with dir =
		// 1 gives map 0.
		setMap(layout.getMapAt((i+dir+n)%n),true);
	}

	/**
	 * Stores the value and posts a task to the progress bar: a positive value shows the bar at
	 * that value, 0 hides it and stores -1, and -1 changes nothing.
	 */
	public void setProgress(int p) {
		progressValue=p;
		if(layout!=null)
		{
			final TrackingViewLayout trackingViewLayout = layout;
			if (trackingViewLayout.progressBar != null) trackingViewLayout.progressBar.post(new Runnable() {

				@Override
				public void run() {
					if(progressValue>0)
					{
						if(layout!=null)
						{
							TrackingViewLayout trackingViewLayout2=layout;
							if(trackingViewLayout2.progressBar!=null)
							{
								trackingViewLayout2.progressBar.setVisibility(View.VISIBLE);
								trackingViewLayout2.progressBar.setProgress(progressValue);
							}
						}
					}
					else if(progressValue==0)
					{
						if(layout!=null)
						{
							TrackingViewLayout trackingViewLayout2=layout;
							if(trackingViewLayout2.progressBar!=null)
							{
								trackingViewLayout2.progressBar.setVisibility(View.INVISIBLE);
							}
						}
						progressValue=-1;
					}

				}
			});
		}
		// The posted task reads progressValue when it runs, not when it was posted, so this reset
		// of 100 and above to 0 can make it hide the bar instead of showing it full.
		if(progressValue>=100) progressValue=0;
	}

	/**
	 * Moves only the Google camera, to point at the zoom matching cameraState.scale; without both
	 * the map view and the Google map it does nothing, and cameraState stays as it is.
	 */
	public void centerCamera(GeoPoint point) {
		TrackingViewLayout trackingViewLayout=layout;

		if(trackingViewLayout.mapView != null && trackingViewLayout.googleMap!=null)
		{
			double lat = (double)point.latitude/1.7453292519943295E06;
			double lng = (double)point.longitude/1.7453292519943295E06;
			float zoom=OsmProjection.zoomForScale(cameraState.scale);
			trackingViewLayout.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat,lng),zoom));
		}
	}

	public void refresh(Rect r) {
		refresh(r, null);
	}

	/**
	 * Draws the region when followCenter is set or lastHitObject is null: base layers first, then,
	 * unless busy or loadingFlag is set, overlays, targets and a grey ring for each point taken
	 * from the geo service's recorder.
	 */
	public void refresh(Rect rect,Object o) {
		dirtyRect.set(rect);
		mapContext.isDirty=false;
		if(dirtyRect.left==0&&dirtyRect.top==0&&dirtyRect.right==width&&dirtyRect.bottom==height)
		{
		}
		if(followCenter||lastHitObject==null)
		{
			dirtyRect.left-=2;dirtyRect.top-=2;
			dirtyRect.right+=2;dirtyRect.bottom+=2;
			drawLayers(dirtyRect);
			if (!busy) {
				if (loadingFlag == false) {
					drawOverlays(dirtyRect);
					drawTargets(dirtyRect);
					if(app.dive.settings.AppSettings.geoService!=null)
					{
						if (!app.dive.settings.AppSettings.geoService.recorder.isEmpty())
						{
							GeoPoint geoPoint = null;
							// The loop ends at the first null from takeLast; on the own view each
							// point is multiplied by the inherited scale factor before it is drawn
							// on the view canvas.
							while ((geoPoint = app.dive.settings.AppSettings.geoService.recorder.takeLast()) != null) {
								circlePoint = toScreenPoint(geoPoint, circlePoint);
								if (!usesGoogleMaps) {
									circlePoint.x *= scale;
									circlePoint.y *= scale;
								}

								circlePaint.setStyle(Paint.Style.STROKE);
								circlePaint.setStrokeWidth(app.dive.settings.AppSettings.dpiFactor * 3.0F);
								circlePaint.setARGB(64, 192, 192, 192);
								canvas.drawCircle(circlePoint.x, circlePoint.y, app.dive.settings.AppSettings.dpiFactor * 5.0F, circlePaint);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Jumps to a tracker entry by index. It does nothing while disabled, turns mode 2 into mode 1
	 * and clears defaultZoom. With updateSeekBar false the camera scale takes the tracker's new
	 * current value; with true the entry is selected but cameraState.scale is left as it was.
	 * layout.mapState must exist, because it is told the resulting scale.
	 */
	public void setZoomFromIndex(int zoomValue,boolean updateSeekBar)
	{
		if(disabled) return;
		if(navMode==2)
		{
			MapManager m=MapManager.getInstance();
			navMode=1;
			m.navMode=1;
		}
		mapContext.isDirty=true;
		mapContext.isReady=true;
		defaultZoom=0;
		if(updateSeekBar)
		{
			zoomTracker.selectIndex(zoomValue);
		}
		else
		{
			zoomTracker.selectIndex(zoomValue);
			cameraState.scale=zoomTracker.current;
		}
		selectTarget();
		updateViewBounds();
		refresh();
		viewDirty=true;

		updateScaleBar();
		MapFragment2 appState=layout.mapState;
		appState.setZoom(cameraState.scale);
	}

	public Point toScreenPoint(GeoPoint point, Point screenPoint) {
		return(projectToScreen(point,false,false,screenPoint));
	}

	/**
	 * GPS-mode search for a base map. In mode 1 it defers to findTarget at the screen point.
	 * Otherwise each visible, in-view, non-overlay base map that is hit at its max position is
	 * tested, starting from the active map's zoom (or the camera scale when no map is active), and
	 * the one with the smallest zoom wins, with maps containing the screen point preferred.
	 */
	public final MapObject findNearestTarget(Point screenPoint, Point result) {
		int zoom=cameraState.scale;
		if(navMode==1)
		{
			return(findTarget(screenPoint));
		}
		if(activeOverlay!=null) zoom=activeOverlay.getZoom(this);

		MapObject newTarget=null;
		boolean newTargetContains=false;
		for(int i=0;i<mapManager.getVisibleMaps(0).size();i++)
		{
			MapObject target=(MapObject)mapManager.getVisibleMaps(0).get(i);
			MeasureOverlay overlay=(MeasureOverlay)target;
			if(target.typeId==0&&!overlay.isOverlay&&overlay.isHitAt(this,overlay.getMaxPosition(this))&&target.visible&&target.isInView())
			{
				int index=0;
				int detectionRange=0;
				boolean inRange;
				// widen the scale step by step while the overlay stays in range
				do
				{
					// Each MeasureOverlay.ZOOM_STEPS entry is tried in order while the map stays
					// hit; the loop ends after the first miss or after the entry 1, so
					// detectionRange holds the product for the last hit. The table must reach an
					// entry of 1 before its end, or a map hit at every step would read past it.
					inRange=overlay.isHitAt(this,overlay.getZoom(this)*MeasureOverlay.ZOOM_STEPS[index]);
					if(inRange)
					{
						detectionRange=overlay.getZoom(this)*MeasureOverlay.ZOOM_STEPS[index];
					}
					index++;
				}
				while(inRange&&MeasureOverlay.ZOOM_STEPS[index-1]!=1);

				// A hit at any step counts as in range, even when the last test missed.
				if(detectionRange!=0)
				{
					inRange=true;
				}

				boolean contains;
				if(screenPoint!=null)
				{
					contains=overlay.containsPoint(this,screenPoint);
				}
				else
				{
					contains=false;
				}

				if(inRange||contains)
				{
					// Both flag bits 0x11 set: the zoom becomes the mean of the scales of the
					// layer's first zoom range (min and max level). With no active overlay
					// the point counts as not contained by it.
					if((target.subtype&0x11)==17&&screenPoint!=null&&(activeOverlay==null||!activeOverlay.containsPoint(this,screenPoint))&&target!=activeOverlay)
					{
						if(inRange)
						{
							TileMapLayer layer=(TileMapLayer)target;
							zoom=(OsmProjection.worldSizeForZoom(layer.regions.get(0).zoomFrom)+OsmProjection.worldSizeForZoom(layer.regions.get(0).zoomTo))/2;
							newTarget=target;
							newTargetContains=contains;
						}
					}
					else if((target.getZoom(this)<zoom||contains&&!newTargetContains)&&(contains||inRange&&!newTargetContains))
					{
						zoom=target.getZoom(this);
						newTarget=target;
						newTargetContains=contains;
					}
				}
				// For the active map the detection range is reported through result.x, but only
				// when the caller passed a non-zero x.
				if(target==activeOverlay&&result.x!=0)
				{
					result.x=detectionRange;
				}
			}
		}
		return(newTarget);
	}

	/**
	 * Draws the placemarks collected in PlacemarkStore, which drawOverlays clears at the start of
	 * each pass.
	 */
	public void onDraw(Canvas canvas, AndroidTrackingView view) {
		PlacemarkStore.getInstance().drawPlacemarks(canvas, this);
	}

	/**
	 * followCenter ends up true only when updatePlacemarksLayer is set and the tracking view is
	 * not in its geo-debug display; then the base class invalidation runs with geoDebug.
	 */
	public void setFollowCenter(boolean geoDebug, boolean updatePlacemarksLayer) {
		boolean b;
		if(updatePlacemarksLayer)
		{
			if(layout!=null)
			{
				AndroidTrackingView trackingView1=layout.trackingView;
				if(trackingView1!=null&&trackingView1.geoDebugView)
				{
					b=false;
				}
				else
				{
					b=true;
				}
			}
			else
			{
				b=true;
			}
		}
		else
		{
			b=false;
		}
		followCenter=b;
		// super is required: the override below calls this method, so calling invalidateView here
		// would recurse.
		super.invalidateView(geoDebug);
	}

	@Override
	public void invalidateView(boolean geoDebug)
	{
		setFollowCenter(geoDebug,true);
	}

	/**
	 * Applies a mode only when it differs from lastNavMode or b forces it, mirrors it into
	 * MapManager and sets the lock button icon: the location icon for mode 0, the link icon
	 * otherwise. layout must be set.
	 */
	public void setNavModeFull(int nv_track, boolean b, boolean b2) {
		if(lastNavMode!=nv_track||b)
		{
			lastNavMode=nv_track;
			MapManager m=MapManager.getInstance();
			navMode=nv_track;
			m.navMode=nv_track;

			Activity context = app.dive.settings.AppSettings.mainActivity;
			if(layout.lockButton!=null)
			{
				layout.lockButton.setImageResource(
					nv_track==0?R.drawable.ic_my_location_white_24dp:
					R.drawable.ic_link_white_24dp);
			}
		}
	}

	public void setNavModeFlagged(int nv_track, boolean b)
	{
		setNavModeFull(nv_track,b,false);
	}

	/**
	 * activeOverlay is set before anything else; exceptions from the title and SmsGateway calls
	 * are swallowed, so the map stays active even when the layout or its map state is missing.
	 */
	public void setOverlay(MeasureOverlay overlay,boolean flag)
	{
		activeOverlay=overlay;

		try {
			if(overlay!=null)
			{
				layout.mapState.getActivity().setTitle("DiveMate - "+overlay.name);
			}
			else
			{
				layout.mapState.getActivity().setTitle("DiveMate");
			}
			SmsGateway.instance.startPicker(app.dive.settings.AppSettings.mainActivity);
		} catch (Exception e) {

		}
	}

	/**
	 * Reacts to each GPS update. The first update of any instance applies a zero move in free
	 * mode, and a camera target of 0,0 is taken from the last fix. In modes 1 and 2 the tracked
	 * position is projected to the screen: inside the central half the view can switch map or zoom
	 * and otherwise stays put; elsewhere on screen the centre moves toward the position, and off
	 * screen or with touch locked it jumps onto it.
	 */
	public void onGpsUpdate(GpsState state)  {

		if(firstRun)
		{
			if(navMode==0)
			{
				moveBy(0,0,0,0);
			}
			firstRun=false;
		}

		if(cameraState.targetX==0&&cameraState.targetY==0)
		{
			cameraState.targetX=state.lastFix.longitude;
			cameraState.targetY=state.lastFix.latitude;
		}

		if(viewDirty)
		{
			viewDirty=false;
		}

		currentGeo.longitude=cameraState.positionX;
		currentGeo.latitude=cameraState.positionY;
		toScreenPoint(currentGeo,touchPoint);

		tapPoint.x=0;

		MapObject result=chooseTarget(touchPoint, tapPoint);
		if(navMode>0)
		{
			// position inside the central half of the view
			if(touchPoint.x>=width*1/4&&touchPoint.x<width*3/4&&touchPoint.y>=height*1/4&&touchPoint.y<height*3/4&&!app.dive.settings.AppSettings.touchLocked)
			{
				if(result!=null&&result!=activeOverlay)
				{
					setMap(result,true);
					if(tapPoint.x!=0)
					{
						applyZoom(tapPoint.x);
					}
					cameraState.targetX=cameraState.centerX=cameraState.positionX;
					cameraState.targetY=cameraState.centerY=cameraState.positionY;
					updateViewBounds();

					currentGeo.longitude=cameraState.positionX;
					currentGeo.latitude=cameraState.positionY;
					toScreenPoint(currentGeo,touchPoint);
					refresh();
					return;
				}
				if(tapPoint.x!=cameraState.scale&&tapPoint.x!=0)
				{
					applyZoom(tapPoint.x);
					updateViewBounds();
					refresh();
					return;
				}
				// The recentring happens only when the active map's bounds2 spans exactly its view
				// size with left and bottom at 0, and refresh is skipped when the position equals
				// the one stored in lastCenterX and lastCenterY.
				if(pendingReturn)
				{
					if(activeOverlay != null)
					{
						Rect bounds=activeOverlay.bounds2;
						if(bounds.left==0&&bounds.bottom==0&&bounds.right==activeOverlay.viewWidth&&bounds.top==activeOverlay.viewHeight)
						{
							cameraState.targetX=cameraState.centerX=cameraState.positionX;
							cameraState.targetY=cameraState.centerY=cameraState.positionY;
							updateViewBounds();
							if(lastCenterX!=cameraState.positionX||lastCenterY!=cameraState.positionY)
							{
								refresh();
							}
							lastCenterX=cameraState.positionX;
							lastCenterY=cameraState.positionY;
						}
					}
				}
				return;
			}
			if(!app.dive.settings.AppSettings.touchLocked&&(touchPoint.x>=0&&touchPoint.x<width&&touchPoint.y>=0&&touchPoint.y<height))
			{
				// In int arithmetic the gap is multiplied by 3, then 2, then divided by 4: a gap
				// of 100 becomes 300, 600 and then 150, so the centre passes the position by 50
				// and the position ends up on the other side of the view centre.
				cameraState.targetX=cameraState.centerX=cameraState.centerX+(cameraState.positionX-cameraState.centerX)*3*2/4;
				cameraState.targetY=cameraState.centerY=cameraState.centerY+(cameraState.positionY-cameraState.centerY)*3*2/4;
			}
			else
			{
				cameraState.targetX=cameraState.centerX=cameraState.positionX;
				cameraState.targetY=cameraState.centerY=cameraState.positionY;
			}
			updateViewBounds();
			currentGeo.longitude=cameraState.positionX;
			currentGeo.latitude=cameraState.positionY;
			toScreenPoint(currentGeo,touchPoint);
			refresh();
		}
	}

	public final MapObject findTarget(Point screenPoint) {
		return(findTargetAt(screenPoint,null));
	}

	/**
	 * Pans by a screen offset: the geo difference between the view centre and the centre shifted
	 * by (dx, -dy) is added to the target, so a positive dy moves the centre toward what was above
	 * it on screen. Each call leaves the GPS modes, since mode 0 is set first. The target is
	 * clamped as in panBy and copied into centre and position; with updateSeekBar true every
	 * branch below ends in refresh, and with false nothing is redrawn here.
	 */
	public void moveBy(int dx, int dy, int offsetX, int offsetY, boolean updateSeekBar) {
		setNavMode(0);
		mapContext.isDirty=true;
		mapContext.isReady=true;

		cornerTopLeft.set(width>>1,height>>1);
		cornerBottomRight.set(cornerTopLeft.x+dx,cornerTopLeft.y-dy);

		GeoPoint startGeo=screenToGeo(cornerTopLeft,false);
		GeoPoint endGeo=screenToGeo(cornerBottomRight,false);

		cameraState.targetX+=endGeo.longitude-startGeo.longitude;
		cameraState.targetY+=endGeo.latitude-startGeo.latitude;

		if(cameraState.targetX>CoordHasher.combine(180,0,0))
		{
			cameraState.targetX=CoordHasher.combine(170,0,0);
		}
		if(cameraState.targetX<CoordHasher.combine(-180,0,0))
		{
			cameraState.targetX=CoordHasher.combine(-170,0,0);
		}
		if(cameraState.targetY>CoordHasher.combine(90,0,0))
		{
			cameraState.targetY=CoordHasher.combine(80,0,0);
		}
		if(cameraState.targetY<CoordHasher.combine(-90,0,0))
		{
			cameraState.targetY=CoordHasher.combine(-80,0,0);
		}
		cameraState.centerX=cameraState.targetX;
		cameraState.centerY=cameraState.targetY;

		cameraState.positionX=cameraState.centerX;
		cameraState.positionY=cameraState.centerY;
		lastZoomValue=cameraState.scale;

		selectTarget();
		updateViewBounds();
		onViewMoved();

		if(updateSeekBar)
		{
			if(activeOverlay!=null)
			{
				if(!activeOverlay.isCalibrated()||activeOverlay.priorityOf(this,cameraState.scale)==Integer.MIN_VALUE)
				{
					refresh();
				}
				else
				{
					if(activeOverlay.measure(this,cameraState,activeOverlay.getZoom(this)/2,navMode>0)==0.0||!activeOverlay.isInView()||!activeOverlay.visible)
					{
						refresh();
					}
					else
					{
						refresh();
					}
				}
			}
			else
			{
				refresh();
			}
		}
		viewDirty=true;
	}

	public void moveBy(int dx, int dy, int offsetX, int offsetY) {
		moveBy(dx,dy,offsetX,offsetY,true);
	}

	/**
	 * Sets target and centre directly, then a zero move clamps them, copies them into position and
	 * runs the target search; like moveBy it leaves the GPS modes. A null point does nothing.
	 */
	public void moveTo(GeoPoint geoPoint, boolean updateSeekBar) {
		if(geoPoint!=null)
		{
			cameraState.targetX=geoPoint.longitude;
			cameraState.targetY=geoPoint.latitude;
			cameraState.centerX=cameraState.targetX;
			cameraState.centerY=cameraState.targetY;
			moveBy(0,0,0,0,updateSeekBar);
		}
	}

	/**
	 * Centres between the two points and scales so their span fits: the axis is chosen by
	 * comparing the span's aspect ratio with the view's, the factor is the span over the current
	 * geo extent of that axis times 1.25, and the tracker picks the resulting scale. With one
	 * point it only centres, and with none it does nothing.
	 */
	public void fitBounds(GeoPoint expandFrom, GeoPoint expandTo) {
		if(expandFrom!=null&&expandTo!=null)
		{
			// >>1 halves with rounding toward negative infinity, so a sum of -3 gives -2.
			cameraState.centerX=cameraState.targetX=(expandTo.longitude+expandFrom.longitude)>>1;
			cameraState.centerY=cameraState.targetY=(expandTo.latitude+expandFrom.latitude)>>1;

			float zoomAdj;

			float xS=Math.abs(expandTo.longitude-expandFrom.longitude);
			float yS=Math.abs(expandTo.latitude-expandFrom.latitude);

			float scale=1.25F;
			// When both points coincide, both spans are 0; 0/0 is NaN, the comparison is false,
			// and the x branch gives a factor of 0.
			if(yS/xS>(float)height/width)
			{
				zoomAdj=yS/(viewRect.top-viewRect.bottom);
			}
			else
			{
				zoomAdj=xS/(viewRect.right-viewRect.left);
			}

			zoomAdj*=scale;// slight zoom-out
			zoomTracker.select((int)(zoomAdj*cameraState.scale));
			cameraState.scale=zoomTracker.current;
			moveBy(0,0,0,0);
		}
		else if(expandFrom!=null)
		{
			centerOn(expandFrom);
		}
		else if(expandTo!=null)
		{
			centerOn(expandTo);
		}
	}

	/**
	 * Overlay pixel of the view centre, written into the shared tmpPoint; callers must read it
	 * before the next call.
	 */
	public Point xgetOverlayReference(MeasureOverlay overlay) {
		tempGeo.longitude=cameraState.centerX;
		tempGeo.latitude=cameraState.centerY;
		return(overlay.getProjection(this).geoToScreen(tempGeo,tmpPoint));
	}

	/**
	 * Converts geo to screen by one of three paths. With a Google map it uses the live map
	 * projection, replacing the cached projection and storing the LatLng and screen point on
	 * geoPoint itself; if the map is not ready, outPoint comes back untouched. Otherwise it uses
	 * the active map's projection when that map is usable at the current scale or forceEstimate is
	 * set, and the world projection in the remaining cases.
	 */
	public Point projectToScreen(GeoPoint geoPoint, boolean forceEstimate, boolean precise, Point outPoint)
	{
		if(usesGoogleMaps)
		{
			GoogleMap map=layout.googleMap;
			if(map!=null)
			{
				projection=map.getProjection();
				double lat = (double)geoPoint.latitude/1.7453292519943295E06;
				double lng = (double)geoPoint.longitude/1.7453292519943295E06;
				geoPoint.latLng=new LatLng(lat,lng);
				Point screen=projection.toScreenLocation(geoPoint.latLng);
				geoPoint.screenPoint=screen;
				outPoint.x=screen.x;
				outPoint.y=screen.y;
			}
		}
		else
		{
			MeasureOverlay overlay=currentOverlay();
			if(overlay!=null&&(overlay.priorityOf(this,cameraState.scale)!=Integer.MIN_VALUE&&overlay.measure(this,cameraState,overlay.getZoom(this),navMode>0)!=0.0||forceEstimate))
			{
				// The overlay projection gives overlay pixels, which computeScreenPoint scales
				// into view pixels around the view centre.
				outPoint=computeScreenPoint((tmpScreen = overlay.getProjection(this).geoToScreen(geoPoint,precise,tmpScreen)),overlay,precise,outPoint);
			}
			else
			{
				outPoint=projectToScreenPoint(geoPoint, outPoint);
			}
		}
		return(outPoint);
	}

	public Point projectToScreen(GeoPoint g,boolean p, Point p2) {
		return(projectToScreen(g,p,false,p2));
	}

	public Point projectToScreen(GeoPoint g) {
		return(projectToScreen(g,false,false,null));
	}

	/**
	 * Inverse of projectToScreen. The Google path fetches a projection only when none is cached,
	 * so it reuses whatever projectToScreen stored last. On the own view the result's heading and
	 * accuracy are cleared; the overlay path first maps the point into overlay pixels, while the
	 * world path returns screenToGeoPoint's GeoPoint, so a result passed in gets no latitude or
	 * longitude there.
	 */
	public GeoPoint screenToGeo(Point screenPoint, boolean forceEstimate, GeoPoint result)
	{
		if(result==null) result=new GeoPoint();
		if(usesGoogleMaps)
		{
			GoogleMap map=layout.googleMap;
			if(map!=null)
			{
				if(projection==null)
				{
					projection=map.getProjection();
				}
				LatLng latLon = projection.fromScreenLocation(screenPoint);
				result.latitude=(int)(latLon.latitude*1.7453292519943295E06);
				result.longitude=(int)(latLon.longitude*1.7453292519943295E06);
			}
		}
		else
		{
			MeasureOverlay overlay=currentOverlay();
			result.heading=0;
			result.accuracy=0;
			if(overlay!=null&&overlay.priorityOf(this,cameraState.scale)!=Integer.MIN_VALUE&&overlay.measure(this,cameraState,overlay.getZoom(this),navMode>0)!=0.0)
			{
				Point p4=overlayPointFor(screenPoint,overlay,forceEstimate);
				result=overlay.getProjection(this).screenToGeo(p4,forceEstimate,result);
			}
			else
			{
				result=screenToGeoPoint(screenPoint);
			}
		}
		return(result);
	}

	public GeoPoint screenToGeo(Point screenPoint,boolean forceEstimate)	{
		return(screenToGeo(screenPoint,forceEstimate,null));
	}

	public GeoPoint screenToGeo(Point screenPoint, GeoPoint result) {
		return(screenToGeo(screenPoint,false,result));
	}

	/**
	 * Converts overlay pixels to view pixels: the offset from the overlay pixel of the view centre
	 * is multiplied by the overlay's zoom over the camera scale (or rangeOverride when non-zero,
	 * and 100 times that with b), y is flipped, and the inherited offsetX and offsetY are added.
	 * An offset of 50 px at overlay zoom 20000 and scale 10000 lands 100 px right of the centre.
	 */
	public Point computeScreenPoint(Point screenPoint, MeasureOverlay overlay, boolean b, int rangeOverride,Point reference,Point p4)
	{
		if(p4==null) p4=new Point();
		if(reference==null&&overlay!=null) reference=xgetOverlayReference(overlay);

		int camScale=(cameraState.scale);
		if(rangeOverride!=0) camScale=rangeOverride;

		double dx=1;
		if(b) dx=100;
		double divisor=dx*camScale;
		p4.x=(int)Math.floor(width/2.0+((double)(screenPoint.x-reference.x)*(double)overlay.getZoom(this))/divisor+0.5);
		p4.y=(int)Math.floor(height/2.0-((double)(screenPoint.y-reference.y)*(double)overlay.getZoom(this))/divisor+0.5);
		p4.x+=offsetX;p4.y+=offsetY;
		return(p4);
	}

	public Point computeScreenPoint(Point a, MeasureOverlay overlay, boolean b,Point p2) {
		return(computeScreenPoint(a, overlay, b, 0,null,p2));
	}

	public Point overlayPointFor(Point a, MeasureOverlay overlay) {
		return(overlayPointFor(a,overlay,false));
	}

	/**
	 * Inverse of computeScreenPoint: removes the view offset, scales the distance from the view
	 * centre by the camera scale over the overlay zoom (times 100 with b) and adds the overlay
	 * pixel of the view centre. It returns the shared resultPoint, which each call overwrites.
	 */
	public Point overlayPointFor(Point a, MeasureOverlay overlay, boolean b) {
		double dx=1;
		if(b) dx=100;
		resultPoint.x=a.x-offsetX;
		resultPoint.y=a.y-offsetY;
		resultPoint.x=xgetOverlayReference(overlay).x+(int)Math.floor(((double)resultPoint.x-(double)width/2.0)*((double)cameraState.scale*dx)/((double)overlay.getZoom(this))+0.5);
		resultPoint.y=xgetOverlayReference(overlay).y+(int)Math.floor(((double)height/2.0-(double)resultPoint.y)*(dx*(double)cameraState.scale)/((double)overlay.getZoom(this))+0.5);
		return(resultPoint);
	}

	/**
	 * Maps a screen rectangle into overlay pixels corner by corner; each corner is copied out at
	 * once because overlayPointFor returns the same shared point. It also overwrites cornerTopLeft
	 * and cornerBottomRight.
	 */
	public Rect transformRect(Rect in, MeasureOverlay overlay) {
		Rect result=new Rect();
		cornerTopLeft.x=in.left;
		cornerTopLeft.y=in.top;
		Point p=overlayPointFor(cornerTopLeft,overlay);
		cornerTopLeft.set(p.x,p.y);
		cornerBottomRight.x=in.right;
		cornerBottomRight.y=in.bottom;
		p=overlayPointFor(cornerBottomRight,overlay);
		cornerBottomRight.set(p.x,p.y);
		result.left=cornerTopLeft.x;
		result.top=cornerTopLeft.y;
		result.right=cornerBottomRight.x;
		result.bottom=cornerBottomRight.y;
		return(result);
	}

	/**
	 * World projection: geoProjection gives pixels at worldSize resolution, which are scaled about
	 * the view centre by worldSize over cameraState.scale, with y flipped. For a view 800 wide,
	 * worldSize 50000 and scale 25000, a projected x of 450 becomes 400 + 50×2 = 500.
	 */
	public Point projectToScreenPoint(GeoPoint g, Point p2)
	{
		updateViewport();
		Point point=null;
		point = geoProjection.geoToScreen(g,p2);
		double d1=width/2.0;
		double p= point.x;

		point.x=(int)(Math.floor((d1+((p-d1)*worldSize)/cameraState.scale)+0.5));
		d1=height/2.0;
		p=point.y;
		point.y=(int)(Math.floor((d1-((p-d1)*worldSize)/cameraState.scale)+0.5));

		return(point);
	}

	/**
	 * Inverse of projectToScreenPoint: in that same view, screen x 500 gives 400 + 25000×100/50000
	 * = 450 before geoProjection turns it into a geo point.
	 */
	public GeoPoint screenToGeoPoint(Point screenPoint)
	{
		updateViewport();
		double d1=worldSize;

		double ds=width/2.0;
		double pi=screenPoint.x;

		projectedScratch.x=(int)(ds+Math.floor((cameraState.scale*(pi-ds))/d1+0.5));

		ds=height/2.0;
		pi=screenPoint.y;
		projectedScratch.y=(int)(ds+Math.floor((cameraState.scale*(ds-pi))/d1+0.5));
		GeoPoint geo=geoProjection.screenToGeo(projectedScratch);
		return(geo);
	}

	/**
	 * No search runs while the active map is in view and its subtype has bit 0x10 set with bit
	 * 0x01 clear, or both bits set outside mode 2. Otherwise the GPS modes use findNearestTarget
	 * and free mode uses findTargetAt.
	 */
	public final MapObject chooseTarget(Point screenPoint, Point result) {
		if(activeOverlay!=null&&activeOverlay.isInView()&&(activeOverlay.subtype&0x11)==16)
		{
			return(null);
		}
		if(activeOverlay!=null&&activeOverlay.isInView()&&(activeOverlay.subtype&0x11)==17&&navMode!=2)
		{
			return(null);
		}
		return(navMode>0?findNearestTarget(screenPoint,result):findTargetAt(screenPoint,result));
	}

	/**
	 * Draws a ring of distanceNm nautical miles around center and a bearing line across the view,
	 * each twice, with the plain and the shifted dash effect in two colours so the dashes
	 * alternate. The path effect is set back to null at the end, since paint belongs to the
	 * caller.
	 */
	public void drawRangeCircle(float distanceNm, Canvas canvas, Paint paint, Point center, int bearing) {
		float unitsPerPixel;
		int scale;
		// The radius is 1852 × distance over unitsPerPixel/scale: when that quotient is 10, a 1 nm
		// ring has a radius of 185 px.
		if(activeOverlay!=null)
		{
			GeoReferencer referencer=activeOverlay.getProjection(this);
			unitsPerPixel=(float)referencer.pixelScaleAt(cameraState.centerX,cameraState.centerY)*cameraState.scale;
			scale=activeOverlay.getZoom(this);
		}
		else
		{
			unitsPerPixel=(float)geoProjection.pixelScaleAt(cameraState.centerX,cameraState.centerY)*cameraState.scale;
			scale=worldSize;
		}
		// 1852 m per nautical mile
		int radius=(int)(1852.0F*distanceNm/(unitsPerPixel/scale));
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(lineWidth);
		paint.setPathEffect(dashEffect);
		paint.setColor(-16777216);
		canvas.drawCircle(center.x,center.y,radius,paint);
		paint.setPathEffect(dashEffectShifted);
		paint.setColor(-65536);
		canvas.drawCircle(center.x,center.y,radius,paint);

		lineCoords[0]=center.x;
		lineCoords[1]=center.y;
		int diagonal=(int)Math.sqrt(width*width+height*height);
		// The angle runs counter-clockwise from the positive x axis, because sin is subtracted
		// from y: 0 points right and 90 straight up. The line is as long as the view diagonal, so
		// from any centre inside the view it reaches the edge.
		double angle=(double)(float)bearing*Math.PI/180.0;
		lineCoords[2]=lineCoords[0]+(float)(diagonal*Math.cos(angle));
		lineCoords[3]=lineCoords[1]-(float)(diagonal*Math.sin(angle));
		paint.setStrokeWidth(lineWidthThick);
		paint.setPathEffect(dashEffect);
		paint.setColor(-16777216);
		canvas.drawLines(lineCoords,0,4,paint);
		paint.setPathEffect(dashEffectShifted);
		paint.setColor(-65536);
		canvas.drawLines(lineCoords,0,4,paint);
		paint.setPathEffect(null);
	}

	public void onOverlayTapped(MeasureOverlay overlay, Point point) {
	}

	public final void onViewMoved() {
	}
}
