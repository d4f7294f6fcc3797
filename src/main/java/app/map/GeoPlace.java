/*
 * Plain holder for a geocoded place's name, country and coordinate.
 */
package app.map;

import app.alvezo.GeoPoint;

public class GeoPlace {

	public GeoPlace() {
		name = "";
		countryName = "";
		coordinate = new GeoPoint();
	}
	
	public String name;
	public String countryName;
	public GeoPoint coordinate;
	
}
