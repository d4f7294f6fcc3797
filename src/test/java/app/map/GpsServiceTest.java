package app.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.brilalix.divemateusb.Place;
import com.brilalix.gpsmate.GeoService;
import com.brilalix.mapbase.GeoServiceBase;

import app.alvezo.GeoPoint;
import app.alvezo.GpsState;
import app.dive.ScreenNavigator;
import app.dive.settings.AppSettings;

/** The GPS service moves the position, records into the resumed tour, runs the trip computer and measures the way to the destination. */
public class GpsServiceTest extends MapTestBase {

    /** The app closed and started again, the GPS on. */
    void restart() throws Exception {
        controller.pause().stop().destroy();
        controller = null;
        clearSingletons();
        gpsOn();
        start();
    }

    @Test
    public void fixesMoveThePositionGoIntoTheResumedTourAndTheTripComputer() throws Exception {
        start();
        // a tour an earlier session recorded and left running
        TrackLogger earlier = new TrackLogger(AppSettings.tourPath + "Reef walk.TUR");
        earlier.addPoint(1, 1, 0, 0, false, 0, point(27.19, 33.84));
        earlier.finish();
        String tourFile = earlier.getRecord().filePath;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        prefs.edit().putString("data_curtour", tourFile).putBoolean("data_bcdayrunning", true).commit();
        restart();
        TourRecorder tour = GeoService.currentTourRecorder;
        assertNotNull(tour);
        assertEquals(tourFile, tour.getTourStore().getRecord().filePath);

        Place place = site("Abu Dabab", 0, 0);
        ScreenNavigator.getInstance().openItem(null, place);
        idle();
        // the service passes fixes on at most every 800 ms, the tour takes one a second at most,
        // and the fix that starts the navigation is not recorded
        for (int i = 0; i < 4; i++) {
            gpsFix(27.2 + i * 0.001, 33.85, 5);
            Thread.sleep(1100);
        }
        assertEquals((int) (27.203 * RAD), GpsState.getInstance().latitude, 2);
        assertEquals(GpsState.getInstance().latitude, mapLayout().trackingModel.cameraState.positionY);
        assertEquals(333, AppSettings.geoService.tripStats.distDay, 3);

        tour.stopRecording(false);
        TrackOverlay stored = new TrackOverlay("Reef walk", tourFile);
        assertTrue(TrackLogger.readHeader(stored));
        FenveTixParser points = new FenveTixParser(stored);
        points.readAll();
        assertEquals(4, points.sampleCount);
    }

    @Test
    public void navigatingToTheMapCentreTakesItsElevationAndMeasuresTheWayFromTheFix() throws Exception {
        GeonamesServer geonames = new GeonamesServer();
        GeoService2.geonamesHost = geonames.host();
        try {
            gpsOn();
            start();
            Place place = site("Walchensee", 47.592, 11.333);
            ScreenNavigator.getInstance().openItem(null, place);
            idle();
            mapAction(5); // navigate to the map centre
            GeoPoint destination = MapManager.getInstance().pendingTrackPoint;
            assertEquals(place.tp.latitude, destination.latitude, 100);
            for (int i = 0; i < 100 && destination.altitude != 80200; i++) {
                Thread.sleep(50);
                idle();
            }
            assertEquals(80200, destination.altitude); // 802 m from the elevation service

            gpsFix(47.583, 11.333, 800); // 1 km south of it
            assertEquals(1000, MapManager.getInstance().targetDistance, 10);
            assertEquals(0, MapManager.getInstance().targetBearing, 1); // due north
        } finally {
            geonames.stop();
        }
    }
}
