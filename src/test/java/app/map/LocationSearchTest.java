package app.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.brilalix.divemateusb.R;
import com.brilalix.mapoverlay.PlainList;

import app.dive.ScreenNavigator;

/**
 * The map's location search asks the geonames stand-in, lists its places and centres the map
 * on the one picked; the GPS fixes reach the map again once the result list has closed.
 */
public class LocationSearchTest extends MapTestBase {
    GeonamesServer geonames;

    @Before
    public void startGeonames() throws Exception {
        geonames = new GeonamesServer();
        GeoService2.geonamesHost = geonames.host();
    }

    @After
    public void stopGeonames() {
        geonames.stop();
    }

    @Test
    public void theSearchListsThePlacesFoundAndThePickedOneCentresTheMap() throws Exception {
        gpsOn();
        start();
        ScreenNavigator.getInstance().openItem(null, site("Blue Hole", 0, 0)); // the site card's map: the GPS on
        idle();
        gpsFix(17.3, -87.5, 0);
        shadowOf(activity).clickMenuItem(R.string.menu_locsearch);
        idle();
        AlertDialog search = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) search.findViewById(R.id.id_dlg_edit_location)).setText("blue");
        search.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowActivity.IntentForResult list = null;
        for (int i = 0; i < 100 && list == null; i++) {
            Thread.sleep(50);
            idle();
            list = shadowOf(activity).getNextStartedActivityForResult();
        }
        assertNotNull(list);
        assertEquals(PlainList.class.getName(), list.intent.getComponent().getClassName());
        assertEquals(2, GeoService2.getInstance().results.size());

        controller.pause();
        ActivityController<PlainList> results = Robolectric.buildActivity(PlainList.class, list.intent).setup();
        ListView rows = results.get().getListView();
        assertEquals(2, rows.getAdapter().getCount());
        shadowOf(rows).performItemClick(0);
        // the list closes as on a device: it pauses, the main screen comes back, then it stops
        results.pause();
        controller.resume();
        results.stop().destroy();
        idle();
        MapFragment engine = mapLayout().trackingModel;
        assertEquals(17.316 * RAD, engine.cameraState.centerY, 2000);
        assertEquals(-87.535 * RAD, engine.cameraState.centerX, 2000);

        Thread.sleep(900);
        gpsFix(17.31, -87.5, 0);
        assertEquals((int) (17.31 * RAD), engine.cameraState.positionY, 2); // the map's position follows the GPS
    }

    @Test
    public void aSearchStartedWhileASlowerOneRunsEndsWithItsOwnPlaces() throws Exception {
        start();
        geonames.slowQuery = "blue";
        GeoService2.getInstance().searchAsync("blue");
        Thread first = GeoService2.searchThreads.lastElement();
        Thread.sleep(300); // the first search waits for its answer
        GeoService2.getInstance().searchAsync("walchensee");
        Thread second = GeoService2.searchThreads.lastElement();
        first.join(5000);
        second.join(5000);
        assertEquals(1, GeoService2.getInstance().results.size());
        assertEquals("Walchensee", GeoService2.getInstance().results.get(0).name);
    }
}
