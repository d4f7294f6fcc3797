/*
 * Pairs a GeoPoint, filled by copyFrom, with a LocationInfo; append overwrites the stored point.
 */
package app.map;

import app.alvezo.GeoPoint;

public class RouteSegment {
	public RouteSegment() {
		coordinates = new GeoPoint();
	}

	public RouteSegment(GeoPoint point, LocationInfo coordinate) {
		coordinates = new GeoPoint();
		coordinates.copyFrom(point);
		route = coordinate;
	}

	public void append(GeoPoint point) {
		coordinates.copyFrom(point);
	}

	public GeoPoint coordinates;
	public LocationInfo route;
}
