/*
 * Told when the repository starts downloading a tile and when a tile becomes ready or has failed.
 */
package yo.radar.tile.cache;

import yo.radar.tile.RadarTile;

public interface TileRepositoryListener {
    void onTileRequested(RadarTile request);

    void onTileReady(TileData tileData);
}
