package app.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.robolectric.annotation.GraphicsMode;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Environment;
import android.view.View;

import com.brilalix.divemateusb.AppTestBase;
import com.brilalix.divemateusb.R;
import com.brilalix.mapengine.TrackingViewLayout;

import app.dive.DiveDatabase;
import app.dive.LogbookState;
import app.dive.ScreenNavigator;
import app.dive.settings.AppSettings;

import android.os.Message;

import com.brilalix.divemateusb.DiveCommonActivity;
import com.brilalix.divemateusb.Place;

/**
 * Map tests: the online layers fetch from a TileServer on 127.0.0.1 (TileMapLayer.serverBase), map
 * files go to the app's map folder before start(), and the map panel opens as from the drawer.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class MapTestBase extends AppTestBase {
    protected TileServer tiles;

    @Before
    public void startTileServer() throws Exception {
        tiles = new TileServer();
        TileMapLayer.serverBase = tiles.base();
    }

    @After
    public void stopTileServer() {
        tiles.stop();
    }

    protected static File mapFolder() {
        return new File(Environment.getExternalStorageDirectory(), "DiveMate/Map");
    }

    /** A tile folder "OSM"+name holding every tile of zoom level z, each of its own colour (TileServer.color). */
    protected static File tileFolder(String name, int z) throws Exception {
        File folder = new File(mapFolder(), "OSM" + name);
        for (int x = 0; x < (1 << z); x++) {
            for (int y = 0; y < (1 << z); y++) {
                File f = new File(folder, z + "/" + x + "/" + y + ".png");
                f.getParentFile().mkdirs();
                try (FileOutputStream out = new FileOutputStream(f)) {
                    out.write(TileServer.png(TileServer.color(z, x, y)));
                }
            }
        }
        return folder;
    }

    protected static final double RAD = 1.7453292519943295E06;

    /** A site stored as the site editor stores it, the lists reloaded as after an import, the site selected. */
    protected static Place site(String name, double lat, double lon) {
        Place place = new Place();
        place.site = name;
        place.country = "Belize";
        if (lat != 0) {
            place.tp.latitude = (int) (lat * RAD);
            place.tp.longitude = (int) (lon * RAD);
        }
        place.id = DiveDatabase.getInstance().savePlaceId(place);
        Message m = new Message();
        m.arg1 = 9750;
        ((DiveCommonActivity) AppSettings.mainActivity).handler.sendMessage(m);
        idle();
        LogbookState.getInstance().siteList.selectById(place.id);
        return LogbookState.getInstance().siteList.getSelectedPlace();
    }

    protected static app.alvezo.GeoPoint point(double lat, double lon) {
        app.alvezo.GeoPoint p = new app.alvezo.GeoPoint();
        p.latitude = (int) (lat * RAD);
        p.longitude = (int) (lon * RAD);
        return p;
    }

    /** Drawer: tools, world map. */
    protected app.dive.dialogs.MapFragment openMap() {
        activity.onNavigationItem(2, 0);
        idle();
        return ScreenNavigator.getInstance().getScreen().getMapFragment();
    }

    protected TrackingViewLayout mapLayout() {
        return activity.findViewById(R.id.layout_tv);
    }

    /** The map chooser: the quick-select button's list, open. */
    protected android.widget.ListView chooser() {
        mapLayout().quickSelectButton.performClick();
        idle();
        return ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView();
    }

    /** The row of the map of this name in the chooser's list, or -1; a map listed twice fails. */
    protected static int row(android.widget.ListView items, String name) {
        int found = -1;
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (items.getAdapter().getItem(i).toString().replaceAll("^\\W+", "").startsWith(name + " ")) {
                assertEquals(name + " listed twice", -1, found);
                found = i;
            }
        }
        return found;
    }

    /** The map chooser, then the entry of the map's name. */
    protected void chooseMap(String name) {
        android.widget.ListView items = chooser();
        int i = row(items, name);
        assertTrue(name + " not in the map list", i >= 0);
        org.robolectric.Shadows.shadowOf(items).performItemClick(i);
        idle();
    }

    /** The GPS as Robolectric's LocationManager reports it: a fix, then, before the first fix, a status with enough satellites. */
    protected void gpsFix(double lat, double lon, double altitude) {
        android.location.LocationManager lm = (android.location.LocationManager) activity.getSystemService(android.content.Context.LOCATION_SERVICE);
        android.location.Location fix = new android.location.Location("gps");
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAltitude(altitude);
        fix.setTime(System.currentTimeMillis());
        org.robolectric.Shadows.shadowOf(lm).simulateLocation(fix);
        if (AppSettings.geoService.navigating) {
            idle();
            return;
        }
        android.location.GnssStatus.Builder status = new android.location.GnssStatus.Builder();
        for (int sv = 1; sv <= 6; sv++) status.addSatellite(android.location.GnssStatus.CONSTELLATION_GPS, sv, 40, 45, 60 * sv, true, true, true, false, 0, false, 0);
        org.robolectric.Shadows.shadowOf(lm).simulateGnssStatus(status.build());
        org.robolectric.Shadows.shadowOf(lm).simulateGnssStatusFirstFix(1000);
        idle();
    }

    /** Before start(): the GPS provider on and the location permission granted. */
    protected static void gpsOn() {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        org.robolectric.Shadows.shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        org.robolectric.Shadows.shadowOf((android.location.LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE)).setProviderEnabled("gps", true);
    }

    /** The map's context action of this id (its menu entries are not in the sources; see README). */
    protected void mapAction(int id) {
        app.dive.dialogs.MapFragment map = ScreenNavigator.getInstance().getScreen().getMapFragment();
        mapLayout().contextMode = 0;
        org.robolectric.fakes.RoboMenuItem item = new org.robolectric.fakes.RoboMenuItem(id);
        item.setGroupId(map.getId());
        org.junit.Assert.assertTrue(map.onContextItemSelected(item));
        idle();
    }

    /** Presses a button (DialogInterface.BUTTON_*) of the dialog fragment with this tag. */
    protected void answer(String tag, int button) {
        androidx.fragment.app.DialogFragment f = (androidx.fragment.app.DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        org.junit.Assert.assertNotNull(tag, f);
        ((android.app.AlertDialog) f.getDialog()).getButton(button).performClick();
        idle();
    }

    /** Runs the main looper until the tile loads of the map view are done. */
    protected void waitForTiles() throws InterruptedException {
        MapFragment engine = mapLayout().trackingModel;
        for (int i = 0; i < 100; i++) {
            Thread.sleep(50);
            idle();
            if (TileMapLayer.getRunningThreads().isEmpty() && engine.mapContext.offset == 0) break;
        }
        idle();
    }

    protected static Bitmap render(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The colour (RGB, hex) the drawn map shows at a position. */
    protected String shownAt(Bitmap shown, app.alvezo.GeoPoint position) {
        MapFragment engine = mapLayout().trackingModel;
        Point at = engine.toScreenPoint(position, new Point());
        return Integer.toHexString(shown.getPixel((int) (at.x * engine.scale), (int) (at.y * engine.scale)) & 0xFFFFFF);
    }

    /** Once its tiles are in, the map view shows at its centre the tile of level z that holds the centre. */
    protected void assertTileShown(int z) throws InterruptedException {
        render(mapLayout().trackingView); // the frame that asks for the tiles
        waitForTiles();
        app.alvezo.GeoPoint centre = mapLayout().trackingModel.getCenterPoint();
        Point tile = new TileMapLayer(true).tileToRect(centre.longitude, centre.latitude, z, false, new Point());
        assertEquals("tile " + z + "/" + tile.x + "/" + tile.y, Integer.toHexString(TileServer.color(z, tile.x, tile.y)),
                shownAt(render(mapLayout().trackingView), centre));
    }
}
