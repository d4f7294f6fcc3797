/*
 * Converts between GeoPoint coordinates in radians times 1E08 and screen pixels with a spherical
 * Mercator projection anchored at control point 0. computeFromControlPoints must run first,
 * because it sets originY, the Mercator y of that point's latitude, which geoToScreen subtracts
 * from and screenToGeo adds back. In this class scaleSin and scaleCos act as metres per pixel
 * along x and y.
 */
package app.map;

import android.graphics.Point;

import app.alvezo.GeoPoint;

public class OsmProjection extends GeoReferencer{
    
    public double originY;
    public double metersPerDegree;
    public double earthRadius;
    public double pixelsPerDegree;
	
	public OsmProjection(){
    	scaleSin = 0;
    	scaleCos = 0;
    	getProviderName();
        metersPerDegree = 111319.49079327358;
        earthRadius = 6378137.0d;
        // Metres per unit of the stored longitude, since the divisor is 1E08·π/180.
        pixelsPerDegree = metersPerDegree / 1.7453292519943295E06;
	}
	
	public static String getProviderName(){
		return "OSM";
	}
	
	/**
	 * 442,368,000 at zoom 0, halving per level, e.g. 432,000 at zoom 10; zoomForWorldSize inverts
	 * it, truncating to an int.
	 */
	public static int worldSizeForZoom(int zoom) {
		return 5529600 * 80 / (1 << zoom);
	}

	/**
	 * Half of worldSizeForZoom at the same zoom, e.g. 216,000 at zoom 10, which zoomForScale maps
	 * back to 10.0.
	 */
	public static int scaleForZoom(double zoom) {
		return (int)(92160*2400/Math.pow(2, zoom));
	}
	
	public static float zoomForScale(int scale) {
		return (float)(Math.log(2.21184E08f/scale)/Math.log(2));
	}
	
	public static int zoomForWorldSize(int worldSize) {
		return (int)(Math.log(4.42368E08/worldSize)/Math.log(2));
	}
	
	public OsmProjection(double scaleSin, double scaleCos){
		this.scaleSin = scaleSin;
    	this.scaleCos = scaleCos;
    	getProviderName();
        metersPerDegree = 111319.49079327358;
        earthRadius = 6378137.0d;
        pixelsPerDegree = metersPerDegree / 1.7453292519943295E06;
	}
	
	@Override
	public boolean computeFromControlPoints(int width, int height) {
		boolean result = true;
		// Mercator y of the first control point's latitude
		originY = controlPoints.get(0).geoY/1.7453292519943295E06*Math.PI;
		originY = originY/180.0;
		// ln(tan φ + sec φ) equals the ½·ln((1+sin φ)/(1−sin φ)) used in geoToScreen, so control
		// point 0's latitude maps to a y offset of 0.
		originY = Math.log(Math.tan(originY) + 1 / Math.cos(originY));
		
		// Needs originY set above; control point 1's geo coordinates become those of its pixel x
		// on screen row 0, while its pixelY stays.
		Point screenPoint = new Point(controlPoints.get(1).pixelX, 0);
		GeoPoint coordinates = screenToGeo(screenPoint);
		controlPoints.get(1).geoX = coordinates.longitude;
		controlPoints.get(1).geoY = coordinates.latitude;
		
		referencePoints.get(0).pixelX = controlPoints.get(0).pixelX;
		referencePoints.get(0).pixelY = controlPoints.get(0).pixelY;
		referencePoints.get(0).geoX = controlPoints.get(0).geoX;
		referencePoints.get(0).geoY = controlPoints.get(0).geoY;

		referencePoints.get(1).pixelX = controlPoints.get(1).pixelX;
		referencePoints.get(1).pixelY = controlPoints.get(1).pixelY;
		referencePoints.get(1).geoX = controlPoints.get(1).geoX;
		referencePoints.get(1).geoY = controlPoints.get(1).geoY;
		deltaPixelX = referencePoints.get(0).pixelX - referencePoints.get(1).pixelX;
		deltaPixelY = referencePoints.get(0).pixelY - referencePoints.get(1).pixelY;
		deltaGeoX = referencePoints.get(0).geoX - referencePoints.get(1).geoX;
		deltaGeoY = referencePoints.get(0).geoY - referencePoints.get(1).geoY;
		if(deltaPixelX != 0 && deltaPixelY != 0 && deltaGeoX != 0 && deltaGeoY != 0){
			result = true;
		}
		errorTerm = 0;
		pixelScale = (controlPoints.get(0).geoY + controlPoints.get(1).geoY) >> 1;
		pixelScale = Math.cos(pixelScale/ 1E08);
		pixelScale = pixelScale * scaleSin;
		coordinates.longitude = referencePoints.get(0).geoX;
		coordinates.latitude = referencePoints.get(0).geoY;
		Point point1 = geoToScreen(coordinates);
		coordinates.latitude = referencePoints.get(1).geoY;
		Point point2 = geoToScreen(coordinates);
		pixelScale = referencePoints.get(1).geoY - referencePoints.get(0).geoY;
		// 0.06378137 is earthRadius/1E08, turning a latitude span in radians×1E08 into metres, so
		// pixelScale becomes metres per vertical pixel; with a zero pixel span it stays in metres.
		pixelScale = pixelScale * 0.06378137;
		if(point2.y - point1.y != 0){
		    pixelScale = pixelScale / (point2.y - point1.y);
		}
		return result;
	}
	
