/*
 * Gson mapping of the lowest and highest zoom levels an image is served at.
 */
package yo.radar.foreca.model;

import com.google.gson.annotations.SerializedName;

public class ZoomRange {
    @SerializedName("minZoom")
    public int minZoom;

    @SerializedName("maxZoom")
    public int maxZoom;
}
