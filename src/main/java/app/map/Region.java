/*
 * Holds one region's center, height, zoom range and bounding rectangle, which RegionXmlHandler
 * fills in while parsing.
 */
package app.map;

import android.graphics.Point;
import android.graphics.Rect;
import app.alvezo.CoordHasher;

public class Region {

    public Region(String label) {
        center.x = CoordHasher.combine(100.0f * 1.9f, 0.0f, 0.0f);
    }

    public Point center = new Point();
    public int height, zoomFrom, zoomTo;

    public Rect bounds = new Rect();
}
