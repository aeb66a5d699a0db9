package rs.lib;

import android.os.Bundle;

/**
 * The app's analytics: events and user properties are written to the log.
 */
public class Analytics {
	/**
	 * Nothing is sent anywhere. The event and its params only go to the log.
	 */
	public void logEvent(String name, Bundle params) {
		Debug.log("Analytics", "event %s %s", name, params);
	}

	public void setUserProperty(String name, String value) {
		Debug.log("Analytics", "user property %s=%s", name, value);
	}
}
