package app.map;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Xml;
import android.widget.EditText;
import android.widget.Toast;

import app.alvezo.CoordHasher;
import app.alvezo.GeoPoint;
import app.dive.settings.AppSettings;
import com.brilalix.divemateusb.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

/**
 * A map made of 256 pixel tiles in the OSM scheme (zoom z, column x from the west, row y from the
 * north; yDirection -1 means rows are counted from the south in the server's addresses). Tiles come
 * from an online server (online), from a tile folder "OSM..." (filePath + z/x/y.png), from an .NMAP
 * file, which is a SQLite database tiles(x,y,z,image) with z the zoom level and info(minzoom,
 * maxzoom,lonw,latn,lone,lats), written by "save map", or from a .sqlitedb (MbTilesSource).
 * regions give the covered areas (radians times 1e8) and zoom levels. Tiles are loaded by
 * TileLoadTask on a worker thread into the view's tile cache and drawn from there.
 * subtype 0x10 marks a tile layer, bit 0x01 one that lies on this device.
 */
public class TileMapLayer extends WatermarkLayer {

    /** Placeholder colours of tiles not loaded yet, in a checkerboard. */
    public static class FillStyle {
        public int color;

        public FillStyle(int color) {
            this.color = color;
        }
    }

    /**
     * Tile server of the online layers (a setting): when set, they fetch their tiles from this
     * base URL as base/z/x/y.png; null keeps each layer's own server.
     */
    public static String serverBase = null;

    /** Where "save map" reports to; set by the map fragment. */
    public static Handler progressHandler;
    /** The layer RegionXmlHandler fills. */
    public static TileMapLayer activeLayer;
    public static Vector<Thread> runningThreads = new Vector<>();

    public boolean online;
    /** The server's terms forbid saving its tiles: "save map" refuses, the map list shows no ↓. */
    public boolean overlay;
    public boolean transparent;
    public String urlTemplate = "";
    public int yDirection = 1;
    public Vector<Region> regions = new Vector<>();
    public int selectedIndex = 0;
    /** Tiles come from database (NMAP, sqlitedb); also RegionXmlHandler's "in height element". */
    public boolean loaded = false;
    public SQLiteDatabase database;
    public HashMap<Integer, Rect> zoomBounds = new HashMap<>();
    public Rect tempRect = new Rect();
    public Rect viewRect = new Rect();
    public boolean dirty = false;
    public boolean stopped = false;
    public int lastResult = 0;
    public int tileWidth = 256;
    public int tileHeight = 256;
    public int loadCount = 0;
    public FillStyle[] fillStyles = {new FillStyle(0xFFE8E8E8), new FillStyle(0xFFDCDCDC)};
    /** Tiles whose load failed; they are not asked for again. */
    public HashSet<String> missingTiles = new HashSet<>();
    public Rect[] viewBounds = {new Rect(), new Rect()};
    public int[] viewZoom = {-1, -1};
    public int[] viewWorldSize = {0, 0};
    public Paint tilePaint = new Paint();

    public TileMapLayer(boolean online) {
        this(online, false, "OpenStreetMap (online)", true);
    }

    public TileMapLayer(boolean online, boolean transparent, String name, boolean visible) {
        this.online = online;
        this.transparent = transparent;
        this.name = name;
        this.label = name;
        typeId = 0;
        subtype = (byte)(online ? 0x10 : 0x11);
        flagL = false;
        // Transparent online overlays start hidden; the map list shows them (focusRegion).
        setVisible(visible && !transparent);
        initLayer(false);
    }

