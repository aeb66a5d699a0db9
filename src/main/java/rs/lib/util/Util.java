/*
 * Null-safe string equality, a not-null check and stack trace text. Each method forwards to
 * ObjectUtil, Assert or Android's Log.
 */
package rs.lib.util;

import android.util.Log;

public class Util {
	/** Null-safe. */
	public static boolean equals(String a, String b) { return ObjectUtil.equal(a, b); }

	public static boolean equal(String a, String b) { return equals(a, b); }

	public static void checkNotNull(Object value, String message) { Assert.notNull(value, message); }

	/** The stack of the calling code. */
	public static String getStackTrace() {
		// The new exception has the message "stack", and the top frame of the trace is this
		// method.
		return getStackTraceString(new Exception("stack"));
	}

	/** "" for null. */
	public static String getStackTraceString(Throwable e) {
		return Log.getStackTraceString(e);
	}
}
