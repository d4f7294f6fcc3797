/*
 * Converts between geographic positions stored as radians times 1e8 and screen pixels, putting a
 * Mercator latitude stretch on top of the transform that the GeoReferencer base fits. geoToScreen
 * normalizes the longitude, then resetPoint shifts it by the origin and stretches the latitude,
 * and the base forward transform finishes the job. screenToGeo runs the base inverse, undoes the
 * stretch and adds the origin back. Every call reuses forwardPoint and inversePoint as scratch
 * points.
 */
package app.map;

import app.alvezo.DoublePoint;
import app.alvezo.GeoPoint;

public class EquirectProjection extends GeoReferencer {

    public DoublePoint forwardPoint = new DoublePoint();
    public DoublePoint inversePoint = new DoublePoint();
    public double originLongitude, originLatitude;
    public boolean hemisphere = false;

    public EquirectProjection(int lon2, int lat2, boolean isHemisphere) {
        super();
        hemisphere = isHemisphere;
        getName();
        // The origin arrives as radians times 1e8 and is kept in plain radians.
        originLongitude = lon2; originLongitude/=1E08;
        originLatitude = lat2; originLatitude/=1E08;
    }

    @Override
    public boolean computeFromControlPoints(int w, int h){

        // Without the hemisphere flag, the base computation runs with a 0 x 0 area instead of the
        // four corner points below.
        if (!hemisphere) return super.computeFromControlPoints(0, 0);

        // control points at the corners of the w x h area
        sortAndPrune(0, 0, 0);
        sortAndPrune(1, w, h);
        sortAndPrune(2, w, 0);
        sortAndPrune(3, 0, h);

        computeSimpleTransform();
        computeScale();
        return true;
    }

    @Override
    public void resetPoint(DoublePoint point){
        point.x/=1E08;
        point.y/=1E08;
        point.y -= originLatitude;
        point.x -= originLongitude;
        // Mercator stretch: a latitude equal to the origin's gives ln(tan(π/4)) = 0, so the point
        // stays on the origin row.
        point.y = Math.log(Math.tan(point.y/2 + Math.PI/4));
    }

    public static String getName(){
        return "Mercator";
    }

    public void computeScale(){
        long dx=controlPoints.get(0).pixelX-controlPoints.get(1).pixelX;
        pixelScale = (long)(controlPoints.get(0).geoX-controlPoints.get(1).geoX);
        pixelScale*=0.06378137;
        // If control points 0 and 1 share a pixel x, pixelScale keeps the undivided product rather
        // than dividing by zero.
        if (dx!=0)
            pixelScale/=(double)dx;
        errorTerm = 0d;
    }

    @Override
    public android.graphics.Point geoToScreen(GeoPoint pos, boolean relief, android.graphics.Point pt) {
        // A null pt is replaced by a new Point, so callers can pass null and use the return value.
        if (pt==null) pt = new android.graphics.Point(100,100);

        forwardPoint.x = pos.longitude;
        forwardPoint.y = pos.latitude;
        forwardPoint.x = normalizeAngle(forwardPoint.x);
        resetPoint(forwardPoint);
        super.applyForward(forwardPoint);
        forwardPoint.copyFrom(forwardPoint);
        pt.x=(int)forwardPoint.x;
        pt.y=(int)forwardPoint.y;

        return pt;
    }

    @Override
    public GeoPoint screenToGeo(android.graphics.Point screen, boolean relief, GeoPoint pos) {
        if (pos==null) pos=new GeoPoint();
        pos.longitude=0;
        pos.latitude=0;
        pos.heading=0;
        pos.accuracy=0;
        inversePoint.x = screen.x; inversePoint.y = screen.y;
        inversePoint.copyFrom(super.applyInverse(inversePoint));
        // atan(sinh(y)) undoes the stretch from resetPoint; y = 0 maps back to latitude 0 before
        // the origin is added.
        pos.latitude = (int)((Math.atan(Math.sinh(inversePoint.y)) + originLatitude) * 1E08);
        pos.longitude = (int)((inversePoint.x + originLongitude) * 1E08);
        return pos;
    }
}
