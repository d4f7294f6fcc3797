package app.alvezo;

/**
 * Combines three float values into one fixed-point int.
 */
public class CoordHasher {
    /**
     * Weights the three values as degrees, arc minutes and arc seconds
     * and scales the sum to radians times 1e8.
     * @param degrees	degrees
     * @param minutes	arc minutes
     * @param seconds	arc seconds
     * @return the combined value
     */
    public static final int combine(float degrees, float minutes, float seconds) {
	// Each weight is radians times 1e8 per unit, for example 1745329.25 per degree. The int cast
	// truncates toward zero.
	return (int)((degrees) * 1.7453292519943295E06 + (minutes) * 29088.820866572158 + (seconds) * 484.8136811095359);
    }
}
