/*
 * Builds tile image requests and capabilities requests. createRequest picks the request type from
 * the provider's type and gives Foreca requests the shared web client and the image id; neither
 * type gets an executor here. createCapabilitiesRequest reads the manager's serial executor when
 * the request is built, and it uses the handler only when the fetch completes.
 */
package yo.radar.tile.request;

import android.os.Handler;

import yo.radar.foreca.ForecaTileRequest;
import yo.radar.foreca.api.ForecaWebClient;
import yo.radar.foreca.model.Capabilities;
import yo.radar.nws.NwsTileRequest;
import yo.radar.tile.RadarTile;
import yo.radar.tile.RequestApi;
import yo.radar.tile.TileSettings;

/**
 * Builds requests that share one ForecaWebClient. setManager and setHandler must be called before
 * createCapabilitiesRequest loads anything.
 */
public class TileRequestFactory {

    private final ForecaWebClient webClient = new ForecaWebClient();
    private RequestManager manager;
    private Handler handler;

    public ImageRequest createRequest(int x, int y, TileSettings tileSettings) {
        ImageRequest request;
        RadarTile radarTile = new RadarTile(x, y, tileSettings.getZoom(), tileSettings.getPeriod());
        RequestApi provider = tileSettings.getApi();
        // provider type 1 is served by Foreca, everything else by NWS
        if (provider.getProviderType() == 1) {
            ForecaTileRequest forecaTileRequest = new ForecaTileRequest(radarTile);
            request = forecaTileRequest;
            forecaTileRequest.setWebClient(webClient);
            forecaTileRequest.setImageId(provider.getImageId());
        } else {
            request = new NwsTileRequest(radarTile);
        }
        request.setApi(provider);
        return request;
    }

    public TileRequest createCapabilitiesRequest(final RequestApi provider) {
        // Only type 1 has a capabilities fetch, so any other type throws before a request is
        // built.
        if (provider.getProviderType() != 1) {
            throw new RuntimeException("Not implemented " + provider);
        }

        TileRequest request = new TileRequest() {
            @Override
            public void load() {
                // This is the manager's serial executor, so capability fetches run one at a time
                // on the shared pool, in the order load was called.
                getExecutor().execute(new Runnable() {
                    @Override
                    public void run() {

                        final Capabilities capabilities = webClient.getCapabilities();
                        setData(capabilities);
                        // A null result still dispatches, but with success false, so listeners
                        // see a failure rather than no event.
                        setSuccess(capabilities != null);
                        setFromCache(true);
                        // Listeners are dispatched on the handler's thread, not on the pool thread
                        // that did the fetch. The event carries null, so listeners read data and
                        // isSuccess from the request.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listeners.dispatch(null);
                            }
                        });
                    }
                });

            }
        };

        SerialExecutor executor = manager.getSerialExecutor();
        request.setExecutor(executor);
        return request;
    }

    public void setManager(RequestManager manager) {
        this.manager = manager;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }
}
