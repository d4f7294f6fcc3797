/*
 * Groups a map fragment and a tile layer in one object.
 */
package app.map;

public class MapSelection {

	public MapFragment mapFragment;
	public TileMapLayer tileLayer;

}
