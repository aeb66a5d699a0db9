/*
 * Loads one NWS radar tile with the AndroidNetworking library on the request's executor. The URL
 * is built from the tile coordinates and the period bounds and fetched as a Bitmap. The Bitmap is
 * re-encoded to PNG bytes and stored on the inherited request state. Both the success and the
 * error path set the success and fromCache flags and then dispatch to listeners, so a waiting
 * caller always hears back. Only successes increment the shared TileRequest counter.
 */
package yo.radar.nws;

import android.graphics.Bitmap;

import com.androidnetworking.error.ANError;

import java.io.ByteArrayOutputStream;

import yo.radar.tile.RadarTile;
import yo.radar.tile.request.TileRequest;
import yo.radar.tile.request.ImageRequest;
import yo.radar.tile.utils.WeatherServiceUtils;

import static yo.radar.util.AppConfig.LOG_PREFIX;
import static yo.radar.util.Logger.verbose;

/**
 * Encapsulates the NWS radar tile request.
 */
public class NwsTileRequest extends ImageRequest {
    public static final String TAG = LOG_PREFIX + "::NWSTileRequest";

    public NwsTileRequest(RadarTile tile) {
        super(tile);
    }

    @Override
    public void load() {
        verbose(TAG, "execute: %s", tile);

        String url = getUrl();

        com.androidnetworking.AndroidNetworking.get(url)
                .setExecutor(getExecutor())
                .build()
                .getAsBitmap(new com.androidnetworking.interfaces.BitmapRequestListener() {
                    @Override
                    public void onResponse(Bitmap bitmap) {
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        // PNG is lossless, so Bitmap.compress ignores the quality value 70; the
                        // decoded image is turned back into bytes for setData.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 70, bos);
                        setData(bos.toByteArray());
                        setSuccess(true);
                        setFromCache(true);

                        TileRequest.requestCounter.incrementAndGet();

                        listeners.dispatch(null);
                    }

                    @Override
                    public void onError(ANError error) {
                        verbose(TAG, "onError: response code=%d, request=%s",
                                error.getErrorCode(), getTile());
                        // The error path sets no data and still dispatches, so listeners can check
                        // isSuccess.
                        setSuccess(false);
                        setFromCache(true);
                        listeners.dispatch(null);
                    }
                });
    }

    public String getUrl() {
        // Both period bounds are passed; TilePeriod builds them equal, so the URL names a single
        // instant.
        return WeatherServiceUtils.buildMapUrl(tile.getX(), tile.getY(), tile.getZoom(),
                tile.getPeriod().getStartMillis(),
                tile.getPeriod().getEndMillis());
    }
}