    /** The URL template of the online server, chosen by the layer's name. */
    public void selectTileServer() {
        if (name.startsWith("OpenStreetMap")) urlTemplate = "https://tile.openstreetmap.org/{z}/{x}/{y}.png";
        else if (name.startsWith("Public Transport")) urlTemplate = "https://tile.thunderforest.com/transport/{z}/{x}/{y}.png";
        else if (name.startsWith("OpenCycleMap")) urlTemplate = "https://tile.thunderforest.com/cycle/{z}/{x}/{y}.png";
        else if (name.startsWith("4UMaps")) urlTemplate = "https://tileserver.4umaps.com/{z}/{x}/{y}.png";
        else if (name.startsWith("OpenTopoMap")) urlTemplate = "https://tile.opentopomap.org/{z}/{x}/{y}.png";
        else if (name.startsWith("Hike & Bike")) urlTemplate = "https://tiles.wmflabs.org/hikebike/{z}/{x}/{y}.png";
        else if (name.startsWith("Refuges")) urlTemplate = "https://maps.refuges.info/hiking/{z}/{x}/{y}.png";
        else if (name.startsWith("Bing Maps (Road)")) urlTemplate = "https://ecn.t0.tiles.virtualearth.net/tiles/r{q}.png?g=1&shading=hill";
        else if (name.startsWith("Bing Maps (Hybrid)")) urlTemplate = "https://ecn.t0.tiles.virtualearth.net/tiles/h{q}.jpeg?g=1";
        else if (name.startsWith("Bing Maps (Aerial)")) urlTemplate = "https://ecn.t0.tiles.virtualearth.net/tiles/a{q}.jpeg?g=1";
        else if (name.startsWith("GoogleMaps (Marking)")) urlTemplate = "https://mt0.google.com/vt/lyrs=h&x={x}&y={y}&z={z}";
        else if (name.startsWith("Finland Topo")) urlTemplate = "https://tiles.kartat.kapsi.fi/peruskartta/{z}/{x}/{y}.jpg";
        else if (name.startsWith("Norway Topo2")) urlTemplate = "https://opencache.statkart.no/gatekeeper/gk/gk.open_gmaps?layers=topo2&zoom={z}&x={x}&y={y}";
        else if (name.startsWith("UK Ordnance Survey NPE")) urlTemplate = "https://a.ooc.openstreetmap.org/npe/{z}/{x}/{y}.png";
        else if (name.startsWith("TopOSM USA")) urlTemplate = "https://tile1.toposm.com/us/color-relief/{z}/{x}/{y}.jpg";
        else if (name.startsWith("OpenSeaMap")) urlTemplate = "https://tiles.openseamap.org/seamark/{z}/{x}/{y}.png";
        // Layers whose server is not known here keep an empty template and show no tiles.
    }

    /** Shows or hides the layer as the preference "maps_used_"+name says. */
    public void loadVisibility() {
        setVisible(MapManager.getInstance().prefs == null || MapManager.getInstance().prefs.getBoolean("maps_used_" + name, true));
    }

    /**
     * Regions of a tile folder: from an XML file in the folder (region, area latn/lats/lonw/lone,
     * point lat/lon, zoom from/to, height), else from the zoom folders found.
     */
    public void loadRegions() {
        regions.clear();
        File folder = new File(filePath);
        File[] files = folder.listFiles();
        if (files == null) return;
        for (File f : files) {
            if (f.isFile() && f.getName().toLowerCase().endsWith(".xml")) {
                InputStream in = null;
                try {
                    activeLayer = this;
                    in = new FileInputStream(f);
                    Xml.parse(in, Xml.Encoding.UTF_8, new RegionXmlHandler());
                } catch (Exception e) {
                    // an unreadable region file gives no regions
                    regions.clear();
                } finally {
                    try {
                        if (in != null) in.close();
                    } catch (Exception e) {
                    }
                }
                loaded = false;
                activeLayer = null;
                if (regions.size() > 0) {
                    initLayer(false);
                    return;
                }
            }
        }
        // No region file: one region over the tiles of the lowest zoom folder.
        int minZoom = 99, maxZoom = -1;
        for (File f : files) {
            if (f.isDirectory() && f.getName().matches("\\d+")) {
                int z = Integer.parseInt(f.getName());
                if (z < minZoom) minZoom = z;
                if (z > maxZoom) maxZoom = z;
            }
        }
        if (maxZoom < 0) return;
        Point topLeft = new Point(Integer.MAX_VALUE, -1);
        Point bottomRight = new Point(-1, Integer.MAX_VALUE);
        File[] columns = new File(folder, Integer.toString(minZoom)).listFiles();
        if (columns != null) {
            for (File column : columns) {
                if (!column.getName().matches("\\d+")) continue;
                int x = Integer.parseInt(column.getName());
                String[] rows = column.list();
                if (rows == null) continue;
                for (String row : rows) {
                    int dot = row.indexOf('.');
                    try {
                        int y = Integer.parseInt(dot < 0 ? row : row.substring(0, dot));
                        if (yDirection < 0) y = (1 << minZoom) - 1 - y;
                        topLeft.x = Math.min(topLeft.x, x);
                        bottomRight.x = Math.max(bottomRight.x, x);
                        topLeft.y = Math.max(topLeft.y, y);
                        bottomRight.y = Math.min(bottomRight.y, y);
                    } catch (NumberFormatException e) {
                    }
                }
            }
        }
        Region region = new Region(name);
        region.zoomFrom = minZoom;
        region.zoomTo = maxZoom;
        if (topLeft.y >= 0) {
            tempRect = countTiles(topLeft, minZoom, tempRect);
            region.bounds.left = tempRect.left;
            region.bounds.bottom = tempRect.bottom;
            tempRect = countTiles(bottomRight, minZoom, tempRect);
            region.bounds.right = tempRect.right;
            region.bounds.top = tempRect.top;
        } else {
            region.bounds.set(CoordHasher.combine(-190, 0, 0), CoordHasher.combine(90, 0, 0), CoordHasher.combine(190, 0, 0), CoordHasher.combine(-90, 0, 0));
        }
        regions.add(region);
        initLayer(false);
    }

