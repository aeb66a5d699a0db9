/*
 * Mutable value for a tile's column, row and zoom, which equals compares field by field.
 */
package yo.radar.tile.utils;

import java.util.Locale;

public class TileCoordinate {

    /**
     * These fields are public, and getTileBounds writes tileX after construction, so changing an
     * instance that is used as a map key changes its hash.
     */
    public int tileX, tileY, zoom;

    public TileCoordinate(int x, int y, int zoom) {
        this.tileX = x;
        this.tileY = y;
        this.zoom = zoom;
    }

    public int getTileX() {
        return tileX;
    }

    public int getTileY() {
        return tileY;
    }

    public int getZoom() {
        return zoom;
    }

    @Override
    public int hashCode() {
        // Equal coordinates give equal sums, so this agrees with equals; distinct tiles can share
        // a value, e.g. (1,2,3) and (2,1,3) both give 6.
        return tileX + tileY + zoom;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o instanceof TileCoordinate) {
            TileCoordinate tc = (TileCoordinate) o;
            return tileX == tc.getTileX()
                    && tileY == tc.getTileY()
                    && zoom == tc.getZoom();

        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "x=%d, y=%d, zoom=%d",
                getTileX(), getTileY(), zoom);
    }
}