	@Override
	public double pixelScaleAt(int x, int y) {
		// y is read as a latitude in radians×1E08: 0 returns the stored pixelScale, otherwise
		// scaleSin times cos(latitude), e.g. 104719755 (60°) gives half of scaleSin.
		double result = y;
		if(result == 0){
			result = pixelScale;
		}
		else{
			result = result / 1E08;
			result = Math.cos(result);
			result = result * scaleSin;
		}
		return result;
	}
	
	@Override
    public Point geoToScreen(GeoPoint location, boolean transform, Point screenPoint) {
		double d;
		float a;
		if(screenPoint == null){
			screenPoint = new Point(100,100);
		}
		// Longitude offset in metres, then pixels through scaleSin; the float casts keep about
		// seven significant digits.
		d = (float)(location.longitude - controlPoints.get(0).geoX);
		d = (float)(d * pixelsPerDegree);
		d = d / scaleSin;
		a = (float)d;
		screenPoint.x = controlPoints.get(0).pixelX + (int)a;
		d = (float)location.latitude;
		d = (float)(d / 1E08);
		d = Math.sin(d);
		d = ((double)1 + d)/(1 - d);
		d = Math.log(d) * 0.5f;
		a = (float)d;
		d = originY;
		d = (float)(d - a);
		// Mercator y is subtracted from originY, so screen y grows southward.
		d = (float)(d * earthRadius);
		d = d / scaleCos;
		screenPoint.y = controlPoints.get(0).pixelY +  (int)(float)d;
        return screenPoint;

    }

	@Override
    public GeoPoint screenToGeo(Point screenPoint, boolean transform, GeoPoint geoPoint) {
		if(geoPoint == null){
			geoPoint = new GeoPoint();
		}
		double divisor = 1;
		if(transform){
			divisor = 100;
		}
		geoPoint.longitude = 0;
		geoPoint.latitude = 0;
		geoPoint.heading = 0;
		geoPoint.accuracy = 0;
	    double distance;
	    // Pixel offset times scaleSin gives metres, then stored longitude units; transform true
	    // divides this offset and the latitude by 100.
	    distance = (screenPoint.x - controlPoints.get(0).pixelX) * scaleSin;
	    distance = distance * 1.7453292519943295E06 / metersPerDegree / divisor;
	    geoPoint.longitude = (int)distance + controlPoints.get(0).geoX;
	    distance = controlPoints.get(0).pixelY - screenPoint.y;
	    distance = distance * scaleCos ;
	    // metersPerDegree·180/π equals earthRadius, so this yields Mercator y in radians;
	    // atan(sinh) inverts it, and control point 0's pixel row returns its latitude.
	    distance = distance * Math.PI / metersPerDegree / 180;
	    distance = distance + originY;
	    distance = Math.sinh(distance);
	    distance = Math.atan(distance);
	    distance = distance * 1E08;
	    geoPoint.latitude = (int)(distance / divisor);
		return geoPoint;
	}

}
