/*
 * Loads one radar tile image from the Foreca web API on the request's executor. It stores the
 * bytes, the success flag and the cache flag on the inherited ImageRequest state, then dispatches
 * to listeners. The web client must be set with setWebClient before load runs, because the worker
 * calls it without a null check. imageId defaults to 1 and is sent as the id segment of the tile
 * path. When needsDelay is set, a static counter makes every even-numbered call finish after one
 * second with no data.
 */
package yo.radar.foreca;

import yo.radar.foreca.api.ForecaWebClient;
import yo.radar.tile.RadarTile;
import yo.radar.tile.request.TileRequest;
import yo.radar.tile.request.ImageRequest;

import static yo.radar.util.AppConfig.LOG_PREFIX;
import static yo.radar.util.Logger.verbose;

public class ForecaTileRequest extends ImageRequest {
    public static final String TAG = LOG_PREFIX + "::" + ForecaTileRequest.class.getSimpleName();
    /**
     * Shared by all instances, so the even/odd alternation counts calls across every tile rather
     * than per tile.
     */
    private static volatile int requestCount = 0;
    private ForecaWebClient webClient;
    private int imageId = 1;
    private boolean needsDelay = false;


    public ForecaTileRequest(RadarTile tile) {
        super(tile);
    }

    @Override
    public void load() {
        verbose(TAG, "execute: %s", tile);
        if (needsDelay) {
            requestCount++;
            if (requestCount % 2 == 0) {
                getExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        //every second request waits 1 sec and finishes without data
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // Listeners are still notified, with success false, so a waiting caller
                        // is not left hanging.
                        setSuccess(false);
                        setFromCache(true);
                        listeners.dispatch(null);
                    }
                });
                return;
            }
        }

        getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // Runs on the executor thread and blocks on the network; getTile returns null on
                // login failure, IO error or any error reply other than 400.
                byte[] data = webClient.getTile(tile.getX(), tile.getY(),
                                tile.getZoom(), imageId,
                                tile.getPeriod().getStartMillis());

                setData(data);
                // A 400 reply yields an empty array, which is non-null and so counts as a success.
                setSuccess(data != null);
                if (isSuccess()) {
                    // Only successful fetches bump the shared counter, and empty 400 replies count
                    // among them.
                    TileRequest.requestCounter.incrementAndGet();
                }
                setFromCache(true);
                listeners.dispatch(null);
            }
        });
    }

    public void setWebClient(ForecaWebClient webClient) {
        this.webClient = webClient;
    }

    public void setImageId(int imageId) {
        this.imageId = imageId;
    }
}
