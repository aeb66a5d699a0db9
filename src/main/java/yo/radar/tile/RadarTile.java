/*
 * Identifies a radar tile by its x/y/zoom coordinate and its time period, and serves as the key
 * handed to tile requests and the repository. Equality needs both the coordinate and the period to
 * match, while the hash uses the coordinate alone. Tiles of different periods at one position
 * therefore share a hash but remain unequal.
 */
package yo.radar.tile;

import java.util.Locale;

import yo.radar.tile.utils.TileCoordinate;

/**
 * Encapsulates appropriate tile data, such as coordinates, time, etc.
 */
public class RadarTile {
    private TileCoordinate coords;
    private TilePeriod period;

    public RadarTile(int x, int y, int zoom, TilePeriod period) {
        this(new TileCoordinate(x, y, zoom), period);
    }

    public RadarTile(TileCoordinate coords, TilePeriod period) {
        this.period = period;
        this.coords = coords;
    }

    public TilePeriod getPeriod() {
        return period;
    }

    public int getX() {
        return coords.getTileX();
    }

    public int getY() {
        return coords.getTileY();
    }

    public TileCoordinate getCoords() {
        return coords;
    }

    @Override
    public int hashCode() {
        return this.coords.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj instanceof RadarTile) {
            RadarTile tile = (RadarTile) obj;
            // The double negation reduces to coords.equals and period.equals both being true.
            return !(!this.coords.equals(tile.getCoords()) || !this.period.equals(tile.getPeriod()));
        }

        return false;
    }

    @Override
    public String toString() {
        // Shows only the period's HH:mm text, so tiles from different days can print alike.
        return String.format(Locale.US, "%s, period=%s", this.coords, getPeriod().getTimeText());
    }

    public int getZoom() {
        return this.coords.getZoom();
    }
}
