/*
 * Interface through which map code asks its host to show fragments, optionally with an identifier
 * or location, set locking and other flags, set zoom, validate a position and format text;
 * DragHandle calls setLocked and showFragment.
 */
package app.map;

import androidx.fragment.app.Fragment;
import app.alvezo.GeoPoint;

public interface FragmentCallbacks {
    public void showFragment(Fragment fragment);
    public void showFragmentAt(Fragment fragment, int identifier);
    public void showFragmentWithOptions(Fragment fragment, GeoPoint location, boolean moveCancelKey, boolean moveTool);
    public void showFragmentAtLocation(Fragment fragment, GeoPoint location);
    public void setEnabled2(boolean value);
    public boolean isValidPosition(int zoom, int identifier);
    public void setLocked(boolean tracking);
    public void setZoom(int levelOfDetails);
    public Object formatText(MapContext subject, StringBuilder tmpString);
}
