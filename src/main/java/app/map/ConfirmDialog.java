package app.map;

import app.alvezo.GeoPoint;

/**
 * A mark of a NavObjectCollection (.NOB) file, kept by FileImporter until the routes that list its
 * id are written: the id, the mark's name and its position.
 */
public class ConfirmDialog {
	public String id;
	public String name = "";
	public GeoPoint position = new GeoPoint();

	public ConfirmDialog(String id) {
		this.id = id;
	}
}
