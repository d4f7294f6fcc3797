/*
 * Hosts a map view and keeps its camera, navigation mode and selected map in shared preferences
 * under keys suffixed with the fragment's tag: onPause writes them and restoreMapState reads them
 * back. Requests to show a point, move to a point or apply a layer are carried out at once while
 * the fragment is visible, and otherwise are stored in the pending fields until flushPending runs.
 * onActivityCreated wires the layout, registers it with MapManager, restores state and forwards
 * the Google MapView lifecycle. CameraListener turns Google camera changes into the model's scale
 * and center, and onCreateContextMenu builds one of three menus chosen by the layout's
 * contextMode.
 */
package app.map;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;
import android.view.ContextMenu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import androidx.fragment.app.Fragment;

import app.dive.settings.AppSettings;
import app.alvezo.CoordHasher;
import app.alvezo.GeoPoint;
import app.alvezo.SmsGateway;

import com.brilalix.divemateusb.DiveCommonActivity;
import com.brilalix.divemateusb.R;
import com.brilalix.divemateusb.view.MyTypefaceSpan;
import com.brilalix.mapengine.AndroidTrackingView;
import com.brilalix.mapengine.TrackingViewLayout;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;

import java.util.Vector;

/**
 * Map fragment that defers point, move and layer requests while hidden and keeps camera and map
 * choice in shared preferences, with keys suffixed by tag.
 */
public class MapFragment2 extends SelectionFragment {
    /**
     * Set to true by CameraListener after each Google camera change, alongside an invalidate of
     * the layout.
     */
    public boolean needsRedraw = true;
    /**
     * A single instance reused by CameraListener: each camera change overwrites its latitude and
     * longitude instead of creating a new point.
     */
    public GeoPoint cameraCenter = new GeoPoint();
    public CameraListener cameraListener = new CameraListener();
    public TrackingViewLayout trackingView;

    /**
     * Scratch buffer for context-menu item labels, cleared with setLength(0) before each item is
     * built.
     */
    public StringBuilder menuText = new StringBuilder();

    /**
     * Depends only on the pending layer, so it returns false whenever no layer is waiting,
     * whatever map is on screen.
     */
    public boolean isGoogleMaps() {
        return pendingLayer != null && pendingLayer.name.startsWith("GoogleMaps");
    }

    public void syncAppSettings() {
        throw null;
    }
    public void setMapName(String name) {
        throw null;
    }
    public int    getMapMode() {
        throw null;
    }
    public void hideOverlays() {
        throw null;
    }
    public void onMapReady() {
    }
    public void onMapUpdate() {
    }

    public boolean canSendPosition() { return true; }

    public void setLayers(Vector<MapObject> layers) {
        throw null;
    }

    // pending state
    public boolean      hasPendingPoint;
    /**
     * May be null on purpose: applyPoint treats null as "recenter on the current camera", which is
     * why hasPendingPoint is kept as a separate flag.
     */
    public GeoPoint     pendingPoint;
    /**
     * Each new hidden-state request overwrites the previous one, so only the latest move, point
     * and layer survive until the flush.
     */
    public GeoPoint     pendingMove;
    public boolean      pendingAnimate;
    public MeasureOverlay    pendingLayer;

    @Override
    public void setEnabled2(boolean enabled) {
    }

    /**
     * The visible argument is not consulted; flushing happens only when a pending layer exists and
     * its name does not start with "GoogleMaps", and in that case the pending move and point are
     * flushed with it.
     */
    public void onVisibleChanged(boolean visible) {
        if (pendingLayer != null && !pendingLayer.name.startsWith("GoogleMaps")) {
            flushPending();
        }
    }

