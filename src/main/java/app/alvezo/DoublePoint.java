/*
 * Mutable pair of doubles; copyFrom overwrites both from a non-null point.
 */
package app.alvezo;

public class DoublePoint {
    public double x;
    public double y;
    
    public void copyFrom(DoublePoint pal) {
        x = pal.x;
        y = pal.y;
    }
}
