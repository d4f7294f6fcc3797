/*
 * Mutable int bounds: a width and height plus left, top, bottom and right edges.
 */
package app.alvezo;

public class ViewBox {
    public int width, height;
    public int left, top, bottom, right;
}
