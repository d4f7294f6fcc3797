/*
 * Callback that DiveInfoFragment's animateIn calls when its fade ends.
 */
package app.dive.editor;

public interface Refreshable {
    public void refresh();
}
