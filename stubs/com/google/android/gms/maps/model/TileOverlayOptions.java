// Stand-in for Play services maps' TileOverlayOptions: provider and visibility (the stand-in map draws nothing, so no transparency).
package com.google.android.gms.maps.model;

public final class TileOverlayOptions {
    TileProvider provider;
    boolean visible = true;

    public TileOverlayOptions tileProvider(TileProvider provider) {
        this.provider = provider;
        return this;
    }

    public TileOverlayOptions transparency(float transparency) {
        return this;
    }

    public TileOverlayOptions visible(boolean visible) {
        this.visible = visible;
        return this;
    }
}
