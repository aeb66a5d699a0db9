// Stand-in for Play services maps' TileOverlay. It keeps the tiles its provider gave for the
// camera's view (tiles, keyed "zoom/x/y"); clearTileCache drops them and asks again.
package com.google.android.gms.maps.model;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class TileOverlay {
    public final Map<String, Tile> tiles = new ConcurrentHashMap<>();
    public final TileProvider provider;
    private boolean visible;
    private final Runnable fetch;
    private final Runnable remove;

    public TileOverlay(TileOverlayOptions options, Runnable fetch, Runnable remove) {
        this.provider = options.provider;
        this.visible = options.visible;
        this.fetch = fetch;
        this.remove = remove;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        fetch.run();
    }

    public void clearTileCache() {
        tiles.clear();
        fetch.run();
    }

    public void remove() {
        remove.run();
    }
}
