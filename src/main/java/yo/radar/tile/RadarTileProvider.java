/*
 * Supplies Google Maps with tile images for one fixed period. Each x/y/zoom becomes a RadarTile,
 * and the TileRepository is asked for its data. Errors and missing data both return null. In debug
 * builds an exception is also rethrown on the Handler's thread, if one was set, so that it
 * surfaces as a crash.
 */
package yo.radar.tile;

import android.os.Handler;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import rs.lib.Debug;

import yo.radar.tile.cache.TileData;
import yo.radar.tile.cache.TileRepository;

import static yo.radar.util.Logger.error;

/**
 * {@link TileProvider} implementation for Google Maps API
 */
public class RadarTileProvider implements TileProvider {
    private final TileRepository repository;
    private final TilePeriod period;
    /**
     * Optional; without it, debug-mode errors are only logged.
     */
    private Handler handler;

    public RadarTileProvider(TileRepository repository, TilePeriod period) {
        this.repository = repository;
        this.period = period;
    }

    @Override
    public Tile getTile(int x, int y, int zoom) {
        RadarTile tile = new RadarTile(x, y, zoom, this.period);

        TileData data;
        try {
            data = repository.getTile(tile);
        } catch (Exception e) {
            error("RadarTileProvider", "getTile: --ERROR--: " + e);
            e.printStackTrace();
            if (Debug.enabled) {
                //in debug mode rethrow the error on the handler's thread
                postCrash(e);
            }
            // Returning null rather than NO_TILE tells Maps the tile is unavailable for now, so it
            // may be requested again later.
            return null;
        }

        if (data == null) {
            error("RadarTileProvider", "getTile: tile data empty for %s", tile);
            return null;
        }

        // Width and height are both tileSize, and data is the encoded image bytes.
        return new Tile(data.tileSize, data.tileSize, data.data);
    }

    private void postCrash(final Exception e) {
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Thrown inside the posted Runnable, so the crash happens on the handler's
                    // thread rather than the Maps worker, with the original exception kept as the
                    // cause.
                    throw new RuntimeException("CRASH from TileProvider.getTile", e);
                }
            });
        }
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }
}
