/*
 * Map object that pairs a bounds rectangle with a UtmProjection and judges how well it covers the
 * camera's view. measure builds a window around the camera center from the zoom and the parent's
 * size, clips bounds to it and returns the overlap converted back to screen pixels; it returns 0
 * when the projected view corners fall outside the parent. priorityOf turns a zoom into an offset
 * from this object's own zoom within a range derived from it. update uses both to recenter the
 * camera and register the object with the parent. tmpLocation, tmpTransform, projectedPoint and
 * edgePoints are scratch state shared by these methods, so calls must not run concurrently.
 */
package app.map;

import android.graphics.Point;
import android.graphics.Rect;
import app.alvezo.CoordinateParts;
import app.alvezo.GeoPoint;
import app.alvezo.PathUtil;
import app.alvezo.TimeUtil;

public class MeasureOverlay extends MapObject {
    public GeoReferencer projection;

    /**
     * Only the length (6) and the first entry (8) are read here; they set the lower and upper zoom
     * limits.
     */
    public static final short[] ZOOM_STEPS = new short[] {
            8, 4, 2, 1, 2, 4
    };

    public GeoPoint tmpLocation = new GeoPoint();
    public CoordinateParts tmpTransform = new CoordinateParts();
    public Point projectedPoint = new Point();
    public Point startPoint = new Point();
    public Point endPoint = new Point();

    public Object tag = null;

    /**
     * Local timestamps bounding isInTimeWindow; 0 leaves that side open.
     */
    public int startAt = 0, endAt = 0;
    public int zoomLevel = 0;

    public double angle = 0;
    public int state = 0;
    public boolean active = false;
    public boolean visible2 = false;
    /** A transparent layer drawn over the active map (tile folders "OSMOvly...", online overlays). */
    public boolean isOverlay = false;
    public int precision = 100;

    public Point origin = null;
    public Point[] edgePoints = new Point[2];
    public Point[] handlePoints = new Point[3];
    public Rect bounds2 = new Rect();

    public int viewWidth, viewHeight;

    /**
     * Point arrays start filled with null, so each slot is allocated before resetHandle or measure
     * writes into it.
     */
    public MeasureOverlay() {
        super();
        typeId = 0;

        edgePoints[0] = new Point();
        edgePoints[1] = new Point();

        handlePoints[0] = new Point();
        handlePoints[1] = new Point();
        handlePoints[2] = new Point();
        label = PathUtil.defaultLabel();

        projection = new UtmProjection();
        new UtmProjection();

        resetHandle(0);
        resetHandle(1);
        resetHandle(2);
    }

    @Override
    public void setName(String name) {
        super.setName(name);
    }

    @Override
    public void attach(MapFragment parent) {
        super.attach(parent);
    }

    @Override
    public boolean detach(MapFragment parent) {
        return super.detach(parent);
    }

    /**
     * Maps the screen corners (0,0) and (viewWidth, viewHeight) back to geographic coordinates,
     * storing longitudes as left/right and latitudes as top/bottom. viewWidth and viewHeight must
     * be set first.
     */
    public void updateClipRect() {
        GeoPoint geoPoint = new GeoPoint();
        Point tmpPoint = new Point();

        tmpPoint.set(0, 0);
        geoPoint = projection.screenToGeo(tmpPoint);
        bounds.left = geoPoint.longitude;
        bounds.top = geoPoint.latitude;

        tmpPoint.set(viewWidth, viewHeight);
        geoPoint = projection.screenToGeo(tmpPoint);
        bounds.right = geoPoint.longitude;
        bounds.bottom = geoPoint.latitude;
    }

    /**
     * With zoom 1200 the range is 1200 / 6 - 1 = 199 (integer division) up to 1200 * 8 = 9600.
     */
    public int getMinPosition(MapFragment parent) {
        return zoom / ZOOM_STEPS.length - 1;
    }

    public int getMaxPosition(MapFragment parent) {
        return zoom * ZOOM_STEPS[0];
    }

    /**
     * Sets zoom from the projection's scale at its origin, so scale 0.5 gives 2200. It then
     * projects two points at the first control point's longitude, one at the higher and one at the
     * lower of the two control latitudes.
     */
    public void computeAngle() {
        GeoPoint pointAtAngle = new GeoPoint();

        zoom = (int)((projection.scaleAtOrigin() * 44.0 * 100.0));
        pointAtAngle.longitude = projection.controlPoints.get(0).geoX;
        int maxLat = projection.controlPoints.get(0).geoY;
        int minLat = projection.controlPoints.get(1).geoY;
        pointAtAngle.latitude = maxLat > minLat? maxLat : minLat;
        edgePoints[0] = projection.geoToScreen(pointAtAngle, false, edgePoints[0]);
        pointAtAngle.latitude = maxLat > minLat? minLat : maxLat;
        edgePoints[1] = projection.geoToScreen(pointAtAngle, false, edgePoints[1]);
        // The x difference is the first atan2 argument, so a line vertical on screen gives 0 when
        // the higher-latitude point has the larger y and pi when it has the smaller.
        angle = Math.atan2(edgePoints[0].x - edgePoints[1].x, edgePoints[0].y - edgePoints[1].y);
    }

