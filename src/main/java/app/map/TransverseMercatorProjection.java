/*
 * Maps GeoPoint coordinates in radians times 1E08 to screen pixels through a spherical transverse
 * Mercator projection about centralMeridian and originLatitude, and back. resetPoint projects in
 * place into earth-radius units before the base class's applyForward. screenToGeo calls
 * applyInverse first and then applies the inverse formulas.
 */
package app.map;

import android.graphics.Point;

import app.alvezo.DoublePoint;
import app.alvezo.GeoPoint;

public class TransverseMercatorProjection extends GeoReferencer{

	public double centralMeridian;
    public double originLatitude;
	public DoublePoint projected;
	
	public TransverseMercatorProjection(int centralMeridian, int originLatitude){
		projected = new DoublePoint();
		getProviderName();
		this.centralMeridian = centralMeridian;
		// Arguments arrive as radians×1E08; dividing stores plain radians.
		this.centralMeridian = this.centralMeridian / 1E08;
		this.originLatitude = originLatitude;
		this.originLatitude = this.originLatitude / 1E08;
	}
	
	public static String getProviderName(){
		return "Transverse Mercator";
	}
	
	@Override
	public boolean computeFromControlPoints(int width, int height) {
		boolean result = super.computeFromControlPoints(width, height);
		GeoPoint coordinates = new GeoPoint();
		
		// Only after a successful base fit: the span along one meridian times earthRadius/1E08,
		// over its pixel span, gives metres per vertical pixel.
		if(result == true){
			coordinates.longitude = referencePoints.get(0).geoX;
			coordinates.latitude = referencePoints.get(0).geoY;
			Point point1 = geoToScreen(coordinates);
			coordinates.latitude = referencePoints.get(1).geoY;
			Point point2 = geoToScreen(coordinates);
			pixelScale = referencePoints.get(1).geoY - referencePoints.get(0).geoY;
			pixelScale = pixelScale * 0.06378137;
			if(point2.y - point1.y != 0){
			    pixelScale = pixelScale / (point2.y - point1.y);
			}
		}
		return result;
	}
	
@Override
public void resetPoint(DoublePoint point){

	point.x = point.x / 1E08;
	point.y = point.y / 1E08;
	// On the central meridian b is 0, so x is 0 and y is latitude minus originLatitude; every call
	// reuses the projected field as scratch space.
	double b = Math.cos(point.y)*Math.sin(point.x - centralMeridian);
	// atanh(b) written as a logarithm; it becomes infinite where b is ±1, on the equator 90° from
	// the central meridian.
	projected.x = Math.log((1 + b) / (1 - b)) / 2;
	projected.y = Math.tan(point.y) / Math.cos(point.x - centralMeridian);
	projected.y = Math.atan(projected.y) - originLatitude;
	point.x = projected.x;
	point.y = projected.y;
}

@Override
public Point geoToScreen(GeoPoint location, boolean transform, Point screenPoint) {
	if(screenPoint == null){
		screenPoint = new Point(100, 100);
	}
	DoublePoint point = new DoublePoint();
	point.x = location.longitude;
	point.y = location.latitude;
	point.x = normalizeAngle(point.x);
	resetPoint(point);
	super.applyForward(point);
	point.copyFrom(point);
	screenPoint.x = (int)point.x;
	screenPoint.y = (int)point.y;
    return screenPoint;
}

@Override
public GeoPoint screenToGeo(Point coordinates, boolean transform, GeoPoint geoPoint) {
	if(geoPoint == null){
		geoPoint = new GeoPoint();
	}
	DoublePoint xy = new DoublePoint();
	geoPoint.longitude = 0;
	geoPoint.latitude = 0;
	geoPoint.heading = 0;
	geoPoint.accuracy = 0;
	xy.x = coordinates.x;
	xy.y = coordinates.y;
	xy.copyFrom(super.applyInverse(xy));
	xy.y = xy.y + originLatitude;
	// With D the y value plus originLatitude, latitude is asin(sin D / cosh x) and the longitude
	// offset is atan(sinh x / cos D), which keeps it within ±90°; both return as radians×1E08.
	double latitude = Math.sin(xy.y) / Math.cosh(xy.x);
	latitude = Math.asin(latitude);
	geoPoint.latitude = (int)(latitude * 1E08);
	xy.x = Math.sinh(xy.x) / Math.cos(xy.y);
	xy.x = Math.atan(xy.x);
	xy.x = xy.x + centralMeridian;
	xy.x = xy.x * 1E08;
	geoPoint.longitude = (int)xy.x;
	return geoPoint;
}

}
