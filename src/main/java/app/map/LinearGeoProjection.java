/*
 * Maps between screen pixels and geographic coordinates by linear interpolation between two
 * control points, scaling longitude and latitude independently. computeFromControlPoints must run
 * first: it copies the first two control points into referencePoints and derives the pixel and geo
 * spans that geoToScreen and screenToGeo scale by. The fit has no rotation, and errorTerm is set
 * to zero.
 */
package app.map;

import android.graphics.Point;

import app.alvezo.GeoPoint;

public class LinearGeoProjection extends GeoReferencer {


	@Override
	public boolean computeFromControlPoints(int scale, int flags) {
		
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

		boolean result = false;

		// The fit succeeds only when the two points differ on every axis, because each span later
		// serves as a divisor.
		if (deltaPixelX != 0 && deltaPixelY != 0 && deltaGeoX != 0
				&& deltaGeoY != 0) {
			result = true;
		}

		/* metres per pixel: latitude span (1e-8 rad units) times the earth radius, divided by the pixel span */
		this.pixelScale = deltaGeoY;
		this.pixelScale *= 0.06378137;
		if (this.deltaPixelY != 0) {
			this.pixelScale /= this.deltaPixelY;
		}
		
		this.errorTerm = 0;
		
		return result;
	}

	@Override
	public Point geoToScreen(GeoPoint coordinate, boolean fractional,
			Point screenPosition) {
		if (screenPosition == null)
			screenPosition = new Point(100, 100);
		double scale = 1;
		// Fractional mode multiplies the offset by 100, which yields positions in hundredths of a
		// pixel.
		if (fractional)
			scale = 100;
		if (this.deltaGeoX != 0 && this.deltaGeoY != 0) {
			screenPosition.x = controlPoints.get(0).pixelX
					+ (int) ((double) (coordinate.longitude - controlPoints
							.get(0).geoX) * (double) deltaPixelX / (double) deltaGeoX * scale);
			screenPosition.y = controlPoints.get(0).pixelY
					+ (int) ((double) (coordinate.latitude - controlPoints
							.get(0).geoY) * (double) deltaPixelY / (double) deltaGeoY * scale);
		}
		return screenPosition;
	}

	@Override
	public GeoPoint screenToGeo(Point point, boolean fractional,
			GeoPoint coordinate) {
		if (coordinate == null)
			coordinate = new GeoPoint();
		double scale = 1;
		if (fractional)
			scale = 100;
		// The fields are zeroed first, so a degenerate fit returns the origin instead of whatever
		// the reused object held.
		coordinate.longitude = 0;
		coordinate.latitude = 0;
		coordinate.heading = 0;
		coordinate.accuracy = 0;
		if (this.deltaPixelX != 0 && this.deltaPixelY != 0) {
			coordinate.longitude = controlPoints.get(0).geoX
					+ (int) ((double) (point.x - controlPoints.get(0).pixelX)
							* (double) deltaGeoX / (double) deltaPixelX / scale);
			coordinate.latitude = controlPoints.get(0).geoY
					+ (int) ((double) (point.y - controlPoints.get(0).pixelY)
							* (double) deltaGeoY / (double) deltaPixelY / scale);
		}
		return coordinate;
	}

	public static String getDatumName() {
		String s = "WGS84";
		return s;
	}
}
