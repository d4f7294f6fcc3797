/*
 * Holds a label string together with a mutable selected flag.
 */
package app.map;

public final class LabelOption {
    public String label;
    public boolean selected;

    public LabelOption(String label, boolean selected) {
        this.label = label;
        this.selected = selected;
    }
}
