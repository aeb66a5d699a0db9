package yo.radar.tile.utils;

/**
 * Holds two tile corners. Because tile Y grows southward, northEast has the smaller Y.
 */
public class TileBounds {

    private TileCoordinate northEast;
    private TileCoordinate southWest;

    public TileBounds(TileCoordinate northEast, TileCoordinate southWest) {
        this.northEast = northEast;
        this.southWest = southWest;
    }

    public TileCoordinate getNorthEast() {
        return northEast;
    }

    public TileCoordinate getSouthWest() {
        return southWest;
    }
}
