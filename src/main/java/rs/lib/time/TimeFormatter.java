package rs.lib.time;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Formats a GMT time in ms as a time of day, "HH:mm" or "HH:mm:ss", in the device's time zone or
 * in UTC.
 */
public class TimeFormatter {
	public String format(long time, boolean withSeconds, boolean localTime) {
		// HH is the 24-hour clock. Locale.US keeps the digits ASCII.
		SimpleDateFormat format = new SimpleDateFormat(withSeconds ? "HH:mm:ss" : "HH:mm", Locale.US);
		// E.g. time 0 in UTC gives "00:00", or "00:00:00" with seconds.
		format.setTimeZone(localTime ? TimeZone.getDefault() : TimeZone.getTimeZone("UTC"));
		return format.format(time);
	}
}
