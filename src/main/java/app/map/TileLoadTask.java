/*
 * Loads and draws the tiles covering one target view for a tile layer on a worker thread.
 * fetchAndDraw copies the view rectangle into the layer's per-target bounds and counts the load on
 * the request's layer. While holding the target's lock, it lets drawTiles walk the visible tile
 * block and hand each position to drawTile. drawTile loads tiles the layer lacks and caches the
 * decoded images in the context's primary source. Counters on the target's map context let the
 * last finished task close the pass.
 */
package app.map;

import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;

import app.dive.settings.AppSettings;
import app.alvezo.CoordHasher;
import app.alvezo.GeoPoint;

/**
 * Runnable worker that loads and draws the tiles of a layer for one request.
 */
public class TileLoadTask implements Runnable {
    public int index;
    /**
     * pixelCount is the number of tiles in the block, not pixels; tileWidth and tileHeight are the
     * size of one tile on screen.
     */
    public int pixelCount, tileWidth, tileHeight;
    public Point topLeft, bottomRight, cursorPoint;
    public MapContext.Viewport drawState;
    public final TileRequest request;
    public final TileMapLayer layer;
    public Thread loader;

    public TileLoadTask(TileMapLayer layer, TileRequest request) {
        this.layer = layer;
        this.request = request;
        topLeft = new Point();
        bottomRight = new Point();
        cursorPoint = new Point();
        drawState = new MapContext.Viewport();
        index = 0;
    }

    /**
     * Loads the tiles of the request's target while holding its lock and updates the load counters;
     * running out of memory clears the tile cache.
     *
     * @param req the request to serve
     */
    public final void fetchAndDraw(TileRequest req) {
        layer.getBoundsFor(req.target).left = req.target.viewRect.left;
        layer.getBoundsFor(req.target).right = req.target.viewRect.right;
        layer.getBoundsFor(req.target).bottom = req.target.viewRect.bottom;
        layer.getBoundsFor(req.target).top = req.target.viewRect.top;
        layer.setZoomFor(req.target, req.target.mapContext.zoomLevel);

        TileMapLayer.applyZoomTo(layer, req.target, OsmProjection.worldSizeForZoom(req.target.mapContext.zoomLevel));
        // loadCount on the request's layer is raised before drawing and lowered afterwards, each
        // time under that layer's lock.
        synchronized (req.layer) {
            req.layer.loadCount++;
        }
        synchronized (req.target) {
            try {
                // Drawing runs only while mode is 0; each finished task lowers a positive mode by
                // one below, so later tasks draw again once it reaches 0.
                if (req.target.mapContext.mode == 0) {
                    drawTiles(null, req);
                }
            } catch (OutOfMemoryError o) {
                // Running out of memory empties the tile cache, sets both fill styles to the same
                // combined colour and requests garbage collection.
                Log.i("load", String.format("LBF %s, ooo", layer.file));
                req.target.mapContext.primarySource.clear();
                TileMapLayer.getFillStyles(layer)[0].color = CoordHasher.combine(190.0F, 0.0F, 0.0F);
                TileMapLayer.getFillStyles(layer)[1].color = CoordHasher.combine(190.0F, 0.0F, 0.0F);
                req.target.setFollowCenter(false, true);
                System.gc();
            } catch (Exception e) {
            }
            synchronized (req.layer) {
                req.layer.loadCount--;
            }
            // offset is lowered once per finished task; the task that brings it to 0 closes the
            // pass by moving endIndex into startIndex, clearing the progress and refreshing the
            // target.
            req.target.mapContext.offset--;
            if (req.target.mapContext.mode > 0) {
                req.target.mapContext.mode--;
            }
            if (req.target.mapContext.offset == 0) {
                req.target.mapContext.startIndex = req.target.mapContext.endIndex;
                req.target.mapContext.endIndex = -1;
                req.target.mapContext.isDirty = false;
                req.target.mapContext.mode = 0;
                req.target.setProgress(0);
                req.target.refresh();
            }
        }
    }

    @Override
    public void run() {
        try {
            fetchAndDraw(request);
            TileMapLayer.getRunningThreads().remove(loader);
        } catch (Exception e) {
        }
    }

