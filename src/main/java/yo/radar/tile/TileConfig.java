package yo.radar.tile;

import java.util.concurrent.TimeUnit;

/**
 * Tile config: radar API access as the launching intent gives it: base URL, network id (the API
 * user) and content provider id (its password). It must be configured before a
 * TileOverlayController is built. Also the tile cache's keep time.
 */
public class TileConfig {
    /**
     * The API address used when the intent names none; a setting that runs and tests point at a
     * stand-in server.
     */
    public static String defaultBaseUrl = "http://localhost/";

    /**
     * Ten minutes, which is 600000 ms.
     */
    public static final long cacheDurationMillis = TimeUnit.MINUTES.toMillis(10L);

    /**
     * One shared config for the process, created on the first getInstance call.
     */
    private static TileConfig instance;

    private String baseUrl;
    private String user;
    private String password;

    /**
     * Synchronized so two first callers can't each create a config and lose one configure call.
     */
    public static synchronized TileConfig getInstance() {
        if (instance == null) {
            instance = new TileConfig();
        }
        return instance;
    }

    /**
     * Values are stored unchecked; a null id is returned as null by its getter.
     */
    public void configure(String baseUrl, String networkId, String contentProviderId) {
        this.baseUrl = baseUrl;
        this.user = networkId;
        this.password = contentProviderId;
    }

    /**
     * defaultBaseUrl is read on each call, so changing it later still takes effect.
     */
    public String getForecaBaseUrl() {
        return baseUrl != null ? baseUrl : defaultBaseUrl;
    }

    public String getForecaUser() {
        return user;
    }

    public String getForecaPassword() {
        return password;
    }
}
