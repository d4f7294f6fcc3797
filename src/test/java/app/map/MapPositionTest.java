package app.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Message;

import androidx.fragment.app.DialogFragment;

import com.brilalix.divemateusb.DiveCommonActivity;
import com.brilalix.divemateusb.Place;
import com.brilalix.divemateusb.R;
import com.brilalix.mapbase.GeoServiceBase;

import app.alvezo.Units;
import app.dive.DiveDatabase;
import app.dive.LogbookState;
import app.dive.ScreenNavigator;
import app.dive.settings.AppSettings;

/** A site shown on the map; a site's position set from the GPS fix or the map centre; a preferred map for a site. */
public class MapPositionTest extends MapTestBase {

    /** Lat and Lon of the site's row, parsed as the logbook reads them (radians times 1e8). */
    static int[] storedPosition(long id) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DiveDatabase.path, null, SQLiteDatabase.OPEN_READONLY);
        Cursor c = db.rawQuery("SELECT Lat, Lon FROM Place WHERE ID=?", new String[] {Long.toString(id)});
        assertTrue(c.moveToFirst());
        int[] pos = {Units.parseCoordinate(c.getString(0)), Units.parseCoordinate(c.getString(1))};
        c.close();
        db.close();
        return pos;
    }

    @Test
    public void theSiteCardsMapButtonCentresTheMapOnTheSite() throws Exception {
        start();
        Place place = site("Blue Hole", 17.316, -87.535);
        assertNotNull(place);
        // the site card's map button (DiveSiteCards, tag -16)
        ScreenNavigator.getInstance().openItem(place.preferredMap, place.tp);
        idle();
        MapFragment engine = mapLayout().trackingModel;
        assertEquals(place.tp.longitude, engine.cameraState.centerX, 100);
        assertEquals(place.tp.latitude, engine.cameraState.centerY, 100);
    }

    @Test
    public void useGpsSetsTheSitePositionFromTheFix() throws Exception {
        gpsOn();
        start();
        Place place = site("House Reef", 0, 0);
        ScreenNavigator.getInstance().openItem(null, place);
        idle();
        gpsFix(27.2, 33.85, 5);
        assertTrue(AppSettings.geoService.navigating);
        shadowOf(activity).clickMenuItem(R.string.cmenu_use_gps);
        idle();
        int[] stored = storedPosition(place.id);
        assertEquals(27.2 * RAD, stored[0], 2000);
        assertEquals(33.85 * RAD, stored[1], 2000);
    }

    @Test
    public void theMapCentreBecomesTheSitePositionAfterYesAndTheShownMapItsPreferredMap() throws Exception {
        tileFolder("Reef", 2);
        start();
        Place place = site("Blue Hole", 17.316, -87.535);
        ScreenNavigator.getInstance().openItem(place.preferredMap, place);
        idle();
        chooseMap("Reef");
        MapFragment engine = mapLayout().trackingModel;
        engine.centerOn((int) (-87.5 * RAD), (int) (17.3 * RAD));
        // a tap on the position handle (DragHandle): the site has a position, so a yes/no dialog asks first
        ScreenNavigator.getInstance().getScreen().getMapFragment().hideOverlays();
        idle();
        answer("GenerateDlgFragmentYesNo", DialogInterface.BUTTON_POSITIVE);
        int[] stored = storedPosition(place.id);
        assertEquals(17.3 * RAD, stored[0], 2000);
        assertEquals(-87.5 * RAD, stored[1], 2000);

        shadowOf(activity).clickMenuItem(R.string.cmenu_prefer_this_map);
        idle();
        answer("GenerateDlgFragmentYesNo", DialogInterface.BUTTON_POSITIVE);
        assertEquals("Reef", preferredMap(place.id));
    }

    static String preferredMap(long id) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DiveDatabase.path, null, SQLiteDatabase.OPEN_READONLY);
        Cursor c = db.rawQuery("SELECT MapPath FROM Place WHERE ID=?", new String[] {Long.toString(id)});
        assertTrue(c.moveToFirst());
        String map = c.getString(0);
        c.close();
        db.close();
        return map;
    }
}
