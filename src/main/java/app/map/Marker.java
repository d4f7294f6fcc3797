/*
 * Pairs a name with a GeoPoint fix that starts as a new, empty GeoPoint.
 */
package app.map;

import app.alvezo.GeoPoint;

public class Marker {
    public GeoPoint fix = new GeoPoint();
    public String name;

    public Marker(String name) {
        this.name = name;
    }
}
