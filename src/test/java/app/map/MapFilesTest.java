package app.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.annotation.Config;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.graphics.Rect;

import app.alvezo.CoordinateParts;
import app.alvezo.GeoPoint;

/**
 * The rules the map files and tiles rest on: calibrated images (.KAL, OziExplorer .MAP, .CAL,
 * world files) put their reference points where the file says, each chosen in the map chooser draws
 * its image there on the start's screen and on a small one, an RMaps .sqlitedb serves its
 * tiles, the tile arithmetic and server addresses, the projections and the north-up view.
 */
public class MapFilesTest extends MapTestBase {

    static File write(String name, String text) throws IOException {
        File f = new File(mapFolder(), name);
        f.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(f)) {
            w.write(text);
        }
        return f;
    }

    /** Colours of an image's quarters: upper left, upper right, lower left, lower right. */
    static final int[] QUARTERS = {0xC03020, 0x30C020, 0x2030C0, 0xC0C020};

    static void image(String name, int width, int height) throws IOException {
        mapFolder().mkdirs();
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++)
            for (int y = 0; y < height; y++) img.setRGB(x, y, QUARTERS[(2 * x / width) + 2 * (2 * y / height)]);
        ImageIO.write(img, "png", new File(mapFolder(), name));
    }

    static MeasureOverlay load(File file) {
        MapManager.getInstance().loadFile(file);
        return (MeasureOverlay) MapManager.getInstance().getAllMaps(0).lastElement();
    }

    /** The map pixel (y counted from the bottom, as the engine does) of a position. */
    static void assertPixel(MeasureOverlay map, double lat, double lon, int x, int yFromTop) {
        Point p = map.projection.geoToScreen(point(lat, lon), false, new Point());
        assertEquals(map.name + " x", x, p.x, 2);
        assertEquals(map.name + " y", map.viewHeight - 1 - yFromTop, p.y, 2);
    }

    /** An OziExplorer map with three corner points, in the map folder at the start; the scan it starts done. */
    void startWithBay() throws Exception {
        image("bay.png", 240, 160);
        write("bay.map", "OziExplorer Map Data File Version 2.2\nbay\nC:\\Maps\\bay.png\n1 ,Map Code,\nWGS 84,WGS 84,   0.0000,   0.0000,WGS 84\n"
                + "Map Projection,Latitude/Longitude,PolyCal,No,AutoCalOnly,No,BSBUseWPX,No\n"
                + "Point01,xy,    0,    0,in, deg,  28, 30.0,N,  34, 30.0,E, grid,   ,           ,           ,N\n"
                + "Point02,xy,  239,    0,in, deg,  28, 30.0,N,  34, 40.2,E, grid,   ,           ,           ,N\n"
                + "Point03,xy,    0,  159,in, deg,  28, 24.0,N,  34, 30.0,E, grid,   ,           ,           ,N\n");
        start();
        for (int i = 0; i < 100 && com.brilalix.gpsmate.GeoService.scanning; i++) { // the scan runs on its own thread
            Thread.sleep(50);
            idle();
        }
    }

    /** The map chooser, the map of this name, now the target: each quarter of its image drawn within the corners north, west, south, east. */
    void shows(String name, double n, double w, double s, double e) {
        chooseMap(name);
        assertEquals(name, mapLayout().trackingModel.getTarget().name);
        android.graphics.Bitmap shown = render(mapLayout().trackingView);
        for (int i = 0; i < 4; i++)
            assertEquals(name + " quarter " + i, Integer.toHexString(QUARTERS[i]), shownAt(shown, point(n + (s - n) * (i / 2 * 2 + 1) / 4, w + (e - w) * (i % 2 * 2 + 1) / 4)));
    }

    @Test
    @Config(qualifiers = "w411dp-h731dp-xhdpi") // the start's screen (AppStart): the map view draws at scale 2
    public void calibratedImagesPutTheirReferencePointsWhereTheFileSays() throws Exception {
        startWithBay();
        image("chart.png", 200, 100);
        MeasureOverlay kal = load(write("chart.kal", "[Calibration Point 1]\nLongitude = 10.0\nLatitude = 50.0\nPixel = (0, 0)\n"
                + "[Calibration Point 2]\nLongitude = 12.0\nLatitude = 49.0\nPixel = (199, 99)\nBitmap = chart.png\n"));
        assertEquals("chart", kal.name);
        assertEquals(100, kal.viewHeight);
        assertPixel(kal, 50.0, 10.0, 0, 0);
        assertPixel(kal, 49.0, 12.0, 199, 99);

        MeasureOverlay ozi = (MeasureOverlay) MapManager.getInstance().findMapByGroup(0, "bay");
        // UTM, square pixels of about 70 m
        assertPixel(ozi, 28.5, 34.67, 239, 0);
        assertPixel(ozi, 28.4, 34.5, 0, 159);

        // a .CAL counts pixel rows from the bottom
        MeasureOverlay cal = load(write("lagoon.cal", "TYPE: CAL\nNAME: lagoon\nFILENAME: chart.png\n"
                + "REFERENCE_POINT: (0, 0) => (20.0, 49.0)\nREFERENCE_POINT: (199, 99) => (23.08, 50.0)\n"));
        assertEquals("lagoon", cal.name);
        assertPixel(cal, 49.0, 20.0, 0, 99);
        assertPixel(cal, 50.0, 23.08, 199, 0);
        // western longitudes written with a minus sign
        MeasureOverlay keys = load(write("keys.cal", "TYPE: CAL\nNAME: keys\nFILENAME: chart.png\n"
                + "REFERENCE_POINT: (0, 0) => (-81.5, 24.0)\nREFERENCE_POINT: (199, 99) => (-80.5, 25.0)\n"));
        assertEquals("keys", keys.name);
        assertPixel(keys, 24.0, -81.5, 0, 99);
        assertPixel(keys, 25.0, -80.5, 199, 0);

        image("reef.png", 200, 100);
        MeasureOverlay world = load(write("reef.pgw", "100.0\n0.0\n0.0\n-100.0\n30.0\n50.0\n"));
        assertEquals(200, world.viewWidth);
        assertPixel(world, 50.0, 30.0, 0, -1); // the upper left corner
        double m = 100 / 111319.49; // 100 m a pixel along the equator's scale
        Point east = world.projection.geoToScreen(point(50.0, 30.0 + 200 * m), false, new Point());
        assertEquals(200, east.x, 2);

        // each map chosen after another (each far from the others, so the choice brings it into
        // view): the target, drawn where its points put it, not at half the place
        openMap();
        shows("bay", 28.5, 34.5, 28.4, 34.67);
        shows("chart", 50.0, 10.0, 49.0, 12.0);
        shows("lagoon", 50.0, 20.0, 49.0, 23.08);
        shows("reef", 50.0, 30.0, 50.0 - 100 * m * Math.cos(Math.toRadians(50)), 30.0 + 200 * m); // Mercator metres
    }

    @Test
    @Config(qualifiers = "w320dp-h480dp-mdpi") // a small screen: scale 1
    public void onASmallScreenTheChosenImageMapIsDrawnWhereItsPointsSay() throws Exception {
        startWithBay();
        openMap();
        shows("bay", 28.5, 34.5, 28.4, 34.67);
    }

    @Test
    public void aSmallGmmMapIsListedAfterTheStartsScan() throws Exception {
        // flags, version 2, size, tile size, two reference points and the end tag: 84 bytes
        GeoPoint nw = point(50.0, 10.0), se = point(49.0, 12.0);
        int[] record = {-2, 1, -3, 2, -5, 200, 100, -6, 256, 256, -258, 0, 0, nw.longitude, nw.latitude,
                -258, 199, 99, se.longitude, se.latitude, -12};
        java.nio.ByteBuffer gmm = java.nio.ByteBuffer.allocate(4 * record.length).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        for (int v : record) gmm.putInt(v);
        mapFolder().mkdirs();
        java.nio.file.Files.write(new File(mapFolder(), "lagoon.gmm").toPath(), gmm.array());
        startWithBay();
        openMap();
        assertTrue("lagoon not in the map list", row(chooser(), "lagoon") >= 0);
    }

    @Test
    public void anRMapsSqlitedbServesItsTilesAtTheInvertedZoom() throws Exception {
        start();
        File file = new File(mapFolder(), "Reef.sqlitedb");
        mapFolder().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE tiles (x INTEGER, y INTEGER, z INTEGER, s INTEGER, image BLOB, PRIMARY KEY (x, y, z, s))");
        db.execSQL("CREATE TABLE info (minzoom INTEGER, maxzoom INTEGER, zooms TEXT, center_x DOUBLE, center_y DOUBLE)");
        db.execSQL("INSERT INTO info VALUES (?, ?, ?, ?, ?)", new Object[] {14, 14, "3", 33.85, 27.2});
        byte[] png = TileServer.png(0x3080C0);
        for (int x = 0; x < 2; x++) db.execSQL("INSERT INTO tiles VALUES (?, ?, ?, 0, ?)", new Object[] {4000 + x, 2000, 17 - 3, png});
        db.close();
        TileMapLayer reef = (TileMapLayer) load(file);
        assertTrue(reef instanceof MbTilesSource);
        assertEquals(3, reef.minZoom());
        assertTrue(reef.ensureDatabase());
        StreamBuffer tile = reef.loadTile(4001, 2000, 3);
        assertNotNull(tile);
        assertEquals(png.length, tile.data.length);
        assertEquals(null, reef.loadTile(4002, 2000, 3));
        reef.closeDatabase();
    }

    @Test
    public void tileArithmeticAndServerAddresses() {
        TileMapLayer osm = new TileMapLayer(true);
        // Munich on level 10 lies in tile 544/355, and that tile's bounds hold it
        GeoPoint munich = point(48.137, 11.575);
        Point tile = osm.tileToRect(munich.longitude, munich.latitude, 10, false, new Point());
        assertEquals(new Point(544, 355), tile);
        Rect bounds = osm.countTiles(tile, 10, new Rect());
        assertTrue(bounds.left <= munich.longitude && munich.longitude < bounds.right);
        assertTrue(bounds.bottom <= munich.latitude && munich.latitude < bounds.top);
        // an area over 3 x 2 tiles on level 10 (a little inside the outer tiles) covers 5 x 4 on level 11
        int w = bounds.right - bounds.left;
        int h = bounds.top - bounds.bottom;
        Rect area = new Rect(bounds.left + 10, bounds.top - 10, bounds.left + 2 * w + 10, bounds.bottom - h + 10);
        assertEquals(6 + 20, osm.countTiles(area, new Point(10, 11), new Point()));

        TileMapLayer.serverBase = null;
        osm.selectTileServer();
        assertEquals("https://tile.openstreetmap.org/3/5/2.png", osm.serverUrl(5, 2, 3));
        TileMapLayer bing = new TileMapLayer(true, false, "Bing Maps (Road)", true);
        bing.selectTileServer();
        assertTrue(bing.serverUrl(3, 5, 3), bing.serverUrl(3, 5, 3).contains("/r213.png"));
        osm.yDirection = -1; // rows counted from the south
        assertEquals("https://tile.openstreetmap.org/3/5/5.png", osm.serverUrl(5, 2, 3));
        TileMapLayer.serverBase = "http://127.0.0.1:1";
        assertEquals("http://127.0.0.1:1/3/5/2.png", osm.serverUrl(5, 2, 3));
    }

    @Test
    public void projectionsRoundTripAndTheMapViewShowsNorthUp() throws Exception {
        start();
        OsmProjection mercator = new OsmProjection(10, -10);
        mercator.controlPoints.add(new DiveCoordinate());
        mercator.controlPoints.get(0).geoX = point(0, 11.0).longitude;
        mercator.controlPoints.get(0).geoY = point(48.0, 0).latitude;
        double lat0 = 48.0 * Math.PI / 180;
        mercator.originY = Math.log(Math.tan(lat0) + 1 / Math.cos(lat0));
        GeoPoint there = point(48.01, 11.02);
        GeoPoint back = mercator.screenToGeo(mercator.geoToScreen(there, false, new Point()), false, null);
        assertEquals(there.latitude, back.latitude, 400);
        assertEquals(there.longitude, back.longitude, 400);

        // OziExplorer maps across the date line: a point at 179.5 W lies where 180.5 E does
        image("fiji.png", 200, 100);
        for (String projection : new String[] {"Lambert Conformal Conic", "Mercator"}) {
            MeasureOverlay fiji = load(write("fiji " + projection + ".map", "OziExplorer Map Data File Version 2.2\nfiji " + projection + "\nC:\\Maps\\fiji.png\n"
                    + "1 ,Map Code,\nWGS 84,WGS 84,   0.0000,   0.0000,WGS 84\nMap Projection," + projection + ",PolyCal,No,AutoCalOnly,No,BSBUseWPX,No\n"
                    + "Point01,xy,    0,    0,in, deg,  16,  0.0,S, 179,  0.0,E, grid,   ,           ,           ,S\n"
                    + "Point02,xy,  199,   20,in, deg,  16, 12.0,S, 180,  0.0,E, grid,   ,           ,           ,S\n"
                    + "Point03,xy,   20,   99,in, deg,  17,  0.0,S, 179, 12.0,E, grid,   ,           ,           ,S\n"
                    + "Projection Setup,   -16.5, 179.5, -16, -17,,,,,,\n"));
            assertPixel(fiji, -16.2, 180.0, 199, 20);
            Point west = fiji.projection.geoToScreen(point(-16.6, -179.5), false, new Point());
            Point east = fiji.projection.geoToScreen(point(-16.6, 180.5), false, new Point());
            assertEquals(projection, east.x, west.x, 1);
            assertEquals(projection, east.y, west.y, 1);
        }

        CoordinateParts utm = new CoordinateParts(point(48.137, 11.575).latitude, point(48.137, 11.575).longitude);
        assertEquals(32, utm.getZone());
        assertEquals('U', utm.getBand());
        assertEquals(691567, utm.getEasting(), 5);
        assertEquals(5334734, utm.getNorthing(), 5);

        openMap();
        MapFragment engine = mapLayout().trackingModel;
        engine.setMap(null, true);
        GeoPoint c = engine.getCenterPoint();
        GeoPoint north = new GeoPoint();
        north.longitude = c.longitude;
        north.latitude = c.latitude + 10000;
        GeoPoint east = new GeoPoint();
        east.longitude = c.longitude + 10000;
        east.latitude = c.latitude;
        Point centre = engine.toScreenPoint(c, new Point());
        assertTrue(engine.toScreenPoint(north, new Point()).y < centre.y);
        assertTrue(engine.toScreenPoint(east, new Point()).x > centre.x);
    }
}
