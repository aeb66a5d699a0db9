package yo.radar.tile;

/**
 * Enumerates different web APIs
 */
public enum RequestApi {
    /**
     * Arguments are apiType, zoomLevel, authRequired, timeSeries, animated and analyticsCategory.
     */
    NWS_RADAR(0, 0, false, false, false, "radar_nws"),
    /**
     * All Foreca variants share apiType 1 and one analytics category, differing only in zoom
     * level.
     */
    FORECA_PRECIP_FORECAST(1, 1, true, true, true, "radar_foreca"),
    FORECA_EU_RADAR(1, 5, true, true, true, "radar_foreca"),
    FORECA_NA_RADAR(1, 10, true, true, true, "radar_foreca");

    private int apiType;
    private int zoomLevel;
    private boolean authRequired;
    private boolean timeSeries;
    private boolean animated;
    private String analyticsCategory;

    RequestApi(int apiType, int zoomLevel, boolean authRequired,
               boolean timeSeries, boolean animated, String analyticsCategory) {
        this.apiType = apiType;
        this.zoomLevel = zoomLevel;
        this.authRequired = authRequired;
        this.timeSeries = timeSeries;
        this.animated = animated;
        this.analyticsCategory = analyticsCategory;
    }

    public String getCategory() {
        return analyticsCategory;
    }

    public boolean hasExtendedFrames() {
        return animated;
    }

    public int getProviderType() {
        return apiType;
    }

    public int getImageId() {
        return zoomLevel;
    }

    public boolean isTransparent() {
        return authRequired;
    }

    public boolean supportsCapabilities() {
        return timeSeries;
    }
}
