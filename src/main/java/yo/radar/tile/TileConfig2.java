package yo.radar.tile;

import java.util.concurrent.TimeUnit;

/**
 * Tile config
 */
public interface TileConfig2 {
    /**
     * Ten minutes, which is 600000 ms.
     */
    long cacheDurationMillis = TimeUnit.MINUTES.toMillis(10L);
}
