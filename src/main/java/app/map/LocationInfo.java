/*
 * Holds a title and a description string for one location.
 */
package app.map;

public class LocationInfo {
	public String	title;
	public String	description;

	public LocationInfo() {
		setDirty(false);
	}

	public final void setDirty(boolean b) {
	}
}
