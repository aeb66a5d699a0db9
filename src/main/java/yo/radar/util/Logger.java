/*
 * Thin wrappers over android.util.Log that format messages with US-locale printf syntax and drop
 * them while the static enabled flag is false, which is its default.
 */
package yo.radar.util;

import android.util.Log;

import java.util.Locale;

public class Logger {
    public static boolean enabled = false;

    public static void verbose(String tag, String msg, Object... args) {
        if (!enabled) return;
        // Formatting happens after the check, so disabled logging skips String.format.
        Log.v(tag, String.format(Locale.US, msg, args));
    }

    public static void error(String tag, String msg, Object... args) {
        if (!enabled) return;
        Log.e(tag, String.format(Locale.US, msg, args));
    }
}
