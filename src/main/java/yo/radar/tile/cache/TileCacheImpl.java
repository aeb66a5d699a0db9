/*
 * Keeps one shared in-memory cache of tiles, keyed by a string built from a tile's x, y, zoom and
 * period. initTime and keepTime define a lifetime for the whole cache. setInitTime drops
 * everything when a new start time falls outside that lifetime. clearWhenExpired either clears now
 * or schedules a one-off timer whose tick calls clearAll. clearAll also cancels that timer through
 * cancelClear.
 */
package yo.radar.tile.cache;

import android.support.annotation.Nullable;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.Timer;
import yo.radar.tile.RadarTile;
import yo.radar.util.Logger;

public class TileCacheImpl implements TileCache {
    /**
     * Created lazily by getInstance, which is synchronized so that only one instance is built.
     */
    private static TileCacheImpl instance;

    public static synchronized TileCacheImpl getInstance() {
        if (instance == null) {
            instance = new TileCacheImpl();
        }
        return instance;
    }

    /**
     * keepTime is the cache lifetime in milliseconds; initTime is the moment that lifetime counts
     * from, and 0 means it is not set yet.
     */
    private long keepTime;
    private long initTime;

    private Map<String, TileData> tiles = new ConcurrentHashMap<>();
    private Timer clearTimer;
    private EventListener expiryListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            clearAll();
        }
    };

    private TileCacheImpl() {

    }

    @Override
    @Nullable
    synchronized public TileData getTile(RadarTile tile) {
        return tiles.get(keyOf(tile));
    }

    @Override
    synchronized public void putTile(TileData tile) {
        String key = keyOf(tile.tile);
        tiles.put(key, tile);
    }

    @Override
    public void removeTile(RadarTile request) {
        tiles.remove(keyOf(request));
    }

    /**
     * For example, x=5, y=12 and zoom 6 give "5_12_6_" followed by the period's toString, so tiles
     * that differ only in period get separate keys.
     */
    public static String keyOf(RadarTile request) {
        return String.format(Locale.US, "%d_%d_%d_%s",
                request.getX(), request.getY(), request.getZoom(), request.getPeriod().toString());
    }

    public void setKeepTime(long ms) {
        Logger.verbose("TileCacheImpl", "setTileCacheKeepTime: %d", TimeUnit.MILLISECONDS.toSeconds(ms));
        keepTime = ms;
    }

    /**
     * Example with keepTime 60000 and initTime 1000: ms=30000 keeps the cache and the old
     * initTime, while ms=70000 clears it and sets initTime to 70000. The first call only records
     * ms.
     */
    public void setInitTime(long ms) {
        Logger.verbose("TileCacheImpl", "setInitTime: initTime=%d, prev=%d", ms, initTime);
        if (initTime != 0) {
            boolean cacheValid = (ms - initTime) < keepTime;
            Logger.verbose("TileCacheImpl", "setInitTime: cache valid=%b", cacheValid);
            if (cacheValid) {
                return;
            }
            clearAll();
        }
        initTime = ms;
    }

    public long getInitTime() {
        return initTime;
    }

    public void cancelClear() {
        Logger.verbose("TileCacheImpl", "cancelClear");

        if (clearTimer != null) {
            Logger.verbose("TileCacheImpl", "cancelClear: stopping timer");
            clearTimer.stop();
            clearTimer.onTick.remove(expiryListener);
            clearTimer = null;
        }
    }

    /**
     * Example with keepTime 60000: if 20000 ms have passed since initTime, the timer is set to
     * fire in 40000 ms.
     */
    public void clearWhenExpired() {
        long passed = System.currentTimeMillis() - initTime;
        long time = keepTime - passed;
        if (time <= 0) {
            Logger.verbose("TileCacheImpl", "clearWhenExpired: clearing now ...");
            clearAll();
        } else {
            // init time lies in the future: keep the cache for the whole keep time
            if (passed <= 0) {
                time = keepTime;
            }
            Logger.verbose("TileCacheImpl", "clearWhenExpired: clear after %d sec", TimeUnit.MILLISECONDS.toSeconds(time));
            // When the timer ticks, expiryListener runs clearAll, which stops this timer and drops
            // it.
            clearTimer = new Timer(time, 1);
            clearTimer.onTick.add(expiryListener);
            clearTimer.start();
        }
    }

    public void clearAll() {
        Logger.verbose("TileCacheImpl", "clearCacheAndCancelTimer: items=%d", tiles.size());
        cancelClear();
        tiles.clear();
    }

    /**
     * ConcurrentHashMap allows entries to be removed while its key set is being iterated.
     */
    public void removeMatching(TileFilter tileFilter) {
        for (String key : tiles.keySet()) {
            TileData tileData = tiles.get(key);
            if (tileFilter.matches(tileData)) {
                tiles.remove(key);
            }
        }
    }

    public interface TileFilter {
        boolean matches(TileData tileData);
    }

    public int size() {
        return tiles.size();
    }
}
