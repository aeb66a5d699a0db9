/*
 * Produces an approximate higher-zoom radar tile from a cached lower-zoom tile, and finds which
 * lower-zoom tile covers a given tile. parentTile shrinks tile coordinates by a power of two.
 * scaleTile decodes the cached image, cuts out the square that matches the requested tile,
 * enlarges it and encodes it as PNG.
 */
package yo.radar.tile.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.Nullable;

import java.io.ByteArrayOutputStream;

import yo.radar.tile.RadarTile;

public class BitmapTileScaler implements TileScaler {
    public BitmapTileScaler() {
    }

    @Nullable
    @Override
    public TileData scaleTile(RadarTile request, TileData cached) {
        int origZoom = cached.tile.getZoom();
        int targetZoom = request.getZoom();
        // The cached tile must be at the same or a lower zoom than the target, otherwise the crop
        // arithmetic below has no meaning.
        if (targetZoom < origZoom || targetZoom < 1) {
            throw new RuntimeException("Invalid target zoom level");
        }

        // Returns null when the cached bytes cannot be decoded, and the caller logs this as a
        // failed scale.
        Bitmap bitmap = BitmapFactory.decodeByteArray(cached.data, 0, cached.data.length, null);
        if (bitmap == null) {
            return null;
        }
        // With cached zoom 4 and target zoom 6, delta is 4 tiles per side, so each crop is 256/4 =
        // 64 pixels, assuming a 256-pixel source image.
        int delta = 1 << (targetZoom - origZoom);
        int size = 256 / delta;

        int x = request.getX(), y = request.getY();
        // This keeps the position within the parent for non-negative coordinates, for example x=13
        // with delta 4 gives 1, so the crop starts at pixel 64.
        x = x - (x / delta) * delta;
        y = y - (y / delta) * delta;

        Bitmap sub = Bitmap.createBitmap(bitmap, x * size, y * size, size, size);
        // Filtering is off, so upscaled pixels are repeated rather than smoothed.
        Bitmap scaled = Bitmap.createScaledBitmap(sub, cached.tileSize, cached.tileSize, false);
        sub.recycle();

        TileData result = null;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // If PNG encoding fails, the result stays null.
        if (scaled.compress(Bitmap.CompressFormat.PNG, 100, stream)) {
            result = new TileData(request, stream.toByteArray());
        }
        scaled.recycle();

        return result;
    }

    @Override
    public RadarTile parentTile(RadarTile request, int parentZoom) {
        // Integer division maps a child to its ancestor, for example zoom 7, x=13 to zoom 5: delta
        // 4, x=3.
        int delta = 1 << (request.getZoom() - parentZoom);
        int x = request.getX() / delta;
        int y = request.getY() / delta;
        return new RadarTile(x, y, parentZoom, request.getPeriod());
    }
}
