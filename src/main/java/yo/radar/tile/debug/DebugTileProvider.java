/*
 * Answers each tile request with a red grid-and-label debug tile drawn on one shared 256 px bitmap
 * and returned as PNG bytes. Once dispose has recycled that bitmap, no further tiles are produced.
 */
package yo.radar.tile.debug;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.ByteArrayOutputStream;
import java.util.Locale;

import yo.radar.util.AppConfig;

/**
 * Debug layer: outlines each tile and writes its zoom/x/y in it.
 */
public class DebugTileProvider implements TileProvider {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * This one bitmap is reused for every tile, and getTile copies it out as PNG bytes before
     * returning, so the next call may overwrite it.
     */
    private Bitmap bitmap = Bitmap.createBitmap(AppConfig.ICON_SIZE, AppConfig.ICON_SIZE, Bitmap.Config.ARGB_8888);

    public DebugTileProvider() {
        paint.setColor(Color.RED);
        paint.setStyle(Paint.Style.STROKE);
        paint.setTextSize(24);
    }

    /**
     * Returns null once disposed, so no tile is drawn.
     */
    @Override
    public synchronized Tile getTile(int x, int y, int zoom) {
        if (bitmap == null) {
            return null;
        }
        // The bitmap still holds the previous tile's drawing, so it is cleared first.
        bitmap.eraseColor(Color.TRANSPARENT);
        Canvas canvas = new Canvas(bitmap);
        // The right and bottom edges sit at width-1 and height-1 so the stroke stays inside the
        // bitmap.
        canvas.drawRect(0, 0, bitmap.getWidth() - 1, bitmap.getHeight() - 1, paint);
        // Locale.US keeps the digits ASCII, and with 24 px text a baseline at y=32 puts the label
        // near the top-left corner.
        canvas.drawText(String.format(Locale.US, "%d/%d/%d", zoom, x, y), 8, 32, paint);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return new Tile(bitmap.getWidth(), bitmap.getHeight(), stream.toByteArray());
    }

    /**
     * Being synchronized with getTile means a tile in progress never draws on a recycled bitmap; a
     * second call does nothing.
     */
    public synchronized void dispose() {
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }
}
