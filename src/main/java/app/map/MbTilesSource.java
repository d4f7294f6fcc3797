/*
 * Serves map tiles from an SQLite database with tables named tiles and info. loadTile fetches one
 * image blob per tile. loadRegions reads the zoom range from info and scans the tile rows of one
 * zoom level to build a single region with its tile bounds. The database stores zoom as 17 minus
 * the layer's zoom number, so both methods convert with 17 - z.
 */
package app.map;

import android.database.Cursor;
import android.graphics.Point;
import android.graphics.Rect;

/**
 * Tile layer that reads its tiles from an SQLite tile database.
 */

public class MbTilesSource extends TileMapLayer {
    public MbTilesSource(String file) {
        super(false, false, file, true);

    }

    @Override
    public StreamBuffer loadTile(int x, int y, int z) {
        // Returns null when the database is not open, no row matches or the blob is null;
        // lastResult becomes 1 only when the query throws.
        StreamBuffer stream = null;
        if (database != null) {
            lastResult = 0;
            String[] values = {
                    "image"
            };

            Cursor cursor = null;
            try {
                // Locale.ROOT keeps the formatted numbers in ASCII digits whatever the device
                // locale; for example, layer zoom 5 queries z=12.
                cursor = database.query(
                        "tiles",
                        values,
                        String.format(java.util.Locale.ROOT, "x=%d AND y=%d AND z=%d", x, y, 17 - z), null, null,
                        null, null
                );
                if (cursor.moveToFirst()) {
                    byte[] blob = cursor.getBlob(cursor.getColumnIndex("image"));
                    if (blob != null) {
                        stream = new StreamBuffer(blob);
                    }
                }
            } catch (Exception e) {
                lastResult = 1;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return stream;
    }

    @Override
    public void loadRegions()
    {
        // Opens the database itself and closes it at the end, after the catch, so it is closed
        // even when reading fails.
        if (!ensureDatabase())
        {
            return;
        }
        loaded = true;
        zoomBounds.clear();
        Point topLeft;
        Point bottomRight;
        Rect cornerRect = new Rect();
        Cursor cursor = null;
        Region region = null;
        try
        {
            cursor = database.query(
                    "info",
                    null,
                    null,
                    null,
                    null,
                    null,
                    null
            );
            cursor.moveToFirst();
            topLeft = new Point();
            bottomRight = new Point();
            region = new Region(name);
            // Example: minzoom 3 and maxzoom 15 give zoomFrom 14 and zoomTo 2.
            int z0 = 17 - cursor.getInt(cursor.getColumnIndex("minzoom"));
            int base = 17 - cursor.getInt(cursor.getColumnIndex("maxzoom"));
            region.zoomFrom = z0;
            region.zoomTo = base;

            String zooms = cursor.getString(cursor.getColumnIndex("zooms"));
            double lon = cursor.getDouble(cursor.getColumnIndex("center_x"));
            double lat = cursor.getDouble(cursor.getColumnIndex("center_y"));
            cursor.close();
            // Converting zoomFrom back gives the info table's minzoom, and only the tiles of that
            // level are scanned for the extent.
            String selection = String.format(java.util.Locale.ROOT, "z=%d", 17 - region.zoomFrom);
            cursor = database.query(
                    "tiles",
                    null,
                    selection,
                    null,
                    null,
                    null,
                    null
            );

            // The first row replaces the large starting values. minY ends up holding the largest
            // row and maxY the smallest, so topLeft receives the highest y, matching TileLoadTask,
            // which counts rows from topLeft.y down to bottomRight.y.
            int minX = 999999999;
            int minY = 0;
            int maxX = 0;
            int maxY = 999999999;
            cursor.moveToFirst();
            do {
                int screenX = cursor.getInt(cursor.getColumnIndex("x"));
                int screenY = cursor.getInt(cursor.getColumnIndex("y"));
                if (screenX < minX) {
                    minX = screenX;
                }
                if (screenX > maxX) {
                    maxX = screenX;
                }
                if (screenY < maxY) {
                    maxY = screenY;
                }
                if (screenY > minY) {
                    minY = screenY;
                }


            } while (cursor.moveToNext());
            topLeft.x = minX;
            topLeft.y = minY;
            bottomRight.x = maxX;
            bottomRight.y = maxY;
            cursor.close();


            int z = region.zoomFrom;
            // The zoom bounds take left and bottom from the top-left tile's rectangle and right
            // and top from the bottom-right tile's rectangle, so they span the whole block.
            Rect dimensions = countTiles(topLeft, z, null);
            countTiles(bottomRight, z, cornerRect);
            dimensions.right = cornerRect.right;
            dimensions.top = cornerRect.top;

            zoomBounds.put(z, dimensions);
            if (z == region.zoomFrom) {
                tempRect = countTiles(topLeft, z, tempRect);
                region.bounds.left = tempRect.left;
                region.bounds.bottom = tempRect.bottom;
                tempRect = countTiles(bottomRight, z, tempRect);
                region.bounds.right = tempRect.right;
                region.bounds.top = tempRect.top;
            }


            // The layer is initialised only after the region is added and its bounds are stored.
            regions.add(region);
            initLayer(true);
            dirty = false;
        }
        catch (Exception e)
        {

        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        closeDatabase();
    }
}
