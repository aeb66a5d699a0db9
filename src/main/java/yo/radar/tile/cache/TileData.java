/*
 * Holds one tile's image bytes together with its load state, the time of a successful download,
 * and the pixel size that scaled tiles are produced at.
 */
package yo.radar.tile.cache;

import yo.radar.tile.RadarTile;

public class TileData {
    public RadarTile tile;
    public byte[] data;
    // 1 = loading, 2 = ready, 3 = failed
    public int state;
    public long timestamp;
    /**
     * BitmapTileScaler uses this as the width and height of the tiles it creates.
     */
    public int tileSize = 256;

    public TileData(RadarTile tile, int state, byte[] data) {
        this.tile = tile;
        this.data = data;
        this.state = state;
    }

    /**
     * Marks the tile as ready (state 2).
     */
    public TileData(RadarTile tile, byte[] data) {
        this(tile, 2, data);
    }

    @Override
    public String toString() {
        return String.format("param=%s,state=%d,size=%d", tile, state, data.length);
    }
}
