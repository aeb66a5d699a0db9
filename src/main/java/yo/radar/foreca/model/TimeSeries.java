/*
 * Gson mapping of the times an image offers: a list of UTC time strings and the index of the
 * current one, read back either as text or as a parsed Date.
 */
package yo.radar.foreca.model;

import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.util.Date;
import java.util.List;

import yo.radar.foreca.api.ForecaWebClient;

public class TimeSeries {
    @SerializedName("current")
    public int currentIndex;

    @SerializedName("available")
    public List<String> timeStrings;

    @Nullable
    public String getCurrentTime() {
        String time = null;
        if (this.timeStrings != null && !this.timeStrings.isEmpty()) {
            // An out-of-range index yields null instead of an exception; with three strings, index
            // 3 or -1 returns null.
            if (this.currentIndex >= 0 && this.currentIndex <= this.timeStrings.size() - 1) {
                time = this.timeStrings.get(this.currentIndex);
            }
        }
        return time;
    }

    @Nullable
    public Date getTime(int index) {
        Date result;
        // Unlike getCurrentTime, this expects a non-null list and a valid index.
        String time = this.timeStrings.get(index);
        try {
            result = ForecaWebClient.utcFormat.parse(time);
        } catch (ParseException ex) {
            // Text that does not match the pattern yields null.
            result = null;
        }
        return result;
    }
}
