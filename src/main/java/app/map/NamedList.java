/*
 * Holds a name plus a growable, synchronized Vector of string items.
 */
package app.map;

import java.util.Vector;

public class NamedList {
    public String name = null;
    public Vector<String> items = new Vector<String>();

    public NamedList(String t) {
        name = t;
    }
}
