/*
 * Resolves tile requests against a cache, a downloader and a scaler, and keeps the cache up to
 * date as downloads finish. getTile answers from the cache if it can. Otherwise it scales a cached
 * ancestor or makes a loading placeholder, starts a download and stores what it returns. When a
 * download completes, onDownloadFinished stores a ready or failed tile and notifies the listener.
 * storeTile never lets a ready tile be overwritten by one that is not ready. The cache, scaler,
 * downloader and listener must all be set before getTile is used.
 */
package yo.radar.tile.cache;

import android.support.annotation.NonNull;
import android.support.annotation.UiThread;

import yo.radar.foreca.model.Capabilities;
import yo.radar.tile.RadarTile;
import yo.radar.tile.request.ImageRequest;
import yo.radar.util.Logger;

public class TileRepository {
    private TileCache cache;
    private TileDownloader downloader;
    /**
     * These image bytes are used as placeholders for tiles that are loading (state 1) or have
     * failed (state 3).
     */
    private byte[] loadingBytes;
    private byte[] failedBytes;
    private TileRepositoryListener listener;
    private TileScaler scaler;
    private boolean stopped;
    private Capabilities lastResult;
    /**
     * minZoom bounds the search for ancestors in findCachedAncestor.
     */
    private int minZoom = 4;
    private int maxZoom = 9;
    private boolean debugLog = Logger.enabled;

    public TileData getCachedTile(RadarTile request) {
        return cache.getTile(request);
    }

    public void removeFromCache(RadarTile request) {
        cache.removeTile(request);
    }

    @NonNull
    public void getTileIfReady(RadarTile request, TileRepositoryListener listener) {
        TileData data = getTile(request);
        if (data != null && data.state == 2) {
            listener.onTileReady(data);
        }
    }

    @NonNull
    public TileData getTile(RadarTile request) {
        // A cached entry is returned whatever its state, so a loading placeholder is served until
        // a download result replaces it.
        TileData data = cache.getTile(request);
        if (data != null) {
            // in cache
            return data;
        }
        RadarTile parent = findCachedAncestor(request);
        boolean hasSmallerTile = (parent != null);
        if (hasSmallerTile) {
            // The scaled tile is built with state 2, so it is cached as ready; a later successful
            // download still replaces it, but a failed one does not.
            data = scaler.scaleTile(request, cache.getTile(parent));
            if (data == null) {
                logWarning("getTile: problem creating zoomed tile %s for %s", request, parent);
            }
        }
        // Both zoom branches do the same thing: request the download, and fall back to a loading
        // placeholder if scaling gave nothing.
        if (request.getZoom() <= 6) {
            requestDownload(request);
            if (data == null) {
                // loading placeholder until the download finishes
                data = new TileData(request, 1, loadingBytes);
            }
        } else {
            requestDownload(request);
            if (data == null) {
                data = new TileData(request, 1, loadingBytes);
            }
        }
        if (data == null) {
            logWarning(String.format("getTile: tile null: %s, hasSmallerTile=%b, isDownloading=%s", request, hasSmallerTile, true));
            data = new TileData(request, 3, failedBytes);
        }
        storeTile(data);
        return data;
    }

    /**
     * Tiles that are already in flight are skipped, so repeated getTile calls produce only one
     * download and one onTileRequested call.
     */
    private void requestDownload(RadarTile tile) {
        if (downloader.isDownloading(tile)) {
            return;
        }
        logInfo("downloadTile: %s", tile);
        listener.onTileRequested(tile);
        downloader.startDownload(tile);
    }

    private RadarTile findCachedAncestor(RadarTile request) {
        if (request == null) {
            return null;
        }

        int origZoom = request.getZoom();
        int zoom = origZoom;
        // From zoom 7 with minZoom 4, this checks zooms 6, 5, 4 and then 3, and returns the
        // nearest cached ancestor.
        while (zoom >= minZoom) {
            zoom--;
            RadarTile parent = scaler.parentTile(request, zoom);
            boolean exists = cache.getTile(parent) != null;
            if (exists) {
                return parent;
            }
        }
        return null;
    }

    public void setCache(TileCache tileCache) {
        this.cache = tileCache;
    }

    public void setScaler(TileScaler scaler) {
        this.scaler = scaler;
    }

    public void setDownloader(TileDownloader downloader) {
        // Detaches the old downloader so that its results no longer reach this repository.
        if (this.downloader != null) {
            this.downloader.setListener(null);
        }
        this.downloader = downloader;
        if (this.downloader != null) {
            this.downloader.setListener(new DownloadListener() {
                @Override
                public void onDownloadFinished(ImageRequest request) {
                    TileRepository.this.onDownloadFinished(request);
                }
            });
        }
    }

    private void onDownloadFinished(ImageRequest request) {
        logInfo("onDownloadFinished: %s", request);
        boolean result = request.isSuccess();
        byte[] bytes = request.getData();
        // A failed download is stored with the failure image and state 3; a successful one gets
        // the current time as its timestamp.
        if (!result) {
            bytes = failedBytes;
        }

        TileData tileData = new TileData(request.getTile(), bytes);
        if (result) {
            tileData.timestamp = System.currentTimeMillis();
            tileData.state = 2;
        } else {
            tileData.state = 3;
        }
        storeTile(tileData);
        if (listener != null) {
            listener.onTileReady(tileData);
        }
    }

    synchronized private void storeTile(TileData tile) {
        TileData cached = cache.getTile(tile.tile);
        boolean identical = (cached != null && tile.state == 2 && cached.state == tile.state);
        // For example, if the cache holds state 2 and a state 3 result arrives, the cached tile is
        // kept. Any tile replaces a state 1 or 3 entry, or fills an empty slot.
        if (cached == null || identical || cached.state != 2) {
            // a ready tile in the cache is only replaced by another ready tile
            cache.putTile(tile);
        }
    }

    public void setLoadingBytes(byte[] loadingBytes) {
        this.loadingBytes = loadingBytes;
    }

    public void setFailedBytes(byte[] failedBytes) {
        this.failedBytes = failedBytes;
    }

    public void setListener(TileRepositoryListener listener) {
        this.listener = listener;
    }

    @UiThread
    public void loadCapabilities(final TileLoadCallback callback) {
        downloader.loadCapabilities(new TileLoadCallback() {
            @Override
            public void onLoaded(Capabilities result) {
                // After stop, capabilities results are neither recorded nor passed on. Tile
                // downloads are not affected.
                if (stopped) {
                    return;
                }
                setLastResult(result);
                callback.onLoaded(result);
            }
        });
    }

    private void setLastResult(Capabilities result) {
        lastResult = result;
    }

    public void stop() {
        this.stopped = true;
    }

    public Capabilities getLastResult() {
        return lastResult;
    }

    private void logInfo(String format, Object... args) {
        if (debugLog) {
            Logger.verbose("TileRepository", format, args);
        }
    }

    private void logWarning(String format, Object... args) {
        if (debugLog) {
            Logger.error("TileRepository", format, args);
        }
    }

    public interface TileLoadCallback {
        void onLoaded(Capabilities caps);
    }
}
