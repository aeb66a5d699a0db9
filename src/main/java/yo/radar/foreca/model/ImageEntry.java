/*
 * One image layer from the capabilities reply: its id, zoom extent and available times, filled in
 * by Gson.
 */
package yo.radar.foreca.model;

import com.google.gson.annotations.SerializedName;

public class ImageEntry {
    @SerializedName("id")
    public int id;

    @SerializedName("extent")
    public ZoomRange extent;

    @SerializedName("times")
    public TimeSeries times;
}
