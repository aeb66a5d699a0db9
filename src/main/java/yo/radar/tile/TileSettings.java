/*
 * Bundles the period, zoom and RequestApi that a tile request uses; toString prints the period's
 * date-time text and the zoom. No field has a setter, so the values are fixed at construction.
 */
package yo.radar.tile;

import java.util.Locale;

/**
 * Holds basic tile request parameters
 */
public class TileSettings {
    private final RequestApi api;
    private TilePeriod period;
    private int zoom;

    public TileSettings(TilePeriod period, int zoom, RequestApi api) {
        this.period = period;
        this.zoom = zoom;
        this.api = api;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "%s, zoom=%d", period, zoom);
    }

    public TilePeriod getPeriod() {
        return period;
    }

    public int getZoom() {
        return zoom;
    }

    public RequestApi getApi() {
        return api;
    }
}
