/*
 * Base for items drawn on a map fragment, holding visibility flags, a bounds box, naming fields
 * and two slots for attached fragments. Subclasses supply draw; attach, detach and isAttached
 * share the two-slot array, and setVisible goes through applyVisibility.
 */
package app.map;

import android.graphics.Rect;

import app.alvezo.FileHolder;

public abstract class MapObject extends FileHolder {

	public boolean flagM;
	public boolean flagL;
	public boolean enabled;
	public boolean visible;
	public boolean inView;
	public String filePath;
	public byte typeId;
	public Bounds bounds = new Bounds();
	public byte subtype;
	public String name;
	public String label;
	public int zoom;
	public int groupIndex = 0;
	public MapFragment[] attached;



	public double measure(MapFragment parent, CameraState camera, int viewId, boolean isPreview) {
		return 0.0;
	}

	public abstract void draw(MapFragment parent, Rect rect);


	/**
	 * visible always follows the argument; inView changes only when force is true, which
	 * setVisible always passes.
	 */
	public void applyVisibility(boolean markAsVisible, boolean force, boolean isPreview) {
		visible = markAsVisible;
		if (force) inView = markAsVisible;
	}

	public int getZoom(MapFragment parent) {
		return this.zoom;
	}


	public MapObject() {
		attached = new MapFragment[2];
	}


	public boolean isInView() {
		return inView;
	}



	public boolean isVisible() {
		return visible;
	}


	public void setVisible(boolean isVisible) {
		applyVisibility(isVisible, true, false);
	}


	/**
	 * Stops at the first slot that already holds parent or is empty, filling the empty one; when
	 * both slots hold other fragments the call does nothing.
	 */
	public void attach(MapFragment parent) {
		for (int c = 0; c < 2; c++) {
			if (attached[c] == parent) {
				break;
			}
			else if (attached[c] == null) {
				attached[c] = parent;
				break;
			}
		}
	}


	/**
	 * Returns true only when, after clearing parent's slot, no fragment is left attached.
	 */
	public boolean detach(MapFragment parent) {
		for (int c = 0; c < 2; c++) {
			if (attached[c] == parent) {
				attached[c] = null;
				break;
			}
		}
		return !isAttached();
	}


	public void detachAll() {
		for (int c = 0; c < 2; c++) {
			attached[c] = null;
		}
	}


	/**
	 * Default is -1; WatermarkLayer.draw returns early only on Integer.MIN_VALUE, so this value
	 * does not stop drawing.
	 */
	public int priorityOf(MapFragment parent, int zoom) {
		return -1;
	}

	public void setName(String newName) {
		this.name = newName;
	}


	public boolean isAttached() {
		boolean isAttached = false;
		for (int c = 0; c < 2; c++) {
			if (attached[c] != null) {
				isAttached = true;
				break;
			}
		}
		return isAttached;
	}


	public boolean isAttachedTo(MapFragment instance) {
		boolean isAttached = false;
		for (int c = 0; c < 2; c++) {
			if (attached[c] == instance) {
				isAttached = true;
				break;
			}
		}
		return isAttached;
	}
}
