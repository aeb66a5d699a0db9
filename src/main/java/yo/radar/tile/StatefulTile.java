package yo.radar.tile;

import java.util.Locale;

/**
 * Encapsulates the state of a tile for interaction with map overlays
 */
public class StatefulTile extends RadarTile {
    /**
     * The state code is compared with literals elsewhere; 3 marks a tappable tile in
     * MapTouchListener.
     */
    private int state = 0;

    public StatefulTile(RadarTile tile, int state) {
        // The copy keeps the source tile's coordinates and period.
        super(tile.getCoords(), tile.getPeriod());
        this.state = state;
    }

    public int getState() {
        return state;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "x=%d, y=%d, state=%d, period=%s",
                getX(), getY(), getState(), getPeriod().getTimeText());
    }
}
