package app.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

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
}
