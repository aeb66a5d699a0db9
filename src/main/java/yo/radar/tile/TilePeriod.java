/*
 * Represents one radar frame time as a start and an end instant, with display texts cached at
 * construction. The constructor sets both bounds to the given millis, so equality and hashing
 * compare a single instant. The two static formatters are shared by all instances.
 */
package yo.radar.tile;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import rs.lib.util.Assert;

/**
 * Encapsulates the time period of tiles
 */
public class TilePeriod {
    /**
     * Short HH:mm text used in tile toString output.
     */
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", new Locale("ru"));
    /**
     * Uses the default locale and time zone, and toString checks its output against the length of
     * this pattern.
     */
    private static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    /**
     * Public and mutable, and not part of equals or hashCode.
     */
    public boolean current;
    private final long startMillis;
    private final long endMillis;
    private final String dateTimeText;
    private final String timeText;

    public TilePeriod(long millis) {
        this.startMillis = millis - 0;
        this.endMillis = millis + 0;
        this.dateTimeText = dateTimeFormat.format(new Date(this.startMillis));
        this.timeText = timeFormat.format(this.startMillis);
    }

    public long getStartMillis() {
        return startMillis;
    }

    public long getEndMillis() {
        return endMillis;
    }

    @Override
    public int hashCode() {
        // Sums both hashes; with equal bounds this is twice the hash of the instant.
        return Long.valueOf(startMillis).hashCode() + Long.valueOf(endMillis).hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        TilePeriod period = (TilePeriod) obj;
        return startMillis == period.getStartMillis() && endMillis == period.getEndMillis();
    }

    @Override
    public String toString() {
        String fmt = dateTimeText;
        // The pattern is 16 characters, and the text matches that length only when every field
        // fills its width; any other length fails Assert.check.
        if (fmt.length() != dateTimeFormat.toPattern().length()) {
            Assert.check(fmt.length() == dateTimeFormat.toPattern().length(),
                    "Invalid format " + fmt);
        }
        return fmt;
    }

    public String getTimeText() {
        return timeText;
    }

    /**
     * Same value as getStartMillis.
     */
    public long getStartTime() {
        return this.startMillis;
    }
}
