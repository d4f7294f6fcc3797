package app.map;

import android.graphics.Point;

/**
 * Map state: tile sources, the geographic transform and the viewport.
 */
public class MapContext {

    public int startIndex = -1;

    public int endIndex = -1;

    public int maxDistance = 25000;

    public int zoomLevel = 13;

    public boolean isEnabled = false;

    public boolean isDirty = false;

    public int mode = 0;

	public boolean isReady = false;

    public int offset = 0;

    /** Source asked first in resolve() */
    public TileCache primarySource;

    /** Asked when the primary source has no result; may be null */
    public FragmentCallbacks fallbackResolver;

    /** Transform between geographic and pixel coordinates */
    public GeoReferencer referenceTransform = new OsmProjection(4.77, -4.77);

    public Viewport viewport = new Viewport();

    public static class Viewport {
        public Point origin = new Point();

        public Point extent = new Point();

        public int width, height;

        public int minZoom = 0;

        public int step = 1;

        public int offsetIndex = 0;

        /** Tile the walk of TileMapLayer.advanceCursor stands on; cursorX -1 starts a new walk. */
        public int cursorX = -1, cursorY;
    }

    /**
     * Creates two control points and two reference points for the transform.
     */
    public MapContext() {
        // orderControlPoints needs three control points, so with only these two,
        // computeFromControlPoints returns false until another is added.
        DiveCoordinate controlPoint = new DiveCoordinate();
        referenceTransform.controlPoints.add(controlPoint);
        controlPoint = new DiveCoordinate();
        referenceTransform.controlPoints.add(controlPoint);
 
        // computeFromControlPoints writes into reference entries 0 and 1 without adding them, so
        // both must exist.
        DiveCoordinate referencePoint = new DiveCoordinate();
        referenceTransform.referencePoints.add(referencePoint);
        referencePoint = new DiveCoordinate();
        referenceTransform.referencePoints.add(referencePoint);
    }

    /** Looks the name up in the primary source and falls back to the resolver when nothing was found. */
    public Object resolve(StringBuilder tileName) {
        // primarySource has no default, so this throws NullPointerException until it is set.
        Object resolved = this.primarySource.getAndTouch(tileName);
        // The fallback is asked only when the primary result is null.
        if (fallbackResolver != null && resolved == null) {
            resolved = this.fallbackResolver.formatText(this, tileName);
		}
        return resolved;
    }
}
