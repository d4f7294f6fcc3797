package app.map;

/**
 * One tile load job: the map view whose tiles are wanted and the tile layer that serves them.
 * TileLoadTask works through it on its own thread.
 */
public class TileRequest {
    public final MapFragment target;
    public final TileMapLayer layer;

    public TileRequest(MapFragment target, TileMapLayer layer) {
        this.target = target;
        this.layer = layer;
    }
}