    /**
     * Returns how far zoom is above this object's zoom, or Integer.MIN_VALUE outside the allowed
     * range. With zoom 1200, 1500 gives 300 and 100 gives MIN_VALUE.
     */
    @Override
    public int priorityOf(MapFragment parent, int zoom) {

        if (zoom >= getMinPosition(parent) && zoom <= getMaxPosition(parent))
            zoom -= this.zoom;
        else
            zoom = Integer.MIN_VALUE;

        return zoom;
    }

    /**
     * Uses the camera position when the parent is active and its target otherwise. Reports whether
     * the projected view rectangle overlaps the parent's width and height.
     */
    public boolean isHitAt(MapFragment parent, int zoom) {
        startPoint.set(0, 0);
        endPoint.set(viewWidth, viewHeight);
        if (measure(parent, parent.cameraState, zoom, parent.isActive()) == 0)
            return false;

        if (parent.isActive()) {
            tmpLocation.longitude = parent.cameraState.positionX;
            tmpLocation.latitude = parent.cameraState.positionY;
        }
        else {
            tmpLocation.longitude = parent.cameraState.targetX;
            tmpLocation.latitude = parent.cameraState.targetY;
        }

        // Easting, northing, zone and band are stored in the heading, accuracy, sequence and
        // status fields; zone and band are narrowed to short.
        tmpTransform.set(tmpLocation.latitude, tmpLocation.longitude);
        tmpLocation.heading = tmpTransform.getEasting();
        tmpLocation.accuracy = tmpTransform.getNorthing();
        tmpLocation.sequence = (short)tmpTransform.getZone();
        tmpLocation.status = (short)tmpTransform.getBand();
        projectedPoint = projection.geoToScreen(tmpLocation, projectedPoint);

        startPoint = parent.computeScreenPoint(startPoint, this, false, zoom, projectedPoint, startPoint);
        endPoint = parent.computeScreenPoint(endPoint, this, false, zoom, projectedPoint, endPoint);
        return startPoint.x < parent.width && endPoint.x >= 0 && endPoint.y < parent.height && startPoint.y >= 0;
    }

    /**
     * With startAt 1000 and endAt 0, any time from 1000 on lies inside the window.
     */
    public boolean isInTimeWindow() {
        if (startAt != 0 && TimeUtil.currentLocalTimestamp() < startAt)
            return false;

        return endAt == 0 || endAt >= TimeUtil.currentLocalTimestamp();

    }

    public boolean isCalibrated() {
        return projection.deltaGeoX != 0 && projection.deltaGeoY != 0;
    }

    public GeoReferencer getProjection(MapFragment parent) {
        return projection;
    }

    public void resetHandle(int handleId) {
        handlePoints[handleId].x = -1000000000;
    }

