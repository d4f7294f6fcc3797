/*
 * Projects geographic points to screen pixels and back through a spherical Lambert azimuthal
 * equal-area projection centred on a fixed longitude and latitude. geoToScreen scales the integer
 * coordinates and projects them onto a unit-radius plane in resetPoint, then passes them to the
 * inherited forward transform. screenToGeo runs the inherited inverse transform first and then the
 * inverse projection. Angles are integers holding radians times 10^8.
 */
package app.map;

import android.graphics.Point;

import app.alvezo.DoublePoint;
import app.alvezo.GeoPoint;

public class LambertAzimuthal extends GeoReferencer {
    public double centralLon;
    public double centralLat;
    /**
     * Receives the projected point inside resetPoint, so every projection overwrites it.
     */
    public DoublePoint scratch = new DoublePoint();

    public static String getName() {
        return "Lambert Azimuthual Equal Area";
    }

    /**
     * Both arguments are radians times 10^8; for example 100000000 becomes a centre at 1.0 radian.
     */
    public LambertAzimuthal(int lon, int lat) {
        centralLon = lon;
        centralLon /= 100000000d;
        centralLat = lat;
        centralLat /= 100000000d;
    }

    @Override
    public boolean fitAtOrigin(){
        return super.fitAtOrigin();
    }

    @Override
    public Point geoToScreen(GeoPoint mapPoint, boolean doNotPassThrough, Point margins) {
        if (margins == null) {
            margins = new Point(100, 100);
        }
        DoublePoint pt = new DoublePoint();
        pt.x = mapPoint.longitude;
        pt.y = mapPoint.latitude;
        pt.x = normalizeAngle(pt.x);

        resetPoint(pt);

        super.applyForward(pt);
        pt.copyFrom(pt);

        // The result is the margins argument, or a new point when it was null, with coordinates
        // truncated towards zero.
        margins.x = (int) pt.x;
        margins.y = (int) pt.y;
        return margins;
    }

    @Override
    public void resetPoint(DoublePoint point) {
        point.x = point.x / 100000000d;
        point.y = point.y / 100000000d;

        double sphi1 = Math.sin(centralLat);
        double sphi = Math.sin(point.y);
        double cphi = Math.cos(point.y);
        double cphi1 = Math.cos(centralLat);

        // b is sqrt(2 / (1 + cos of the angular distance from the centre)); at the centre itself
        // this is sqrt(2 / 2) = 1, and both outputs are 0.
        double b = Math.sqrt(2 / (1 + sphi1 * sphi + cphi1 * cphi * Math.cos(point.x - centralLon)));
        scratch.x = b * cphi * Math.sin(point.x - centralLon);
        scratch.y = b * (cphi1 * sphi - sphi1 * cphi * Math.cos(point.x - centralLon));
        point.x = scratch.x;
        point.y = scratch.y;
    }

    @Override
    public GeoPoint screenToGeo(Point margins, boolean doNotPassThrough, GeoPoint mapPoint) {
        if (mapPoint == null) {
            mapPoint = new GeoPoint();
        }
        DoublePoint pt = new DoublePoint();
        mapPoint.latitude = mapPoint.longitude = mapPoint.heading = mapPoint.accuracy = 0;
        pt.x = margins.x;
        pt.y = margins.y;
        pt.copyFrom(super.applyInverse(pt));
        double rho = Math.sqrt(pt.x * pt.x + pt.y * pt.y);
        double c = 2 * Math.asin(rho / 2);

        double sphi = Math.sin(centralLat);
        double cphi = Math.cos(centralLat);

        // A zero radius is the projection centre, where the general formulas would divide by rho,
        // so the centre coordinates are returned directly.
        double lat = rho == 0 ? centralLat : Math.asin(Math.cos(c) * sphi + pt.y * Math.sin(c) * cphi / rho);
        double lon = rho == 0 ? centralLon : centralLon + Math.atan2(pt.x * Math.sin(c), rho * cphi * Math.cos(c) - pt.y * sphi * Math.sin(c));

        mapPoint.latitude = (int) (100000000 * lat);
        mapPoint.longitude = (int) (100000000 * lon);
        return mapPoint;
    }
}
