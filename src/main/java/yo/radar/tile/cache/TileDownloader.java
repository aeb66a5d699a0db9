/*
 * Starts tile downloads, reports whether a tile is still in flight, passes finished requests to a
 * single listener, and fetches capabilities through a callback.
 */
package yo.radar.tile.cache;

import yo.radar.tile.RadarTile;

public interface TileDownloader {
    void startDownload(RadarTile tile);

    boolean isDownloading(RadarTile tile);

    void setListener(DownloadListener listener);

    void loadCapabilities(TileRepository.TileLoadCallback callback);
}
