package app.map;

/**
 * Simple class that represents bounds.
 */
public final class IntBounds {
	/**
	 * Nothing here keeps xMin ≤ xMax or yMin ≤ yMax.
	 */
	public int xMin;
	public int yMin;
	public int xMax;
	public int yMax;
}
