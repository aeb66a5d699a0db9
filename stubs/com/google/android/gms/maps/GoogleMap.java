// Stand-in for the Play services map renderer (GoogleMap). It draws nothing, but keeps camera,
// markers and tile overlays, projects with Web Mercator on the map view's size, and asks each
// visible overlay's TileProvider for the tiles of the camera's view on a worker thread, as the
// real map does.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GoogleMap {
    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    /**
     * These lists are public here for inspection, while the real GoogleMap exposes neither.
     */
    public final List<MarkerOptions> markers = new CopyOnWriteArrayList<>();
    public final List<TileOverlay> overlays = new CopyOnWriteArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "map-tiles");
        thread.setDaemon(true);
        return thread;
    });
    private final Handler main = new Handler(Looper.getMainLooper());
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    private float minZoom = 2, maxZoom = 21;
    private OnCameraChangeListener cameraListener;
    private int width, height;

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return new Projection(camera, width, height);
    }

    /**
     * There is no thread check here, while the real map throws IllegalStateException when called
     * off the main thread.
     */
    public void moveCamera(CameraUpdate update) {
        float zoom = Math.max(minZoom, Math.min(maxZoom, update.position.zoom));
        camera = new CameraPosition(update.position.target, zoom);
        if (cameraListener != null) {
            cameraListener.onCameraChange(camera);
        }
        fetchAll();
    }

    /**
     * Returns nothing here, where the real map returns a Marker for later changes or removal.
     */
    public void addMarker(MarkerOptions options) {
        markers.add(options);
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        final TileOverlay[] overlay = new TileOverlay[1];
        overlay[0] = new TileOverlay(options, () -> fetch(overlay[0]), () -> overlays.remove(overlay[0]));
        overlays.add(overlay[0]);
        fetch(overlay[0]);
        return overlay[0];
    }

    public void clear() {
        markers.clear();
        overlays.clear();
    }

    public void setMinZoomPreference(float zoom) {
        minZoom = zoom;
    }

    public void setMaxZoomPreference(float zoom) {
        maxZoom = zoom;
    }

    public float getMinZoomLevel() {
        return minZoom;
    }

    public float getMaxZoomLevel() {
        return maxZoom;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraListener = listener;
    }

    void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        fetchAll();
    }

    private void fetchAll() {
        for (TileOverlay overlay : overlays) {
            fetch(overlay);
        }
    }

    /**
     * Asks for each tile of the view at the camera's whole zoom that the overlay does not hold yet;
     * a null tile is asked for again on the next fetch. Answers that arrive after the overlay has
     * been cleared are dropped.
     */
    private void fetch(final TileOverlay overlay) {
        if (width == 0 || !overlay.isVisible() || !overlays.contains(overlay)) {
            return;
        }
        final int zoom = (int) camera.zoom;
        Projection projection = getProjection();
        int tiles = 1 << zoom;
        double scale = tiles / projection.scale();
        double left = Projection.x(camera.target.longitude) * projection.scale() - width / 2.0;
        double top = Projection.y(camera.target.latitude) * projection.scale() - height / 2.0;
        int x0 = Math.max(0, (int) Math.floor(left * scale)), x1 = Math.min(tiles - 1, (int) Math.floor((left + width) * scale));
        int y0 = Math.max(0, (int) Math.floor(top * scale)), y1 = Math.min(tiles - 1, (int) Math.floor((top + height) * scale));
        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                final String key = zoom + "/" + x + "/" + y;
                final Tile pending = new Tile(0, 0, null);
                if (overlay.tiles.putIfAbsent(key, pending) != null) {
                    continue;
                }
                final int tileX = x, tileY = y;
                worker.execute(() -> {
                    Tile tile = overlay.provider.getTile(tileX, tileY, zoom);
                    main.post(() -> {
                        if (tile == null) {
                            overlay.tiles.remove(key, pending);
                        } else {
                            overlay.tiles.replace(key, pending, tile);
                        }
                    });
                });
            }
        }
    }
}
