/*
 * Tracks the loading and display state of one Google Maps TileOverlay. Tiles are held in a map
 * keyed by x_y_zoom: loaded turns false on each add and true once the map is empty. After the
 * overlay has been shown, each removed tile sets needsReset. The next show then clears the
 * overlay's tile cache so that Maps fetches the tiles again. removeTile, show and reset assert
 * that they run on the main thread.
 */
package yo.radar.tile;

import android.support.annotation.UiThread;

import com.google.android.gms.maps.model.TileOverlay;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import rs.lib.util.Assert;

import yo.radar.util.Logger;

/**
 * Wraps {@link TileOverlay} to make it more convenient to deal with
 */
public class TileOverlayWrapper {
    private TileOverlay overlay;
    /**
     * The key leaves out the period, so tiles of two periods at the same place replace each other.
     */
    private Map<String, RadarTile> tiles = new HashMap<>();

    private boolean needsReset;
    private boolean loaded;
    private boolean shown;

    public TileOverlayWrapper(TileOverlay overlay) {
        this.overlay = overlay;
    }

    public void setVisible(boolean visible) {
        // Calls setVisible only when the visibility actually changes.
        if (this.overlay.isVisible() != visible) {
            this.overlay.setVisible(visible);
        }
    }

    public void remove() {
        this.overlay.remove();
    }

    public void setNeedsReset(boolean needsReset) {
        this.needsReset = needsReset;
    }

    public boolean isNeedsReset() {
        return needsReset;
    }

    public boolean isVisible() {
        return this.overlay.isVisible();
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public void addTile(RadarTile tile) {
        this.tiles.put(keyOf(tile), tile);
        // Adding any tile marks the layer not loaded again.
        this.loaded = false;
    }

    /**
     * For example, x=3, y=5, zoom=7 gives "3_5_7".
     */
    public static String keyOf(RadarTile tile) {
        return String.format(Locale.US, "%d_%d_%d",
                tile.getX(), tile.getY(), tile.getZoom());
    }

    @UiThread
    public void removeTile(RadarTile tile) {
        Assert.assertMainThread();
        this.tiles.remove(keyOf(tile));
        // Once the last tile is removed, the overlay is considered loaded.
        if (this.tiles.isEmpty()) {
            this.loaded = true;
        }
        if (shown) {
            //need to reset map layer
            setNeedsReset(true);
        }
    }

    @UiThread
    public void show() {
        Assert.assertMainThread();
        boolean needsReset = isNeedsReset();
        boolean isVisible = isVisible();
        Logger.verbose("TileOverlayWrapper", "show: visible=%b, needsReset=%b", isVisible, needsReset);
        if (!isVisible) {
            setVisible(true);
            // Set only when this call made the overlay visible; nothing here sets it back to
            // false.
            shown = true;
        }
        // A pending reset runs even if the overlay was already visible.
        if (needsReset) {
            reset();
        }
    }

    public boolean isShown() {
        return shown;
    }

    @UiThread
    public void reset() {
        Assert.assertMainThread();
        Logger.verbose("TileOverlayWrapper", "reset");
        // Clearing the cache makes Maps request every tile from the provider again.
        this.overlay.clearTileCache();
        setNeedsReset(false);
    }
}
