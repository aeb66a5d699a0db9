package yo.radar.tile;

/**
 * Tile layer interface, reactions to state changes
 */
public interface TileLayer {
    /**
     * Callbacks an overlay layer receives for period changes (with the period count and the
     * period's index) and visibility.
     */
    void update(TilePeriod period, int periodCount, int index);

    void hide();

    void show();

    void reset();
}
