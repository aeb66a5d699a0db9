/*
 * Gson mapping of the capabilities reply, a list of image entries that can be looked up by numeric
 * id.
 */
package yo.radar.foreca.model;

import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * JSON mapping for Foreca service capabilities.
 */
public class Capabilities {
    @SerializedName("images")
    public List<ImageEntry> images;

    /**
     * Linear scan that returns the first entry with a matching id, so if ids repeat, the earliest
     * wins. Returns null when the list is missing or nothing matches.
     */
    @Nullable
    public ImageEntry getImage(int id) {
        if (this.images == null) return null;

        for (ImageEntry image : this.images) {
            if (image.id == id) {
                return image;
            }
        }
        return null;
    }
}
