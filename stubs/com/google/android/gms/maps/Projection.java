// Stand-in for Play services maps' Projection: Web Mercator with 256 px tiles, the camera target
// at the centre of a map view of the given size.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final CameraPosition camera;
    private final int width, height;

    Projection(CameraPosition camera, int width, int height) {
        this.camera = camera;
        this.width = width;
        this.height = height;
    }

    public Point toScreenLocation(LatLng point) {
        return new Point((int) Math.round((x(point.longitude) - x(camera.target.longitude)) * scale() + width / 2.0),
                (int) Math.round((y(point.latitude) - y(camera.target.latitude)) * scale() + height / 2.0));
    }

    public LatLng fromScreenLocation(Point point) {
        double x = x(camera.target.longitude) + (point.x - width / 2.0) / scale();
        double y = y(camera.target.latitude) + (point.y - height / 2.0) / scale();
        // Longitudes wrap into -180..180 as on the real map, so a view across the antimeridian
        // has its east edge west of its west edge.
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), (x - Math.floor(x)) * 360 - 180);
    }

    /**
     * All corners are (0,0) while the view has no size yet, as on the real map.
     */
    public VisibleRegion getVisibleRegion() {
        if (width == 0 || height == 0) {
            LatLng zero = new LatLng(0, 0);
            return new VisibleRegion(zero, zero, zero, zero, new LatLngBounds(zero, zero));
        }
        LatLng farLeft = fromScreenLocation(new Point(0, 0));
        LatLng nearRight = fromScreenLocation(new Point(width, height));
        LatLng nearLeft = new LatLng(nearRight.latitude, farLeft.longitude);
        LatLng farRight = new LatLng(farLeft.latitude, nearRight.longitude);
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, new LatLngBounds(nearLeft, farRight));
    }

    /** World x and y of a point, 0..1 from the west and from the north. */
    static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    static double y(double latitude) {
        double r = Math.toRadians(latitude);
        return (1 - Math.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2;
    }

    /** Pixels of the world's width at the camera zoom. */
    double scale() {
        return 256 * Math.pow(2, camera.zoom);
    }
}
