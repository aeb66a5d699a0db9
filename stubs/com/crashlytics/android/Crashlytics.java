// Stands in for Crashlytics' crash reporter (com.crashlytics.android.Crashlytics, not served): writes what would be reported to the log.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
	public static void setString(String key, String value) {
		Log.i("Crashlytics", key + "=" + value);
	}

	public static void logException(Throwable e) {
		Log.e("Crashlytics", "exception", e);
	}
}
