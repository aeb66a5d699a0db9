// Stand-in for Play services maps' TileOverlayOptions.
package com.google.android.gms.maps.model;

public final class TileOverlayOptions {
    TileProvider provider;
    float transparency;
    boolean visible = true;

    public TileOverlayOptions tileProvider(TileProvider provider) {
        this.provider = provider;
        return this;
    }

    public TileOverlayOptions transparency(float transparency) {
        this.transparency = transparency;
        return this;
    }

    public TileOverlayOptions visible(boolean visible) {
        this.visible = visible;
        return this;
    }
}
