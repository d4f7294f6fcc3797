/*
 * Four public integer edges of a box, read and written directly.
 */
package app.map;

public class Bounds {
	public int left;
	public int top;
	public int right;
	public int bottom;
}