    public void drawTiles(String from, TileRequest req) {
        int z = req.target.mapContext.zoomLevel;
        // endIndex records the zoom being drawn; startIndex keeps the first zoom of the pass and
        // is set only while it is -1.
        req.target.mapContext.endIndex = z;
        if (req.target.mapContext.startIndex == -1) req.target.mapContext.startIndex = z;
        layer.getBoundsFor(req.target).left = req.target.viewRect.left;
        layer.getBoundsFor(req.target).right = req.target.viewRect.right;
        layer.getBoundsFor(req.target).bottom = req.target.viewRect.bottom;
        layer.getBoundsFor(req.target).top = req.target.viewRect.top;
        layer.setZoomFor(req.target, z);

        topLeft = layer.tileToRect(layer.getBoundsFor(req.target).left, layer.getBoundsFor(req.target).bottom, z, false, topLeft);
        bottomRight = layer.tileToRect(layer.getBoundsFor(req.target).right, layer.getBoundsFor(req.target).top, z, true, bottomRight);

        layer.lastResult = 0;
        // Tile rows run from topLeft.y down to bottomRight.y. Example: corners (10, 20) and (12,
        // 18) give 3 columns by 3 rows, so 9 tiles.
        pixelCount = (bottomRight.x - topLeft.x + 1) * (topLeft.y - bottomRight.y + 1);

        index = 0;

        Rect r = new Rect();
        Point d = new Point();
        GeoPoint anchor = new GeoPoint();
        Rect dimensions = layer.countTiles(topLeft, z, r);
        anchor.longitude = dimensions.left;
        anchor.latitude = dimensions.top;
        Point shift = req.target.toScreenPoint(anchor, d);

        // The long cast keeps the product of tile size and world size from overflowing int before
        // the division by the camera scale.
        tileWidth = (int) ((long) layer.tileWidth * OsmProjection.worldSizeForZoom(z) / req.target.cameraState.scale);
        tileHeight = (int) ((long) layer.tileHeight * OsmProjection.worldSizeForZoom(z) / req.target.cameraState.scale);

        TileMapLayer.getPaint(layer).setFilterBitmap(true);
        layer.stopped = false;
        layer.applyBounds(req.target, req.target.viewRect);
        // Database-backed layers reopen their database here, and the finally block below closes it
        // again.
        if (layer.loaded && layer.database == null) {
            layer.ensureDatabase();
        }
        try {
        // online layers are walked from the centre, others from the top left corner
        if (layer.online) {
            drawState.origin.x = (topLeft.x + bottomRight.x) / 2;
            drawState.origin.y = (topLeft.y + bottomRight.y) / 2;
            drawState.cursorX = -1;
        } else {

            drawState.origin.set(topLeft.x, topLeft.y);
            drawState.extent.set(bottomRight.x, bottomRight.y);
            drawState.cursorX = -1;
        }
        // The walk stops once every tile in the block has been drawn, when mode becomes non-zero,
        // or when the layer is no longer active. Cursor positions outside the block are skipped
        // without raising index, so index counts only visited tiles.
        while (index < pixelCount && req.target.mapContext.mode == 0 && layer.isActive()) {
            TileMapLayer.advanceCursor(layer, drawState);
            int x = drawState.cursorX;
            int y = drawState.cursorY;
            if (x < topLeft.x || x > bottomRight.x || y > topLeft.y || y < bottomRight.y) {
                continue;
            }
            drawTile(req, x, y, z, shift, ++index);
            req.target.setFollowCenter(false, true);

        }

        // Only a walk that mode did not interrupt sizes the layer's view to the tile block, for
        // example 3 columns of 256-pixel tiles give a width of 768, and reports the screen point
        // of the camera centre.
        if (req.target.mapContext.mode == 0) {
            layer.viewRect.bottom = layer.viewRect.left = 0;
            layer.viewRect.right = (bottomRight.x - topLeft.x + 1) * layer.tileWidth;
            layer.viewRect.top = (topLeft.y - bottomRight.y + 1) * layer.tileHeight;
            layer.updateLayout(req.target);
            anchor.longitude = req.target.cameraState.centerX;
            anchor.latitude = req.target.cameraState.centerY;
            req.target.mapContext.referenceTransform.geoToScreen(anchor, cursorPoint);
            req.target.onOverlayTapped(req.layer, cursorPoint);
        }


        } finally {
        TileMapLayer.setZoomLevel(layer, -1);
        if (layer.loaded) {
            layer.closeDatabase();
        }
        if(!TileMapLayer.isRunning(layer)){
            layer.stopped = false;
        }
        }
    }

    public final void drawTile(TileRequest req, int x, int y, int z, Point dim, int index) {
        StringBuilder tilePath = TileMapLayer.buildTileUrlOf(layer, x, y, z);
        StreamBuffer source = null;
        layer.lastResult = 0;
        // lastResult 1 marks a tile the layer already holds, and it also keeps the caching step
        // below from running.
        if (layer.hasTile(z, tilePath)) {
            layer.lastResult = 1;
        } else {
            if ((!AppSettings.localeCode || !layer.isValidPosition(x, y)) && req.target.mapContext.resolve(tilePath) == null) {
                if (!layer.stopped) {
                    if (req.target.mapContext.mode == 0) {
                        if (!layer.loaded) {
                            if (req.target.progressValue <= 0) req.target.progressValue = 1;
                            req.target.setProgress(req.target.progressValue);
                            source = TileMapLayer.loadTileFor(layer, req.target, tilePath);
                            // Progress is the share of tiles reached so far; for example, tile 3
                            // of 9 gives 33.
                            req.target.progressValue = (index * 100) / pixelCount;

                        } else {
                            source = layer.loadTile(x, y, z);
                            // A tile the database lacks is not asked for again.
                            if (source == null) synchronized (layer.missingTiles) {
                                layer.missingTiles.add(tilePath.toString());
                            }
                        }
                    }
                }
            }
        }
        // A tile is cached only when no earlier check or failed database query set lastResult and
        // the context does not already resolve its path.
        if (layer.lastResult == 0 && req.target.mapContext.resolve(tilePath) == null) {
            if (source != null) {
                req.target.mapContext.primarySource.put(tilePath, source.decode());
            }
        }
    }
}
