// Stand-in for Play services maps' TileProvider: the map asks it for tiles on a worker thread.
package com.google.android.gms.maps.model;

/**
 * Lacks Play services' NO_TILE.
 */
public interface TileProvider {
    Tile getTile(int x, int y, int zoom);
}