    public void layoutButtons() {
        boolean landscape = AppSettings.screenWidth > AppSettings.screenHeight;

        // The same LayoutParams objects are handed to the buttons before their side rules are
        // added below; the later rules still take effect because requestLayout runs after them.
        LayoutParams layPlus = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        LayoutParams layMinus = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        LayoutParams layLock = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        LayoutParams layContext = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // -1 is RelativeLayout.TRUE, the value that turns on a parent-alignment rule.
        layPlus.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
        // The zoom-out button is stacked above the imgbutlock view and the lock button above the
        // imgbutzi view, forming a column that grows upward from the bottom-aligned zoom-in
        // button.
        layLock.addRule(RelativeLayout.ABOVE, R.id.imgbutlock);
        layMinus.addRule(RelativeLayout.ABOVE, R.id.imgbutzi);
        layContext.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
        // Converts 15 dp to pixels, e.g. at 320 dpi it gives 320 * 15 / 160 = 30 px.
        layContext.bottomMargin = (int) (AppSettings.densityDpi * 15 / 160.0F);
        SmsGateway.instance.isAvailable();
        trackingView.zoomInButton.setLayoutParams(layPlus);
        trackingView.zoomOutButton.setLayoutParams(layLock);
        trackingView.lockButton.setLayoutParams(layMinus);
        trackingView.scaleBar.setLayoutParams(layContext);
        // Only a fragment with a nonzero mode in landscape moves the column to the left edge and
        // the scale bar to the right; every other case uses a right-hand column with a centered
        // scale bar.
        if (mode > 0 && landscape) {
            layPlus.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
            layLock.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
            layMinus.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
            layContext.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
            layPlus.bottomMargin = 0;
            layContext.rightMargin = (int) (AppSettings.densityDpi * 6 / 160.0F);
            layContext.leftMargin = 0;
            trackingView.requestLayout();
        } else {
            layPlus.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
            layLock.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
            layMinus.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
            layContext.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
            trackingView.requestLayout();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        DiveCommonActivity activity = (DiveCommonActivity)getActivity();
        trackingView = (TrackingViewLayout) getView().findViewById(R.id.layout_tv);
        trackingView.gestureHandler.listener = this;
        trackingView.mapState = this;

        // For a nonzero mode the fragment-control and context buttons are hidden and their
        // references nulled, so the button arrays built next hold null in those slots.
        if (mode != 0) {
            View view = getView().findViewById(R.id.butfragctrl);
            if (view != null)
                view.setVisibility(View.GONE);
            trackingView.fragmentButton = null;
            view = getView().findViewById(R.id.imgbutcontext);
            if (view != null)
                view.setVisibility(View.INVISIBLE);
            trackingView.contextButton = null;
        }

        Button[] buttons = new Button[2];
        buttons[0] = trackingView.quickSelectButton;
        buttons[1] = trackingView.contextButton;

        ImageButton[] imageButtons = new ImageButton[]{
                  trackingView.zoomInButton
                , trackingView.zoomOutButton
                , trackingView.lockButton
                , trackingView.forwardButton
                , trackingView.fragmentButton
                };
        View[] otherViews = new View[]{trackingView.northArrow};
        trackingView.buttonAnimator = new ButtonAnimator(AppSettings.mainActivity, buttons, imageButtons, otherViews, trackingView.trackingView);

        // Mode 0 registers this layout as the left one and any other mode as the right one, while
        // layoutCenter is always overwritten with the latest layout.
        if (mode == 0)
            MapManager.getInstance().layoutLeft = trackingView;
        else
            MapManager.getInstance().layoutRight = trackingView;

        MapManager.getInstance().layoutCenter = trackingView;
        AndroidTrackingView androidTrackingView = trackingView.trackingView;

        AndroidTrackingView.sharedTouchCounter = getMapMode();
        layoutButtons();
        registerForContextMenu(trackingView);
        // -1 makes restoreMapState take the scale from preferences rather than from the argument.
        restoreMapState(-1);

        // Flushes deferred requests now that the view exists; the pending move may already be
        // cleared by this when moveTo is called next.
        onVisibleChanged(true);

        trackingView.trackingModel.moveTo(pendingMove, true);
        // getMapAsync delivers the GoogleMap later through the layout, so on a first start
        // googleMap can still be null below and the UI settings and camera listener are skipped.
        if (trackingView.mapView == null) {
            trackingView.mapView = (MapView) getView().findViewById(R.id.googlemaps);
            trackingView.mapView.getMapAsync(trackingView);
        }
        if (trackingView.mapView != null) {
            trackingView.mapView.onCreate(savedInstanceState);
            if (trackingView.googleMap != null) {
                UiSettings settings = trackingView.googleMap.getUiSettings();
                settings.setZoomControlsEnabled(false);
                settings.setRotateGesturesEnabled(false);
            }
            // Any exception from MapsInitializer or listener registration is swallowed so that map
            // setup cannot stop the fragment from starting.
            try {
                if (trackingView.googleMap != null) {
                    MapsInitializer.initialize(getActivity());
                    trackingView.googleMap.setOnCameraChangeListener(cameraListener);
                }
            } catch (Exception e) {
            }
        }
    }

    public void drawOverlay(Canvas canvas, TrackingViewLayout trackingViewLayout) {
        throw null;
    }

    public final class CameraListener implements GoogleMap.OnCameraChangeListener {
        @Override
        public void onCameraChange(CameraPosition cameraPosition) {
            // Ignored unless the model is currently driven by Google Maps, so camera events never
            // move a model that draws its own tiles.
            if(trackingView != null && trackingView.trackingModel.usesGoogleMaps) {
                CameraState cs = trackingView.trackingModel.cameraState;
                cs.scale = OsmProjection.scaleForZoom(cameraPosition.zoom);
                // degrees to radians, scaled by 1e8
                getCameraCenter(MapFragment2.this).latitude  = (int)(cameraPosition.target.latitude * 1.7453292519943295E06);
                getCameraCenter(MapFragment2.this).longitude = (int)(cameraPosition.target.longitude * 1.7453292519943295E06);
                trackingView.trackingModel.centerOn(getCameraCenter(MapFragment2.this));
                trackingView.trackingModel.updateScaleBar();
                trackingView.scaleBar.invalidate();
                needsRedraw = true;
                trackingView.invalidate();
            }
        }
    }

    /**
     * Returns the fragment's shared instance, not a copy, so callers see and change the same point
     * CameraListener writes into.
     */
    public static GeoPoint getCameraCenter(MapFragment2 frag) {
        return frag.cameraCenter;
    }

    public void restoreMapState(int scale) {
        // Returns early when detached, since preferences need the activity as context.
        if (getActivity() == null) {
            return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        CameraState cs = trackingView.trackingModel.cameraState;
        // Center and target are both set to the stored position, so the camera starts still; when
        // no value is stored the default comes from CoordHasher.combine.
        cs.centerX = cs.targetX = prefs.getInt("pref_lon"+tag, CoordHasher.combine(11.0F, 32.0F, 46.0F));
        cs.centerY = cs.targetY = prefs.getInt("pref_lat"+tag, CoordHasher.combine(48.0F, 8.0F, 6.0F));
        // A scale of -1 means "use the stored scale", falling back to 20000; any other value
        // replaces it.
        if(scale == -1) {
            cs.scale = prefs.getInt("pref_scale"+tag, 20000);
        } else {
            cs.scale = scale;
        }
        MapFragment fragment = trackingView.trackingModel;
        fragment.zoomTracker.select(cs.scale);
        fragment.navMode = prefs.getInt("pref_mode"+tag, 1);
        // The stored navigation mode defaults to 1; a mode of 2 passes false as setMap's second
        // argument, every other mode passes true.
        fragment.setNavModeFlagged(fragment.navMode, true);
        fragment.updateScaleBar();
        // The stored map is loaded only when there is no current target or it is not visible, so
        // an already showing map is kept.
        if (fragment.getTarget() == null || !fragment.getTarget().isVisible()) {
            String mapName = prefs.getString("pref_map"+tag, AppSettings.mapSourceName);
            fragment.setMap(MapManager.getInstance().findMapByGroup(0, mapName), fragment.navMode != 2);
        }
        fragment.refresh();
        // Marks the tracking view for a rebuild and posts an invalidate, so the restored camera is
        // drawn on the next frame.
        trackingView.trackingView.needsRebuild = true;
        trackingView.postInvalidate();
    }

    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // Only long presses on the map layout get a menu; any contextMode other than 1, 2 or 3
        // leaves it empty.
        if(view != trackingView) {
            return;
        }
        // Items use the fragment id as their group, and for the map list the item id and order are
        // the map's index.
        int groupId = getId();
        switch(trackingView.contextMode) {
        case 1:
            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(getActivity().getText(R.string.quickmap_title));
            // 33 is Spanned.SPAN_EXCLUSIVE_EXCLUSIVE; the span applies the app font to the whole
            // title.
            spannableStringBuilder.setSpan(new MyTypefaceSpan(AppSettings.font), 0, spannableStringBuilder.length(), 33);
            contextMenu.setHeaderTitle(spannableStringBuilder);
            MapFragment mapFragment = trackingView.trackingModel;
            MapObject current = mapFragment.getTarget();
            for(int i = 0; i < trackingView.getNumMaps(); i++) {
                MapObject mapObject = (MeasureOverlay) trackingView.getMapAt(i);
                boolean withDownload = false;
                boolean isBase = false;
                // The mask keeps bits 0x10 and 0x01 and requires only 0x10: subtype 0x10 counts as
                // a base map, 0x11 or 0x01 does not.
                if((mapObject.subtype & 0x11) == 16) {
                    withDownload = !((TileMapLayer)mapObject).overlay;
                    isBase = true;
                }
                menuText.setLength(0);
                // A label is built as "▶ " for the current map, then the name, " ↓" for a base map
                // that is not an overlay, and " ∙" for any non-base map, e.g. "▶ Name ↓".
                if(mapObject == current) {
                    menuText.append("\u25B6 ");
                }
                menuText.append(mapObject.name);
                if(withDownload) {
                    menuText.append(" \u2193");
                }
                if(!isBase) {
                    menuText.append(" \u2219");
                }
                spannableStringBuilder = new SpannableStringBuilder(menuText.toString());
                spannableStringBuilder.setSpan(new MyTypefaceSpan(AppSettings.font), 0, spannableStringBuilder.length(), 33);
                contextMenu.add(groupId, i, i, spannableStringBuilder).setEnabled(true);
            }

            break;

        case 2:
            contextMenu.setHeaderTitle(R.string.menu_showinmap);
            contextMenu.add(groupId, 0, 1, R.string.menu_location);
            // Destination entries are enabled only while AppSettings.fullSyncRequested is set, and
            // the last-point entry only when the recorder holds data.
            contextMenu.add(groupId, 1, 2, R.string.menu_destination).setEnabled(AppSettings.fullSyncRequested);
            contextMenu.add(groupId, 2, 3, R.string.menu_locationdestination).setEnabled(AppSettings.fullSyncRequested);
            contextMenu.add(groupId, 3, 4, R.string.menu_lastpoint).setEnabled(!AppSettings.geoService.recorder.isEmpty());
            break;

        case 3:
            contextMenu.setHeaderTitle(R.string.menu_marker);
            // With at most one pending map the marker menu offers plain POI creation (id 4);
            // otherwise a route-segment hit (result other than -1) switches it to the track POI
            // item (id 44), and saving as a track is offered.
            if(MapManager.getInstance().pendingMaps.size() <= 1) {
                contextMenu.add(groupId, 4, 3, R.string.quick_addpoi).setEnabled(true);
            } else {
                if(trackingView.trackingView.drawRouteSegments(null, true) != -1) {
                    contextMenu.add(groupId, 44, 3, R.string.quick_addtrackpoi).setEnabled(true);
                } else {
                    contextMenu.add(groupId, 4, 3, R.string.quick_addpoi).setEnabled(true);
                }
                contextMenu.add(groupId, 6, 5, R.string.quick_saveastrack).setEnabled(MapManager.getInstance().pendingMaps.size() > 1);
            }
            // Navigate, height difference and send position are added in every marker menu; send
            // position follows canSendPosition.
            contextMenu.add(groupId, 5, 4, R.string.quick_navigateto).setEnabled(true);
            contextMenu.add(groupId, 15, 5, R.string.menu_heightdifference).setEnabled(true);
            contextMenu.add(groupId, 13, 7, R.string.menu_sendpos).setEnabled(canSendPosition());
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments tag and mode keep their previous values; with arguments missing keys
        // fall back to "" and 0.
        if(getArguments() != null) {
            tag = getArguments().getString("mFragName", "");
            mode = getArguments().getInt("myNum", 0);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // References are released in this order and trackingView ends up null, so no callback that
        // dereferences it may run after onDestroy.
        unregisterForContextMenu(trackingView);
        if (trackingView.mapView != null)
            trackingView.mapView.onDestroy();
        trackingView.mapView = null;
        // Detaches the model from this layout before the layout reference is dropped.
        trackingView.trackingModel.setLayout((TrackingViewLayout) null);
        trackingView.trackingView = null;
        trackingView = null;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (trackingView.mapView != null)
            trackingView.mapView.onLowMemory();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Forwards the pause to the Google MapView and stops the layout's updates before saving
        // state.
        if (trackingView.mapView != null)
            trackingView.mapView.onPause();
        trackingView.pauseUpdates();

        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
        // These tag-suffixed keys are the ones restoreMapState reads, so each fragment instance
        // restores its own camera.
        prefs.putInt("pref_lon"+ tag, trackingView.trackingModel.cameraState.centerX);
        prefs.putInt("pref_lat"+ tag, trackingView.trackingModel.cameraState.centerY);
        prefs.putInt("pref_scale"+ tag, trackingView.trackingModel.cameraState.scale);
        prefs.putInt("pref_mode"+ tag, trackingView.trackingModel.navMode);
        // The map name is written only when a target exists; otherwise the previously stored name
        // stays.
        if(trackingView.trackingModel.getTarget() != null) {
            prefs.putString("pref_map"+ tag, trackingView.trackingModel.getTarget().name);
        }
        prefs.putBoolean("data_posmarker_vis", trackingView.trackingModel.posMarkerVisible);
        prefs.putInt("pref_autostartact", 1);
        prefs.putBoolean("pref_navigation", AppSettings.fullSyncRequested);
        prefs.putFloat("pref_mesheightdiff", AppSettings.mapScale);
        // commit writes synchronously, so the values are stored before the pause finishes.
        prefs.commit();
    }

    @Override
    public void onResume() {
        super.onResume();
        if(trackingView.mapView != null) {
            trackingView.mapView.onResume();
        }
        // Clears the paused flag and turns center-following back on before updates resume.
        MapFragment fragment = trackingView.trackingModel;
        fragment.paused = false;
        fragment.setFollowCenter(true, true);
        trackingView.resumeUpdates();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (trackingView.mapView != null)
            trackingView.mapView.onSaveInstanceState(savedInstanceState);
    }

    /**
     * A null layer is ignored.
     */
    public final void applyLayer(MeasureOverlay layer) {
        if(layer != null) {
            layer.update(trackingView.trackingModel, false);
        }
    }

    /**
     * While hidden the layer is stored, replacing any earlier pending one, and applied by
     * flushPending.
     */
    public void showLayer(MeasureOverlay layer) {
        if (isVisible()) {
            applyLayer(layer);
        } else {
            pendingLayer = layer;
        }
    }

    @Override
    public void showFragmentAtLocation(Fragment fragment, GeoPoint geopoint) {
        if (isVisible()) {
            applyPoint(geopoint);
        } else {
            pendingPoint = geopoint;
            hasPendingPoint = true;
        }
    }

    /**
     * A null point recenters on the current camera center; in both cases following the center is
     * switched off afterwards.
     */
    public final void applyPoint(GeoPoint gp) {
        if(gp == null) {
            CameraState cs = trackingView.trackingModel.cameraState;
            trackingView.trackingModel.centerOn(cs.centerX, cs.centerY);
        } else {
            trackingView.trackingModel.centerOn(gp.longitude, gp.latitude);
        }
        trackingView.trackingModel.setFollowCenter(false, false);
    }

    public void flushPendingMove() {
        if(pendingMove != null) {
            applyPointWithCenter(pendingMove, pendingAnimate);
            pendingMove = null;
        }
    }

    /**
     * The move is applied first and the point afterwards, so a pending point's centering wins over
     * the move's center.
     */
    public void flushPending() {
        flushPendingMove();
        if(hasPendingPoint) {
            applyPoint(pendingPoint);
            hasPendingPoint = false;
        }
        if(pendingLayer != null) {
            applyLayer(pendingLayer);
            pendingLayer = null;
        }
    }

    @Override
    public void showFragmentWithOptions(Fragment fragment, GeoPoint geopoint, boolean center, boolean animate) {
        if(isVisible()) {
            applyPointWithCenter(geopoint, center);
        } else {
            pendingMove = geopoint;
            pendingAnimate = center;
        }
    }

    public void requestTopLayout() {
        ((RelativeLayout)getActivity().findViewById(R.id.layout_top)).requestLayout();
    }

    /**
     * geopoint must not be null; centering is optional, but moveTo and setCenter always run.
     */
    public final void applyPointWithCenter(GeoPoint geopoint, boolean center) {
        if (center) {
            trackingView.trackingModel.centerOn(geopoint.longitude, geopoint.latitude);
        }
        trackingView.trackingModel.moveTo(geopoint, true);
        trackingView.trackingModel.setCenter(geopoint.longitude, geopoint.latitude);
    }

    @Override
    public void showFragmentAt(Fragment fragment, int scale) {
        // The scale is handed directly to the tracking view with false as setZoom's second
        // argument.
        trackingView.trackingView.setZoom(scale, false);
    }

    @Override
    public void showFragment(Fragment fragment) {
        // Only requests a redraw; the fragment argument is not used.
        trackingView.invalidate();
    }

}
