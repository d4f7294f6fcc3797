/*
 * Mutable holder for three ints x, y and z, all zero initially.
 */
package app.alvezo;

public class IntTriple {
    public int x;
    public int y;
    public int z;
}