    @Override
    public double measure(MapFragment parent, CameraState state, int zoom, boolean rightHandSide) {
        int d, centerX, centerY, _left, _right, _top, _bottom;
        double w, h;

        float latitude;

        // The rightHandSide flag selects the camera position over its center; callers pass
        // parent.isActive().
        centerX = rightHandSide? state.positionX : state.centerX;
        centerY = rightHandSide? state.positionY : state.centerY;

        tmpLocation.longitude = centerX;
        tmpLocation.latitude = centerY;

        tmpTransform.set(centerY, centerX);
        tmpLocation.heading = tmpTransform.getEasting();
        tmpLocation.accuracy = tmpTransform.getNorthing();
        tmpLocation.sequence = (short) tmpTransform.getZone();
        tmpLocation.status = (short) tmpTransform.getBand();
        projectedPoint = projection.geoToScreen(tmpLocation, projectedPoint);

        edgePoints[0].x = edgePoints[0].y = 0;
        edgePoints[1].x = viewWidth;
        edgePoints[1].y = viewHeight;
        edgePoints[0] = parent.computeScreenPoint(edgePoints[0], this, false, 0, projectedPoint, edgePoints[0]);
        edgePoints[1] = parent.computeScreenPoint(edgePoints[1], this, false, 0, projectedPoint, edgePoints[1]);

        // Half-width of the window in camera units is zoom times half the parent width, divided by
        // the latitude cosine factor. The half-height uses a fixed divisor instead.
        w = zoom;
        w *= parent.width / 2;
        latitude = (float) centerY;
        w /= GeoReferencer.scaledCosine(latitude);

        d = (int)w;
        _left = centerX - d;
        _right = centerX + d;

        h = parent.height / 2;
        h *= zoom;
        h /= 279.0;
        d = (int)h;
        _top = centerY - d;
        _bottom = centerY + d;

        // Returns 0 when the projected view corners leave the parent's area.
        if (edgePoints[0].x > parent.width || edgePoints[1].x < 0 || edgePoints[0].y < 0 || edgePoints[1].y > parent.height)
            return 0;

        // Clips bounds to the window one axis at a time; bounds must use the same units as the
        // camera coordinates for these comparisons to hold.
        if (bounds.left > _left && bounds.right < _right)
            w = (double)(bounds.right - bounds.left);
        else if (bounds.left > _left && bounds.right >= _right)
            w = (double)(_right - bounds.left);
        else if (bounds.left <= _left && bounds.right < _right)
            w = (double)(bounds.right - _left);
        else if (bounds.left <= _left && bounds.right >= _right)
            w = (double)(_right - _left);
        else
            w = 1.0;

        if (bounds.top > _top && bounds.bottom < _bottom)
            h = (double)(bounds.bottom - bounds.top);
        else if (bounds.top > _top && bounds.bottom >= _bottom)
            h = (double)(_bottom - bounds.top);
        else if (bounds.top <= _top && bounds.bottom < _bottom)
            h = (double)(bounds.bottom - _top);
        else if (bounds.top <= _top && bounds.bottom >= _bottom)
            h = (double)(_bottom - _top);
        else
            h = 1.0;

        // Undoes the window scaling so the result is in screen pixels. Bounds covering the whole
        // window give about parent.width * parent.height, and bounds covering half its width give
        // about half that.
        w *= GeoReferencer.scaledCosine(latitude);
        w /= (double)zoom;
        h *= 279.0;
        h /= (double)zoom;

        return w * h;
    }

    /**
     * Always projects the camera target. The y test is reversed against x: the point must be at or
     * above endPoint.y and at or below startPoint.y.
     */
    public boolean containsPoint(MapFragment parent, Point point) {
        startPoint.set(0, 0);
        endPoint.set(viewWidth, viewHeight);
        if (measure(parent, parent.cameraState, parent.cameraState.scale, parent.isActive()) == 0)
            return false;

        tmpLocation.longitude = parent.cameraState.targetX;
        tmpLocation.latitude = parent.cameraState.targetY;
        tmpTransform.set(tmpLocation.latitude, tmpLocation.longitude);
        tmpLocation.heading = tmpTransform.getEasting();
        tmpLocation.accuracy = tmpTransform.getNorthing();
        tmpLocation.sequence = (short)tmpTransform.getZone();
        tmpLocation.status = (short)tmpTransform.getBand();
        projectedPoint = projection.geoToScreen(tmpLocation, projectedPoint);

        startPoint = parent.computeScreenPoint(startPoint, this, false, 0, projectedPoint, startPoint);
        endPoint = parent.computeScreenPoint(endPoint, this, false, 0, projectedPoint, endPoint);
        return point.x >= startPoint.x && point.x <= endPoint.x && point.y <= startPoint.y && point.y >= endPoint.y;
    }

    /**
     * When restoring the view and the object does not cover it, the camera's target and center
     * move to the midpoint of the first two control points. >> 1 floors, so x values 100 and 201
     * give 150.
     */
    public void update(MapFragment parent, boolean restoreView) {
        if (restoreView) {
            if (measure(parent, parent.cameraState, zoom, parent.isActive()) == 0) {
                parent.setNavMode(0);
                parent.cameraState.targetX = parent.cameraState.centerX = (projection.controlPoints.get(0).geoX + projection.controlPoints.get(1).geoX) >> 1;
                parent.cameraState.targetY = parent.cameraState.centerY = (projection.controlPoints.get(0).geoY + projection.controlPoints.get(1).geoY) >> 1;
            }
        }

        // Whether priorityOf returns MIN_VALUE decides if the parent sets this map on or off; a
        // redraw is requested in both cases.
        if (priorityOf(parent, parent.cameraState.scale) != Integer.MIN_VALUE)
            parent.setMap((MapObject)this, true);
        else
            parent.setMap((MapObject)this, false);

        parent.requestRedraw();
    }

    @Override
    public void draw(MapFragment parent, Rect sector) { }
}
