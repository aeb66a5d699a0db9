/*
 * Stores tile data under a radar tile's coordinates, zoom and period; getTile gives null when
 * nothing is stored.
 */
package yo.radar.tile.cache;

import android.support.annotation.Nullable;

import yo.radar.tile.RadarTile;

public interface TileCache {
    @Nullable
    TileData getTile(RadarTile request);

    void putTile(TileData tileData);

    void removeTile(RadarTile request);
}
