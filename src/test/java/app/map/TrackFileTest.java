package app.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import com.brilalix.divemateusb.R;

import app.dialog.Waypoint;
import app.dive.settings.AppSettings;

/** A .TUR tour written by TrackLogger and read back by the app's own readers. */
public class TrackFileTest extends MapTestBase {

    @Test
    public void aTourWrittenByTheLoggerReadsBackWithItsPointsDistanceNameAndPoi() {
        start();
        String path = AppSettings.tourPath + "Shore walk.TUR";
        TrackLogger logger = new TrackLogger(path);
        for (int i = 0; i < 3; i++) logger.addPoint(1, 1, 0, 0, false, 0, point(27.2 + i * 0.001, 33.85));
        logger.addPoint(1, 1, 0, 0, true, 0, point(27.202, 33.85));
        logger.writeName(logger.getRecord(), "Buoy");
        logger.finish();

        TrackOverlay stored = new TrackOverlay("Shore walk", path);
        assertTrue(TrackLogger.readHeader(stored));
        assertEquals("Shore walk", stored.name); // no title in the header: the file's name stays
        FenveTixParser points = new FenveTixParser(stored);
        points.readAll();
        assertEquals(4, points.sampleCount);
        assertEquals(222, points.getAccumulatedDistance(), 3);

        WaypointSelector route = new WaypointSelector();
        route.load(stored);
        Waypoint buoy = null;
        for (Waypoint w : route.waypoints) if ("Buoy".equals(w.detail.title)) buoy = w;
        assertEquals((int) (27.202 * RAD), buoy.position.latitude, 2);
    }

    @Test
    public void aNameOfMoreThan32LettersIsCutToItsFirst32AndTheTourReadsBack() {
        start();
        String path = AppSettings.tourPath + "Reef loop.TUR";
        TrackLogger logger = new TrackLogger(path);
        for (int i = 0; i < 3; i++) logger.addPoint(1, 1, 0, 0, false, 0, point(27.2 + i * 0.001, 33.85));
        logger.addPoint(1, 1, 0, 0, true, 0, point(27.202, 33.85));
        logger.writeName(logger.getRecord(), "Southern plateau by the old anchor chain");
        logger.finish();

        TrackOverlay stored = new TrackOverlay("Reef loop", path);
        assertTrue(TrackLogger.readHeader(stored));
        FenveTixParser points = new FenveTixParser(stored);
        points.readAll();
        assertEquals(222, points.getAccumulatedDistance(), 3);
        WaypointSelector route = new WaypointSelector();
        route.load(stored);
        boolean named = false;
        for (Waypoint w : route.waypoints) named |= "Southern plateau by the old anch".equals(w.detail.title);
        assertTrue("the name cut to its first 32 letters", named);
    }

    @Test
    public void anExportWhereADirectoryStandsInTheFilesPlaceTellsTheUserItCouldNotBeWritten() {
        start();
        String path = AppSettings.tourPath + "Shore walk.TUR";
        TrackLogger logger = new TrackLogger(path);
        logger.addPoint(1, 1, 0, 0, false, 0, point(27.2, 33.85));
        logger.finish();
        TrackOverlay stored = new TrackOverlay("Shore walk", path);
        for (String ext : new String[] {"GPX", "KML", "LOC"}) new File(AppSettings.tourPath + "Shore walk." + ext).mkdirs();

        new GpxWriter(stored, null, false);
        new KmlWriter(stored, null, false);
        new LocExporter(stored, null, false);
        assertEquals(3, ShadowToast.shownToastCount());
        assertEquals(activity.getString(R.string.dlg_error_file), ShadowToast.getTextOfLatestToast());
    }
}
