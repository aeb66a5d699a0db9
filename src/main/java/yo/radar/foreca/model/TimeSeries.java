package yo.radar.foreca.model;

import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.util.Date;
import java.util.List;

import yo.radar.foreca.api.ForecaWebClient;

public class TimeSeries {
    @SerializedName("current")
    public int current;

    @SerializedName("available")
    public List<String> available;

    /**
     * Returns null when the list is null or empty, or when current is outside 0..size-1.
     */
    @Nullable
    public String getCurrentTime() {
        String time = null;
        if (this.available != null && !this.available.isEmpty()) {
            if (this.current >= 0 && this.current <= this.available.size() - 1) {
                time = this.available.get(this.current);
            }
        }
        return time;
    }

    /**
     * Returns null for an unparseable string; an out-of-range index or null list throws instead.
     */
    @Nullable
    public Date parseTime(int index) {
        Date result;
        String time = this.available.get(index);
        try {
            result = ForecaWebClient.utcFormat.parse(time);
        } catch (ParseException ex) {
            result = null;
        }
        return result;
    }
}
