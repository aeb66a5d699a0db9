/*
 * Lets taps on radar overlay tiles reach a TileTapListener. onIntercept maps the touch point to a
 * LatLng and asks the TileFinder for the tile of the current period there. It claims the gesture
 * only when that tile has state 3 and the touch lies inside the tile's inset screen rectangle, and
 * it remembers that tile. On ACTION_UP, onTouch fires the listener if the finger is still inside
 * the same rectangle, then clears the pressed tile. Nothing is intercepted until setPeriod
 * supplies a period.
 */
package yo.radar.tile;

import android.graphics.Point;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;

import yo.radar.tile.utils.TileCoordinate;
import yo.radar.tile.utils.TileUtils;
import yo.radar.tile.view.TouchInterceptor;
import yo.radar.util.AppConfig;

import static yo.radar.util.AppConfig.LOG_PREFIX;
import static yo.radar.util.Logger.verbose;

/**
 * Encapsulates clicks on overlay tiles
 */
public class MapTouchListener implements TouchInterceptor {
    private static final String TAG = LOG_PREFIX + "::MapTouchListener";
    private final TileFinder tileFinder;
    private GoogleMap map;

    private TileTapListener listener;

    /**
     * Null until setPeriod is called; while null, onIntercept returns false at once.
     */
    private TilePeriod period;
    /**
     * Set by onIntercept and read and cleared by onTouch on the up event.
     */
    private StatefulTile pressedTile;

    public MapTouchListener(GoogleMap map, TileFinder finder) {
        this.map = map;
        this.tileFinder = finder;
    }

    public void setListener(TileTapListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onIntercept(MotionEvent event) {
        if (period == null) return false;

        boolean result = false;

        Projection projection = map.getProjection();
        // Projection works on integer Points, so the float touch position is rounded.
        Point point = new Point(Math.round(event.getX()), Math.round(event.getY()));

        //get coordinates of the screen press
        LatLng latlng = projection.fromScreenLocation(point);
        //find the tile for these coordinates
        StatefulTile tile = tileFinder.findTile(latlng, period, projection.getVisibleRegion());

        if (tile == null) return result;

        // Only tiles in state 3 take taps; touches on other tiles fall through to the map.
        if (tile.getState() == 3) {
            verbose(TAG, "hasInterceptingTile: tile=%s", tile.toString());
            RectF rectF = getTileRect(tile.getCoords(), projection);
            // The view's own coordinates are tested against an inset tile rectangle, so touches
            // near the tile edges are ignored.
            if (rectF.contains(event.getX(), event.getY())) {
                pressedTile = tile;
                verbose(TAG, "hasInterceptingTile: button touch!");
                result = true;
            }
        }

        return result;
    }

    @Override
    public boolean onTouch(MotionEvent ev) {
        // Only the up event decides; down and move events are ignored. The method returns false in
        // every case, so it never consumes the event.
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            verbose(TAG, "onTouch: ev=%s", ev);
            if (pressedTile != null) {
                Projection projection = map.getProjection();
                RectF rectF = getTileRect(pressedTile.getCoords(), projection);
                // The rectangle is recomputed from the current projection, so if the map moved
                // between down and up, the tap fires only when the finger ends inside the tile's
                // new position.
                if (rectF.contains(ev.getX(), ev.getY()) && listener != null) {
                    listener.onTileTapped(pressedTile);
                }
            }
            // Cleared even when no tap fired, so a later up with no new intercept cannot report a
            // stale tile.
            pressedTile = null;
        }

        return false;
    }

    /**
     * Projects the tile's north-west corner to top-left pixels and its south-east corner to
     * bottom-right, then moves each side inward by TILE_INSET. With an inset of 10, a tile
     * covering x 100 to 356 gives 110 to 346.
     */
    private RectF getTileRect(TileCoordinate coord, Projection projection) {
        TileUtils.GeoBounds bounds = TileUtils.tileToGeoBounds(
                coord.getTileX(), coord.getTileY(), coord.getZoom());

        Point nw = projection.toScreenLocation(
                new LatLng(bounds.north, bounds.west));

        Point se = projection.toScreenLocation(
                new LatLng(bounds.south, bounds.east));

        return new RectF(nw.x + AppConfig.TILE_INSET,
                nw.y + AppConfig.TILE_INSET,
                se.x - AppConfig.TILE_INSET,
                se.y - AppConfig.TILE_INSET);
    }

    public void setPeriod(TilePeriod period) {
        this.period = period;
    }

    public interface TileTapListener {
        void onTileTapped(StatefulTile tile);
    }

    public interface TileFinder {
        StatefulTile findTile(LatLng position, TilePeriod period, VisibleRegion region);
    }
}
