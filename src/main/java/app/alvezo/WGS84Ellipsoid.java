/*
 * Supplies the WGS84 axis length and flattening, and derives the minor axis from them.
 */
package app.alvezo;

public class WGS84Ellipsoid extends Ellipsoid{
    @Override
    public double semiMajorAxis() {
        return 6378137;
    }

    public double flattening() {
        return 0.0033528106647474805;
    }

    @Override
    public double semiMinorAxis() {
        // Computes a(1/f − 1)f, which simplifies to a(1 − f).
        return semiMajorAxis() * (1 / flattening() - 1) * flattening();
    }

}
