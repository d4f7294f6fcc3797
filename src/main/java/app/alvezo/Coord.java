/*
 * Mutable pair of doubles; GeoConverter keeps longitude or easting in x, latitude or northing in
 * y.
 */
package app.alvezo;

public class Coord {

    public double x;
    public double y;
    
    public Coord() {
    }
}
