// Stand-in for Play services maps' BitmapDescriptor: a marker icon, which the stand-in map does not draw.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
}
