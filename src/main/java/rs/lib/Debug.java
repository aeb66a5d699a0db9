/*
 * Every logging entry point ends in the synchronized log(String), which writes to Android's log
 * under the tag "rs" and appends to logText. warn, warning, logWarning, error, logError and
 * logException only add a prefix, details or a stack trace first.
 */
package rs.lib;

import android.util.Log;

import rs.lib.util.Util;

/**
 * Debug flags (all off in a release run) and the log. Every log line is also kept in logText (the
 * latest lines only), which crash messages quote.
 */
public class Debug {
	public static boolean enabled = false;
	public static boolean debug = false;
	public static boolean debugMode = false;
	public static boolean verbose = false;
	public static boolean strict = false;
	public static boolean throwOnError = false;
	public static float timeScale = 1;
	public static int runningDownloadCount = 0;
	public static int totalDownloadCount = 0;
	public static String logText = "";

	private static final int LOG_TEXT_MAX = 8000;

	/**
	 * Synchronized so that appends from several threads don't overwrite each other's text in
	 * logText.
	 */
	public static synchronized void log(String message) {
		Log.d("rs", message);
		logText += message + "\n";
		// Keeps the last 8000 characters, and the cut may fall mid-line; e.g. a length of 8050
		// drops the first 50.
		if (logText.length() > LOG_TEXT_MAX) logText = logText.substring(logText.length() - LOG_TEXT_MAX);
	}

	public static void log(String tag, String format, Object... args) {
		// String.format throws on a format that doesn't match args, before anything is logged.
		log(tag + ": " + String.format(format, args));
	}

	public static void warn(String message) {
		warn(message, null);
	}

	public static void warn(String message, String details) {
		log("WARNING: " + message + (details == null ? "" : "\n" + details));
	}

	public static void warning(String message, String details) { warn(message, details); }

	public static void logWarning(String message) { warn(message); }

	public static void error(String message) {
		log("ERROR: " + message);
	}

	public static void logError(String message, String details) { error(message + "\n" + details); }

	public static void logException(Throwable e) {
		error(Util.getStackTraceString(e));
	}

	public static String dumpState() {
		return "threads=" + Thread.activeCount() + ", freeMemory=" + Runtime.getRuntime().freeMemory();
	}
}
