package rs.lib.time;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * GMT time in ms and its one text form, ISO-8601 in UTC with ms ("2018-05-01T12:30:00.000Z");
 * format and parse round-trip.
 */
public class Time {
	public static long now() {
		return System.currentTimeMillis();
	}

	public static String format(long time) {
		return createFormat().format(time);
	}

	public static long parse(String text) {
		try {
			// 'Z' is a literal, so the text is read as UTC, e.g. "1970-01-01T00:00:00.000Z" parses
			// to 0.
			return createFormat().parse(text).getTime();
		} catch (ParseException e) {
			throw new IllegalArgumentException("Bad time text: " + text, e);
		}
	}

	/**
	 * A new format on every call, since one SimpleDateFormat must not be shared between threads.
	 */
	private static SimpleDateFormat createFormat() {
		// Locale.US keeps the digits ASCII whatever the device locale is.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}
}
