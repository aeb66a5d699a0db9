// Stand-in for Play services maps' Tile: an encoded image (the stand-in map draws nothing, so no size is kept).
package com.google.android.gms.maps.model;

public final class Tile {
    public final byte[] data;

    public Tile(int width, int height, byte[] data) {
        this.data = data;
    }
}
