/*
 * Lists the tile sources the app can request. Each one fixes the provider family that serves it,
 * the image id passed to that provider, flags for transparency, capability lookup and extended
 * frames, and its analytics category, all read through getters.
 */
package yo.radar.tile;

/**
 * Enumerates different web APIs
 */
public enum RequestApi {
    /**
     * Arguments are apiType, imageId, transparent, supportsCapabilities, extendedFrames and
     * analyticsCategory.
     */
    NWS_RADAR(0, 0, false, false, false, "radar_nws"),
    /**
     * All Foreca variants share apiType 1 and one analytics category, differing only in image
     * id.
     */
    FORECA_PRECIP_FORECAST(1, 1, true, true, true, "radar_foreca"),
    FORECA_EU_RADAR(1, 5, true, true, true, "radar_foreca"),
    FORECA_NA_RADAR(1, 10, true, true, true, "radar_foreca");

    /**
     * 0 for the NWS constant and 1 for every Foreca constant; exposed as getProviderType.
     */
    private int apiType;
    /**
     * For Foreca constants this is the kind of id that ForecaTileRequest.setImageId and
     * Capabilities.getImage take.
     */
    private int imageId;
    private boolean transparent;
    private boolean supportsCapabilities;
    private boolean extendedFrames;
    private String analyticsCategory;

    RequestApi(int apiType, int imageId, boolean transparent,
               boolean supportsCapabilities, boolean extendedFrames, String analyticsCategory) {
        this.apiType = apiType;
        this.imageId = imageId;
        this.transparent = transparent;
        this.supportsCapabilities = supportsCapabilities;
        this.extendedFrames = extendedFrames;
        this.analyticsCategory = analyticsCategory;
    }

    public String getCategory() {
        return analyticsCategory;
    }

    public boolean hasExtendedFrames() {
        return extendedFrames;
    }

    /**
     * Returns apiType under a different name.
     */
    public int getProviderType() {
        return apiType;
    }

    public int getImageId() {
        return imageId;
    }

    public boolean isTransparent() {
        return transparent;
    }

    public boolean supportsCapabilities() {
        return supportsCapabilities;
    }
}
