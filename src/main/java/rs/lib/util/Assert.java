package rs.lib.util;

import android.os.Looper;

import rs.lib.Debug;

/**
 * Checks that throw while Debug.enabled and otherwise only log the failure, so that callers go on
 * (several handle the failed case right after the check).
 */
public class Assert {
	public static void check(boolean condition, String message) {
		if (condition) return;
		if (Debug.enabled) throw new IllegalStateException(message);
		// A release run only logs the failure, which crash messages can then quote from
		// Debug.logText.
		Debug.error(message);
	}

	public static void notNull(Object value, String message) { check(value != null, message); }

	public static void uiThread() {
		// The thread name in the message shows which worker made the call.
		check(Looper.myLooper() == Looper.getMainLooper(), "Main thread expected, thread=" + Thread.currentThread().getName());
	}

	public static void assertMainThread() { uiThread(); }
}
