package yo.radar.tile;

/**
 * Tile layer interface, reactions to state changes
 */
public interface TileLayer {
    /**
     * Callbacks an overlay layer receives for period changes, size updates and visibility.
     */
    void update(TilePeriod period, int width, int height);

    void hide();

    void show();

    void reset();
}
