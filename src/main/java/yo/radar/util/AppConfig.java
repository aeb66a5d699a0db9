package yo.radar.util;

import android.content.Context;

import yo.lib.android.util.ViewUtils;

/**
 * Radar constants: the log prefix, tile and icon sizes in pixels.
 */
public class AppConfig {
    public static final String LOG_PREFIX = "Radar";

    /**
     * Tiles, placeholder icons and NWS images are 256 px squares, as BitmapTileScaler assumes.
     */
    public static final int ICON_SIZE = 256;
    public static final int IMAGE_SIZE = 256;
    public static final int ICON_PADDING = 96;
    public static final int DPI = 96;

    /**
     * Screen pixels by which a tile's tap rectangle shrinks on each side; 16 dp once init has run.
     */
    public static int TILE_INSET = 16;

    /**
     * Call before TILE_INSET is read; until then it holds 16 raw pixels, not 16 dp.
     */
    public static void init(Context context) {
        TILE_INSET = ViewUtils.dpToPx(context, 16);
    }
}
