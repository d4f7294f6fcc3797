/*
 * Mutable holder for four ints: x, y, width and height, all zero initially.
 */
package app.alvezo;

public class IntQuad {
    public int x;
    public int y;
    public int width;
    public int height;
}