    /** An .NMAP file: reads its area and zoom levels from the info table. */
    public void loadFromFile() {
        if (!ensureDatabase()) return;
        Cursor cursor = null;
        try {
            cursor = database.query("info", null, null, null, null, null, null);
            if (cursor.moveToFirst()) {
                Region region = new Region(name);
                region.zoomFrom = cursor.getInt(cursor.getColumnIndex("minzoom"));
                region.zoomTo = cursor.getInt(cursor.getColumnIndex("maxzoom"));
                region.bounds.left = cursor.getInt(cursor.getColumnIndex("lonw"));
                region.bounds.top = cursor.getInt(cursor.getColumnIndex("latn"));
                region.bounds.right = cursor.getInt(cursor.getColumnIndex("lone"));
                region.bounds.bottom = cursor.getInt(cursor.getColumnIndex("lats"));
                region.center.x = (region.bounds.left + region.bounds.right) / 2;
                region.center.y = (region.bounds.top + region.bounds.bottom) / 2;
                regions.add(region);
            }
            loaded = true;
        } catch (Exception e) {
        } finally {
            if (cursor != null) cursor.close();
        }
        closeDatabase();
        initLayer(true);
    }

    public boolean ensureDatabase() {
        if (database != null) return true;
        try {
            database = SQLiteDatabase.openDatabase(filePath, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        } catch (Exception e) {
            database = null;
        }
        return database != null;
    }

    public void closeDatabase() {
        try {
            if (database != null) database.close();
        } catch (Exception e) {
        }
        database = null;
    }

    /** A tile of an .NMAP file. */
    public StreamBuffer loadTile(int x, int y, int z) {
        StreamBuffer stream = null;
        if (database == null) return null;
        lastResult = 0;
        Cursor cursor = null;
        try {
            cursor = database.query("tiles", new String[]{"image"}, "x=? AND y=? AND z=?",
                    new String[]{Integer.toString(x), Integer.toString(y), Integer.toString(z)}, null, null, null);
            if (cursor.moveToFirst()) {
                byte[] blob = cursor.getBlob(0);
                if (blob != null) stream = new StreamBuffer(blob);
            }
        } catch (Exception e) {
            lastResult = 1;
        } finally {
            if (cursor != null) cursor.close();
        }
        return stream;
    }

    /** Sets the bounds from the regions; a loaded layer (true) also stops loading. */
    public void initLayer(boolean fromDatabase) {
        if (regions.size() > 0) {
            bounds.left = Integer.MAX_VALUE;
            bounds.right = Integer.MIN_VALUE;
            bounds.top = Integer.MIN_VALUE;
            bounds.bottom = Integer.MAX_VALUE;
            for (Region r : regions) {
                bounds.left = Math.min(bounds.left, r.bounds.left);
                bounds.right = Math.max(bounds.right, r.bounds.right);
                bounds.top = Math.max(bounds.top, r.bounds.top);
                bounds.bottom = Math.min(bounds.bottom, r.bounds.bottom);
            }
        }
        if (fromDatabase) stopped = false;
        dirty = true;
    }

    public int minZoom() {
        int z = 99;
        for (Region r : regions) z = Math.min(z, Math.min(r.zoomFrom, r.zoomTo));
        return z == 99 ? 0 : z;
    }

    public int maxZoom() {
        int z = -1;
        for (Region r : regions) z = Math.max(z, Math.max(r.zoomFrom, r.zoomTo));
        return z < 0 ? 18 : Math.min(z, 22);
    }

    /** Tile level for the view's scale, limited to the layer's levels. */
    public int levelFor(MapFragment parent) {
        int z = OsmProjection.zoomForWorldSize(parent.cameraState.scale);
        return Math.max(minZoom(), Math.min(maxZoom(), z));
    }

    // ---------------------------------------------------------------- tile geometry

    /** The tile holding a geographic position (radians times 1e8). */
    public Point tileToRect(int lon, int lat, int z, boolean upper, Point result) {
        if (result == null) result = new Point();
        int n = 1 << z;
        double lonDeg = lon / 1.7453292519943295E06;
        double latRad = lat / 1E08;
        latRad = Math.max(-1.4844222297453324, Math.min(1.4844222297453324, latRad));
        int x = (int)Math.floor((lonDeg + 180.0) / 360.0 * n);
        int y = (int)Math.floor((1.0 - Math.log(Math.tan(latRad) + 1.0 / Math.cos(latRad)) / Math.PI) / 2.0 * n);
        result.x = Math.max(0, Math.min(n - 1, x));
        result.y = Math.max(0, Math.min(n - 1, y));
        return result;
    }

    /** The geographic bounds of a tile (left/right longitude, top the northern latitude). */
    public Rect countTiles(Point tile, int z, Rect result) {
        if (result == null) result = new Rect();
        int n = 1 << z;
        result.left = (int)((tile.x * 360.0 / n - 180.0) * 1.7453292519943295E06);
        result.right = (int)(((tile.x + 1) * 360.0 / n - 180.0) * 1.7453292519943295E06);
        result.top = (int)(Math.atan(Math.sinh(Math.PI * (1 - 2.0 * tile.y / n))) * 1E08);
        result.bottom = (int)(Math.atan(Math.sinh(Math.PI * (1 - 2.0 * (tile.y + 1) / n))) * 1E08);
        return result;
    }

    /**
     * Counts the tiles of a geographic area over a zoom range (x lowest, y highest), after
     * narrowing the range to the layer's levels; minmax receives the layer's levels.
     */
    public int countTiles(Rect area, Point zoomRange, Point minmax) {
        minmax.x = minZoom();
        minmax.y = maxZoom();
        if (zoomRange.x < minmax.x) zoomRange.x = minmax.x;
        if (zoomRange.y > minmax.y) zoomRange.y = minmax.y;
        int count = 0;
        Point a = new Point();
        Point b = new Point();
        for (int z = zoomRange.x; z <= zoomRange.y; z++) {
            a = tileToRect(area.left, area.bottom, z, false, a);
            b = tileToRect(area.right, area.top, z, true, b);
            count += (Math.abs(b.x - a.x) + 1) * (Math.abs(a.y - b.y) + 1);
        }
        return count;
    }

    /** The cache key and the relative path of a tile: name/z/x/y.png. */
    public static StringBuilder buildTileUrlOf(TileMapLayer layer, int x, int y, int z) {
        StringBuilder sb = new StringBuilder(72);
        sb.append(layer.name).append('/').append(z).append('/').append(x).append('/').append(y).append(".png");
        return sb;
    }

    public String serverUrl(int x, int y, int z) {
        if (serverBase != null) return serverBase + "/" + z + "/" + x + "/" + y + ".png";
        if (urlTemplate.length() == 0) return null;
        int row = yDirection < 0 ? (1 << z) - 1 - y : y;
        StringBuilder quadKey = new StringBuilder();
        for (int i = z; i > 0; i--) {
            int mask = 1 << (i - 1);
            quadKey.append((char)('0' + ((x & mask) != 0 ? 1 : 0) + ((y & mask) != 0 ? 2 : 0)));
        }
        return urlTemplate.replace("{z}", Integer.toString(z)).replace("{x}", Integer.toString(x))
                .replace("{y}", Integer.toString(row)).replace("{q}", quadKey.toString());
    }

    /** Reads the bytes of a tile from the tile folder, or for online layers from the disk cache or the server. */
    public static StreamBuffer loadTileFor(TileMapLayer layer, MapFragment target, StringBuilder tilePath) {
        String key = tilePath.toString();
        String[] parts = key.substring(0, key.length() - 4).split("/");
        StreamBuffer result = null;
        try {
            int z = Integer.parseInt(parts[parts.length - 3]);
            int x = Integer.parseInt(parts[parts.length - 2]);
            int y = Integer.parseInt(parts[parts.length - 1]);
            if (!layer.online) {
                int row = layer.yDirection < 0 ? (1 << z) - 1 - y : y;
                for (String ext : new String[]{".png", ".jpg", ".png.tile"}) {
                    File f = new File(layer.filePath, z + "/" + x + "/" + row + ext);
                    if (f.exists()) {
                        InputStream in = new FileInputStream(f);
                        try {
                            result = new StreamBuffer(in);
                        } finally {
                            in.close();
                        }
                        break;
                    }
                }
            } else {
                File cached = new File(AppSettings.mainActivity.getCacheDir(), "tiles/" + key);
                if (cached.exists()) {
                    InputStream in = new FileInputStream(cached);
                    try {
                        result = new StreamBuffer(in);
                    } finally {
                        in.close();
                    }
                } else {
                    byte[] data = download(layer.serverUrl(x, y, z));
                    if (data != null) {
                        cached.getParentFile().mkdirs();
                        FileOutputStream out = new FileOutputStream(cached);
                        try {
                            out.write(data);
                            out.close();
                        } catch (Exception e) {
                            try {
                                out.close();
                            } catch (Exception ignored) {
                            }
                            cached.delete();
                        }
                        result = new StreamBuffer(data);
                    }
                }
            }
        } catch (Exception e) {
            result = null;
        }
        if (result == null) {
            synchronized (layer.missingTiles) {
                layer.missingTiles.add(key);
            }
            layer.lastResult = 1;
            return null;
        }
        return result;
    }

    public static byte[] download(String url) {
        if (url == null) return null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection)new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("User-Agent", "DiveMate");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            InputStream in = connection.getInputStream();
            StreamBuffer buffer = new StreamBuffer(in);
            in.close();
            return buffer.toByteArray();
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    // ---------------------------------------------------------------- loader state

    public int viewIndex(MapFragment target) {
        return attached[1] == target ? 1 : 0;
    }

    public Rect getBoundsFor(MapFragment target) {
        return viewBounds[viewIndex(target)];
    }

    public void setZoomFor(MapFragment target, int z) {
        viewZoom[viewIndex(target)] = z;
    }

    public static void applyZoomTo(TileMapLayer layer, MapFragment target, int worldSize) {
        layer.viewWorldSize[layer.viewIndex(target)] = worldSize;
    }

    public void applyBounds(MapFragment target, Rect rect) {
        getBoundsFor(target).set(rect);
    }

    /** The tiles of a pass are in; the view shows them on its next draw. */
    public void updateLayout(MapFragment target) {
        dirty = false;
    }

    public static FillStyle[] getFillStyles(TileMapLayer layer) {
        return layer.fillStyles;
    }

    public static Vector<Thread> getRunningThreads() {
        return runningThreads;
    }

    public static Paint getPaint(TileMapLayer layer) {
        return layer.tilePaint;
    }

    public static void setZoomLevel(TileMapLayer layer, int z) {
        layer.zoomLevel = z;
    }

    public static boolean isRunning(TileMapLayer layer) {
        return layer.loadCount > 0;
    }

    public boolean isActive() {
        return isVisible();
    }

    /** True for a tile whose load failed before. */
    public boolean hasTile(int z, StringBuilder tilePath) {
        synchronized (missingTiles) {
            return missingTiles.contains(tilePath.toString());
        }
    }

    /** The cells that show the watermark in the free version, as in TileLayer. */
    public boolean isValidPosition(int x, int y) {
        return (x % 3 == 0 && y % 6 == 4) || (x % 3 == 1 && y % 6 == 2) || (x % 3 == 2 && y % 6 == 0);
    }

    /**
     * Next tile of a load pass: online layers spiral out from the centre (origin), others walk
     * the rows from origin (west, south) to extent (east, north).
     */
    public static void advanceCursor(TileMapLayer layer, MapContext.Viewport vp) {
        if (vp.cursorX == -1) {
            vp.cursorX = vp.origin.x;
            vp.cursorY = vp.origin.y;
            vp.step = 0;
            vp.width = 1;
            vp.height = 0;
            vp.offsetIndex = 0;
            return;
        }
        if (layer.online) {
            final int[] dx = {1, 0, -1, 0};
            final int[] dy = {0, 1, 0, -1};
            vp.cursorX += dx[vp.offsetIndex];
            vp.cursorY += dy[vp.offsetIndex];
            vp.step++;
            if (vp.step == vp.width) {
                vp.step = 0;
                vp.offsetIndex = (vp.offsetIndex + 1) % 4;
                vp.height++;
                if (vp.height == 2) {
                    vp.height = 0;
                    vp.width++;
                }
            }
        } else {
            vp.cursorX++;
            if (vp.cursorX > vp.extent.x) {
                vp.cursorX = vp.origin.x;
                vp.cursorY--;
            }
        }
    }

    // ---------------------------------------------------------------- map object

    @Override
    public void attach(MapFragment parent) {
        synchronized (missingTiles) {
            missingTiles.clear();
        }
        for (int c = 0; c < 2; c++) {
            if (attached[c] == parent) break;
            if (attached[c] == null) {
                attached[c] = parent;
                break;
            }
        }
    }

    @Override
    public boolean detach(MapFragment parent) {
        for (int c = 0; c < 2; c++) {
            if (attached[c] == parent) attached[c] = null;
        }
        // Loads still running for this view are skipped.
        parent.mapContext.mode = parent.mapContext.offset;
        return !isAttached();
    }

    @Override
    public void drawFrame(MapFragment parent) {
    }

    @Override
    public int getZoom(MapFragment parent) {
        return OsmProjection.worldSizeForZoom(maxZoom());
    }

    /**
     * A Mercator referencer at the layer's top level, y growing north like the other maps. Its
     * origin is the view's centre, so the pixel values it gives stay small and exact.
     */
    @Override
    public GeoReferencer getProjection(MapFragment parent) {
        int z = maxZoom();
        if (!(projection instanceof OsmProjection) || zoom != z) {
            double metersPerPixel = 360.0 / ((double)(1 << z) * 256) * 111319.49079327358;
            OsmProjection p = new OsmProjection(metersPerPixel, -metersPerPixel);
            p.controlPoints.add(new DiveCoordinate());
            p.referencePoints.add(new DiveCoordinate());
            p.referencePoints.add(new DiveCoordinate());
            projection = p;
            zoom = z;
        }
        OsmProjection p = (OsmProjection)projection;
        if (parent != null) {
            DiveCoordinate origin = p.controlPoints.get(0);
            origin.geoX = parent.cameraState.centerX;
            origin.geoY = parent.cameraState.centerY;
            double lat = origin.geoY / 1E08;
            p.originY = Math.log(Math.tan(lat) + 1.0 / Math.cos(lat));
        }
        return p;
    }

    @Override
    public int getMinPosition(MapFragment parent) {
        return OsmProjection.worldSizeForZoom(maxZoom() + 1);
    }

    @Override
    public int getMaxPosition(MapFragment parent) {
        return OsmProjection.worldSizeForZoom(Math.max(minZoom() - 1, 0));
    }

    @Override
    public int priorityOf(MapFragment parent, int scale) {
        if (scale >= getMinPosition(parent) && scale <= getMaxPosition(parent))
            return scale - getZoom(parent);
        return Integer.MIN_VALUE;
    }

    /** How much of the view the regions cover (0 for none). */
    @Override
    public double measure(MapFragment parent, CameraState state, int scale, boolean rightHandSide) {
        double area = 0;
        Rect view = parent.viewRect;
        for (Region r : regions) {
            double w = Math.min(view.right, r.bounds.right) - (double)Math.max(view.left, r.bounds.left);
            double h = Math.min(view.top, r.bounds.top) - (double)Math.max(view.bottom, r.bounds.bottom);
            if (w > 0 && h > 0) area += w / 1E4 * h / 1E4;
        }
        return area;
    }

    @Override
    public boolean isHitAt(MapFragment parent, int scale) {
        return priorityOf(parent, scale) != Integer.MIN_VALUE && measure(parent, parent.cameraState, scale, false) > 0;
    }

    @Override
    public boolean containsPoint(MapFragment parent, Point point) {
        GeoPoint g = parent.screenToGeoPoint(point);
        for (Region r : regions) {
            if (g.longitude >= r.bounds.left && g.longitude <= r.bounds.right && g.latitude <= r.bounds.top && g.latitude >= r.bounds.bottom)
                return true;
        }
        return false;
    }

    @Override
    public void update(MapFragment parent, boolean restoreView) {
        focusRegion(parent, 0, parent.viewRect, parent.cameraState.scale);
    }

    /**
     * Shows the layer in the view: an overlay is drawn over the map shown, any other layer
     * becomes the view's map. When the view lies outside region index, the view moves to the
     * region's centre.
     */
    public void focusRegion(MapFragment parent, int index, Rect view, int scale) {
        setVisible(true);
        // The map list hides a shown overlay on the next choice (visible2 and in view).
        visible2 = isOverlay;
        if (!isOverlay) parent.setMap(this, true);
        if (index < regions.size()) {
            Region r = regions.get(index);
            boolean outside = view.right < r.bounds.left || view.left > r.bounds.right || view.bottom > r.bounds.top || view.top < r.bounds.bottom;
            if (outside && r.center.x != CoordHasher.combine(190.0f, 0.0f, 0.0f)) {
                GeoPoint g = new GeoPoint();
                g.longitude = r.center.x;
                g.latitude = r.center.y;
                parent.centerOn(g);
            }
        }
        parent.refresh();
    }

    // ---------------------------------------------------------------- drawing

    @Override
    public void draw(MapFragment parent, Rect rect) {
        MapContext context = parent.mapContext;
        if (context.primarySource == null) context.primarySource = new TileCache(parent, online);
        if (!isVisible() || !flagM || parent.canvas == null) return;
        int z = levelFor(parent);
        context.zoomLevel = z;
        parent.updateViewBounds();
        Rect view = parent.viewRect;
        Point a = tileToRect(view.left, view.bottom, z, false, new Point());
        Point b = tileToRect(view.right, view.top, z, true, new Point());
        int inView = (b.x - a.x + 1) * (a.y - b.y + 1);
        if (context.primarySource.maxSize < 2 * inView) context.primarySource.maxSize = 2 * inView;
        Rect geo = new Rect();
        GeoPoint corner = new GeoPoint();
        Point p1 = new Point();
        Point p2 = new Point();
        Paint fill = new Paint();
        boolean missing = false;
        float factor = parent.usesGoogleMaps ? 1 : parent.scale;
        for (int x = a.x; x <= b.x; x++) {
            for (int y = b.y; y <= a.y; y++) {
                StringBuilder key = buildTileUrlOf(this, x, y, z);
                BitmapDrawable drawable;
                if (AppSettings.localeCode && isValidPosition(x, y)) drawable = WatermarkLayer.watermarkDrawable;
                else drawable = (BitmapDrawable)context.primarySource.getAndTouch(key);
                geo = countTiles(new Point(x, y), z, geo);
                corner.longitude = geo.left;
                corner.latitude = geo.top;
                p1 = parent.toScreenPoint(corner, p1);
                corner.longitude = geo.right;
                corner.latitude = geo.bottom;
                p2 = parent.toScreenPoint(corner, p2);
                Rect screen = new Rect((int)(p1.x * factor), (int)(p1.y * factor), (int)(p2.x * factor), (int)(p2.y * factor));
                if (drawable != null) {
                    drawable.setBounds(screen);
                    drawable.draw(parent.canvas);
                } else {
                    if (!hasTile(z, key) && !context.primarySource.contains(key)) missing = true;
                    if (!transparent && !isOverlay) {
                        fill.setColor(fillStyles[(x + y) & 1].color);
                        parent.canvas.drawRect(screen, fill);
                    }
                }
            }
        }
        if (missing && loadCount == 0 && (!online || parent.connectivityManager.getActiveNetworkInfo() != null)) startLoading(parent);
    }

    public void startLoading(MapFragment parent) {
        TileLoadTask task = new TileLoadTask(this, new TileRequest(parent, this));
        Thread thread = new Thread(task);
        task.loader = thread;
        runningThreads.add(thread);
        synchronized (parent) {
            parent.mapContext.offset++;
        }
        thread.start();
    }

    // ---------------------------------------------------------------- save map

    /** The old save dialog: zoom levels from its edit boxes, else the given ones. */
    public static void saveMap(AlertDialog dialog, int zoomFrom, int zoomTo) {
        try {
            zoomFrom = Integer.parseInt(((EditText)dialog.findViewById(R.id.id_dlg_edit_zoomfrom)).getText().toString());
            zoomTo = Integer.parseInt(((EditText)dialog.findViewById(R.id.id_dlg_edit_zoomto)).getText().toString());
        } catch (Exception e) {
        }
        confirmSaveMap(dialog, zoomFrom, zoomTo);
    }

    /**
     * Saves the tiles of the visible area for the zoom range into an .NMAP file in
     * AppSettings.mapPath, named as the dialog's name box says, and adds it to the map list.
     */
    public static void confirmSaveMap(AlertDialog dialog, final int zoomFrom, final int zoomTo) {
        final TileMapLayer layer = MapManager.getInstance().onlineMap;
        if (layer == null || MapManager.getInstance().layoutCenter == null) {
            dialog.dismiss();
            return;
        }
        String mapName = layer.name;
        try {
            String text = ((EditText)dialog.findViewById(R.id.id_dlg_edit_name)).getText().toString().trim();
            if (text.length() > 0) mapName = text;
        } catch (Exception e) {
        }
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(AppSettings.mainActivity).edit();
        editor.putInt("data_savemap_zoomfrom", zoomFrom);
        editor.putInt("data_savemap_zoomto", zoomTo);
        editor.commit();
        final MapFragment view = MapManager.getInstance().layoutCenter.trackingModel;
        // the area the view shows now, whether or not a frame was drawn since the camera moved
        view.updateViewBounds();
        final Rect area = new Rect(view.viewRect);
        final String fileName = AppSettings.mapPath + "/" + mapName.replaceAll("[\\\\/:*?\"<>|]", "_") + ".NMAP";
        dialog.dismiss();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final int count = layer.saveTiles(fileName, area, zoomFrom, zoomTo, view);
                final Handler handler = progressHandler != null ? progressHandler : new Handler(AppSettings.mainActivity.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        view.setProgress(0);
                        if (count > 0) {
                            MapManager.getInstance().loadFile(new File(fileName));
                            // the map chooser lists the new map
                            if (view.layout != null) view.layout.updateMapCount();
                        }
                        Toast.makeText(AppSettings.mainActivity, new File(fileName).getName() + ": " + count, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }).start();
    }

    /** Writes the tiles into a new .NMAP database; returns how many were stored. */
    public int saveTiles(String fileName, Rect area, int zoomFrom, int zoomTo, MapFragment view) {
        Point range = new Point(Math.min(zoomFrom, zoomTo), Math.max(zoomFrom, zoomTo));
        int total = countTiles(area, range, new Point());
        int done = 0, stored = 0;
        new File(fileName).getParentFile().mkdirs();
        new File(fileName).delete();
        SQLiteDatabase db;
        try {
            db = SQLiteDatabase.openOrCreateDatabase(fileName, null);
        } catch (Exception e) {
            return 0;
        }
        try {
            db.execSQL("CREATE TABLE tiles (x INTEGER, y INTEGER, z INTEGER, image BLOB, PRIMARY KEY (x, y, z))");
            db.execSQL("CREATE TABLE info (minzoom INTEGER, maxzoom INTEGER, lonw INTEGER, latn INTEGER, lone INTEGER, lats INTEGER)");
            db.execSQL("INSERT INTO info VALUES (?, ?, ?, ?, ?, ?)", new Object[]{range.x, range.y, area.left, area.top, area.right, area.bottom});
            Point a = new Point();
            Point b = new Point();
            for (int z = range.x; z <= range.y; z++) {
                a = tileToRect(area.left, area.bottom, z, false, a);
                b = tileToRect(area.right, area.top, z, true, b);
                for (int x = a.x; x <= b.x; x++) {
                    for (int y = b.y; y <= a.y; y++) {
                        StreamBuffer data = loadTileFor(this, view, buildTileUrlOf(this, x, y, z));
                        if (data != null) {
                            db.execSQL("INSERT OR REPLACE INTO tiles VALUES (?, ?, ?, ?)", new Object[]{x, y, z, data.data != null ? data.data : data.toByteArray()});
                            stored++;
                        }
                        done++;
                        if (total > 0) view.setProgress(Math.max(1, done * 100 / total));
                    }
                }
            }
        } catch (Exception e) {
            stored = -1;
        } finally {
            db.close();
        }
        if (stored < 0) {
            new File(fileName).delete();
            return 0;
        }
        return stored;
    }
}
