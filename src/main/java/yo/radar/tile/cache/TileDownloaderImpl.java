/*
 * Turns tile requests into image requests, submits them to a request manager and tracks them until
 * their results come back. Both pending and pendingCount record in-flight tiles. The manager's
 * result callback goes through onRequestFinished, which forwards only results for tiles still
 * pending. setRequestQueue and setRequestFactory must be called before any download, capabilities
 * load or cancel. Once cancel runs, results and capabilities are no longer passed on.
 */
package yo.radar.tile.cache;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import yo.radar.foreca.model.Capabilities;
import yo.radar.tile.RadarTile;
import yo.radar.tile.RequestApi;
import yo.radar.tile.TileSettings;
import yo.radar.tile.request.ImageRequest;
import yo.radar.tile.request.RequestManager;
import yo.radar.tile.request.TileRequest;
import yo.radar.tile.request.TileRequestFactory;
import yo.radar.util.Logger;

public class TileDownloaderImpl implements TileDownloader {
    private RequestManager requestQueue;
    private TileRequest capsRequest;
    /**
     * This counter moves together with the pending map and drives hasPending.
     */
    private AtomicInteger pendingCount = new AtomicInteger();
    private DownloadListener listener;
    private Map<String, ImageRequest> pending = new ConcurrentHashMap<>();
    private TileRequestFactory requestFactory;
    /**
     * This flag is volatile because results may arrive on other threads. It is never reset, so a
     * cancelled downloader stays inert.
     */
    private volatile boolean cancelled;
    private RequestApi api = RequestApi.FORECA_PRECIP_FORECAST;

    public TileDownloaderImpl() {
    }

    public void cancel() {
        cancelled = true;
        listener = null;
        requestQueue.release();
        pending.clear();
        pendingCount.set(0);
    }

    /**
     * A result whose key is not pending is ignored, so a repeated result, or one that arrives
     * after cancel cleared the map, is dropped.
     */
    private synchronized void onRequestFinished(ImageRequest request) {
        if (cancelled) {
            return;
        }
        String key = keyOf(request.getTile());
        if (!pending.containsKey(key)) {
            return;
        }
        pending.remove(key);
        pendingCount.decrementAndGet();
        if (pendingCount.get() < 0) {
            throw new RuntimeException("counter negative " + pendingCount.get());
        }
        if (listener != null) {
            listener.onDownloadFinished(request);
        }
    }

    @Override
    public void startDownload(RadarTile tile) {
        TileSettings param = new TileSettings(tile.getPeriod(), tile.getZoom(), api);

        ImageRequest request = requestFactory.createRequest(tile.getX(), tile.getY(), param);
        // The tile is recorded as pending before it is submitted, so a result that arrives quickly
        // still finds its key.
        pending.put(keyOf(tile), request);
        pendingCount.incrementAndGet();
        requestQueue.submit(request);
    }

    @Override
    public boolean isDownloading(RadarTile tile) {
        return pending.containsKey(keyOf(tile));
    }

    @Override
    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    /**
     * Only one capabilities request is kept at a time. A second call while it is loading removes
     * all listeners from the current request, so the first callback is not run, and starts a new
     * request for the second callback.
     */
    @Override
    public void loadCapabilities(final TileRepository.TileLoadCallback callback) {
        boolean capsLoading = (capsRequest != null);
        Logger.verbose("TileDownloaderImpl", "loadCapabilities: capsLoading=%b", capsLoading);
        if (capsLoading) {
            capsRequest.listeners.removeAll();
        }
        capsRequest = requestFactory.createCapabilitiesRequest(api);
        capsRequest.listeners.addOnce(new EventListener() {
            @Override
            public void onEvent(Event event) {
                // capsRequest is cleared before the callback runs, so a call made from inside the
                // callback starts a new request.
                Capabilities caps = (Capabilities) capsRequest.getData();
                capsRequest = null;
                if (cancelled) {
                    return;
                }
                callback.onLoaded(caps);
            }
        });
        capsRequest.load();
    }

    /**
     * Uses the same key format as TileCacheImpl.keyOf.
     */
    private static String keyOf(RadarTile tile) {
        String period = tile.getPeriod().toString();
        return String.format(Locale.US, "%d_%d_%d_%s",
                tile.getX(), tile.getY(), tile.getZoom(), period);
    }

    public void setApi(RequestApi api) {
        this.api = api;
    }

    public boolean hasPending() {
        return pendingCount.get() > 0;
    }

    /**
     * Registers this downloader as the manager's only result listener.
     */
    public void setRequestQueue(RequestManager requestQueue) {
        this.requestQueue = requestQueue;
        this.requestQueue.setListener(new RequestManager.RequestListener() {
            @Override
            public void onResult(ImageRequest request) {
                onRequestFinished(request);
            }
        });
    }

    public void setRequestFactory(TileRequestFactory tileRequestFactory) {
        this.requestFactory = tileRequestFactory;
    }
}
