/*
 * Derives both squared eccentricities of an ellipsoid from the two semi-axes that each subclass
 * supplies, with a as the major axis and b as the minor.
 */
package app.alvezo;

public abstract class Ellipsoid {
    public abstract double semiMinorAxis();
    public abstract double semiMajorAxis();

    public double eccentricitySquared() {
        // Computes (a² − b²) / a², so a sphere gives 0.
        return (semiMajorAxis() * semiMajorAxis()-semiMinorAxis() * semiMinorAxis()) / (semiMajorAxis() * semiMajorAxis());
    }

    public double secondEccentricitySquared() {
        // Computes the same difference as above, divided by b² instead.
        return (semiMajorAxis() * semiMajorAxis()-semiMinorAxis() * semiMinorAxis()) / (semiMinorAxis() * semiMinorAxis());
    }

}
