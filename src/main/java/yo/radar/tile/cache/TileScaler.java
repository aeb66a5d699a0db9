/*
 * Derives a tile at one zoom from a cached lower-zoom tile, and finds the ancestor tile that
 * covers a tile at a lower zoom.
 */
package yo.radar.tile.cache;

import yo.radar.tile.RadarTile;

public interface TileScaler {
    TileData scaleTile(RadarTile request, TileData cached);

    RadarTile parentTile(RadarTile request, int zoom);
}
