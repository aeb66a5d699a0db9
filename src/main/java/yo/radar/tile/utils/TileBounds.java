package yo.radar.tile.utils;

/**
 * Holds two tile corners. Because tile Y grows southward, topLeft has the smaller Y.
 */
public class TileBounds {

    private TileCoordinate topLeft;
    private TileCoordinate bottomRight;

    public TileBounds(TileCoordinate topLeft, TileCoordinate bottomRight) {
        this.topLeft = topLeft;
        this.bottomRight = bottomRight;
    }

    public TileCoordinate getTopLeft() {
        return topLeft;
    }

    public TileCoordinate getBottomRight() {
        return bottomRight;
    }
}
