// Stand-in for Play services maps' MarkerOptions: position, icon and alpha of a marker.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    public LatLng position;
    public BitmapDescriptor icon;
    public float alpha = 1;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions alpha(float alpha) {
        this.alpha = alpha;
        return this;
    }
}
