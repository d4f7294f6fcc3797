/*
 * Projects geographic points to screen pixels and back through a Lambert conformal conic
 * projection defined by an origin and two standard parallels. The constructor derives the cone
 * constant, the scale factor and the origin radius once. resetPoint uses them to map radians onto
 * the cone plane, and screenToGeo inverts that mapping after the inherited inverse transform. The
 * tmp point is shared by both directions and is overwritten on every call.
 */
package app.map;

import android.graphics.Point;

import app.alvezo.DoublePoint;
import app.alvezo.GeoPoint;

public class LambertConformalConic extends GeoReferencer {
    public double lon0;
    public double lat0;
    public double stdLat1;
    public double stdLat2;
    public DoublePoint tmp = new DoublePoint();
    public double scaleC;
    public double rho0;
    public double cone;


    public DoublePoint out = new DoublePoint();

    public static String getName() {
        return "Lambert Conformal Conic";
    }

    public LambertConformalConic(int originLon, int originLat, int parallel1, int parallel2) {
        lon0 = originLon;
        lon0 /= 100000000d;
        lat0 = originLat;
        lat0 /= 100000000d;

        stdLat1 = parallel1;
        stdLat1 /= 100000000d;

        stdLat2 = parallel2;
        stdLat2 /= 100000000d;

        // cone is the log ratio of the parallels' cosines over the log ratio of their tan(pi/4 +
        // lat/2) values; the two standard parallels have to differ, or both logarithms are zero.
        cone = Math.log(Math.cos(stdLat1) / Math.cos(stdLat2)) / Math.log(Math.tan((Math.PI / 4d + stdLat2 / 2d)) / Math.tan((Math.PI / 4d + stdLat1 / 2d)));
        scaleC = Math.cos(stdLat1) / Math.pow(Math.tan(Math.PI / 4d + stdLat1 / 2d), cone);
        // rho0 is the radius that resetPoint gives the origin latitude, so the origin itself
        // projects to (0, 0) before the inherited transform.
        rho0 = scaleC * Math.pow(1d / Math.tan((Math.PI / 4d + lat0 / 2d)), cone);
        cone = Math.log(Math.cos(stdLat2) / Math.cos(stdLat1)) / Math.log(Math.tan((Math.PI / 4d + stdLat1 / 2d)) / Math.tan((Math.PI / 4d + stdLat2 / 2d)));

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


        tmp.x = mapPoint.longitude;
        tmp.y = mapPoint.latitude;


        tmp.x = normalizeAngle(tmp.x);

        resetPoint(tmp);
        super.applyForward(tmp);
        tmp.copyFrom(tmp);

        margins.x = (int) tmp.x;
        margins.y = (int) tmp.y;
        return margins;
    }

    @Override
    public void resetPoint(DoublePoint point) {
        point.x = point.x / 100000000d;
        point.y = point.y / 100000000d;
        // r is scaleC times cot(pi/4 + lat/2) raised to cone, and the longitude offset is
        // multiplied by cone to give the angle around the apex.
        double r = scaleC * Math.pow(1d / Math.tan((Math.PI / 4d + point.y / 2d)), cone);
        out.x = r * Math.sin(cone * (point.x - lon0));
        out.y = rho0 - r * Math.cos(cone * (point.x - lon0));
        point.x = out.x;
        point.y = out.y;

    }

    @Override
    public GeoPoint screenToGeo(Point margins, boolean doNotPassThrough, GeoPoint mapPoint) {
        if (mapPoint == null) {
            mapPoint = new GeoPoint();
        }
        mapPoint.latitude = mapPoint.longitude = mapPoint.heading = mapPoint.accuracy = 0;

        tmp.x = margins.x;
        tmp.y = margins.y;
        tmp.copyFrom(super.applyInverse(tmp));

        double r = Math.sqrt(tmp.x * tmp.x + (rho0 - tmp.y) * (rho0 - tmp.y));
        double t1 = cone;
        double t2 = Math.atan(tmp.x / (rho0 - tmp.y));

        // Inverts the radius formula of resetPoint: a point at the origin has r = rho0, which
        // gives back lat0, and with tmp.x = 0 it gives back lon0.
        double newLat = (2d * Math.atan(Math.pow(scaleC / r, 1d / t1))) - Math.PI / 2d;
        double newLon = lon0 + t2 / cone;
        mapPoint.latitude = (int) (newLat * 100000000d);
        mapPoint.longitude = (int) (newLon * 100000000d);


        return mapPoint;
    }
}
