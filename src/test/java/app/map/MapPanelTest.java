package app.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.brilalix.mapengine.TrackingViewLayout;

/** The map panel, its map chooser (each map file listed once), zoom buttons, scale bar and north arrow, and the tiles of offline and online maps. */
public class MapPanelTest extends MapTestBase {

    @Test
    public void theChosenTileFolderIsDrawnAndTheZoomButtonsChangeTheScale() throws Exception {
        tileFolder("Reef", 2);
        start();
        openMap();
        TrackingViewLayout layout = mapLayout();
        assertEquals(View.VISIBLE, layout.getVisibility());
        assertEquals(View.VISIBLE, layout.scaleBar.getVisibility());
        assertEquals(View.VISIBLE, layout.northArrow.getVisibility());
        app.dive.dialogs.MapFragment panel = app.dive.ScreenNavigator.getInstance().getScreen().getMapFragment();
        assertEquals(View.VISIBLE, panel.compassView.getVisibility());
        assertTrue(com.brilalix.mapbase.GeoServiceBase.displayListeners.contains(panel.compassView));

        chooseMap("Reef");
        MapFragment engine = layout.trackingModel;
        assertEquals("Reef", engine.getTarget().name);
        int scale = engine.cameraState.scale;
        int label = layout.scaleBar.labelValue;
        layout.zoomOutButton.performClick();
        int out = engine.cameraState.scale;
        assertTrue(out > scale);
        assertTrue(layout.scaleBar.labelValue != label);
        layout.zoomInButton.performClick();
        assertTrue(engine.cameraState.scale < out);
        assertTileShown(2);
    }

    @Test
    public void theOnlineMapDrawsTilesFetchedFromTheTileServer() throws Exception {
        start();
        openMap();
        TrackingViewLayout layout = mapLayout();
        chooseMap("OpenStreetMap (online)");
        assertEquals("OpenStreetMap (online)", layout.trackingModel.getTarget().name);
        assertTileShown(OsmProjection.zoomForWorldSize(layout.trackingModel.cameraState.scale));
        assertTrue(tiles.requests.toString(), tiles.requests.size() > 0);
    }

    @Test
    public void aDragOnTheFollowingMapBeforeTheGpsServiceIsUpPansItAndEndsFollowing() {
        start();
        openMap();
        MapFragment engine = mapLayout().trackingModel;
        assertTrue(engine.navMode != 0);   // a map never set otherwise follows the position
        int centre = engine.cameraState.centerX;
        // the moment after a start, before the GPS service is created
        app.dive.settings.AppSettings.geoService = null;
        View map = mapLayout().trackingView;
        long t = SystemClock.uptimeMillis();
        int[][] moves = {{MotionEvent.ACTION_DOWN, 300}, {MotionEvent.ACTION_MOVE, 200}, {MotionEvent.ACTION_UP, 200}};
        for (int[] m : moves) {
            MotionEvent e = MotionEvent.obtain(t, t + 50, m[0], m[1], 300, 0);
            map.dispatchTouchEvent(e);
            e.recycle();
        }
        idle();
        assertEquals(0, engine.navMode);
        assertTrue(engine.cameraState.centerX != centre);
    }
}
