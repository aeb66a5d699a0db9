package yo.host.model;

import android.content.Context;
import android.content.SharedPreferences;

import rs.lib.Engine;

/**
 * The app's options, kept in its preferences.
 */
public class Options {
	public static final GeoLocationOptions geoLocation = new GeoLocationOptions();
	public static final IabOptions iab = new IabOptions();

	/**
	 * The preferences are fetched on every call, so a value written by setLastId is read back by
	 * the next getLastId.
	 */
	static SharedPreferences getPreferences() {
		return Engine.getInstance().getContext().getSharedPreferences("options", Context.MODE_PRIVATE);
	}

	public static class GeoLocationOptions {
		/**
		 * The geo-location for which a landscape was last chosen; null before the first choice.
		 */
		public String getLastId() {
			return getPreferences().getString("geoLocation.lastId", null);
		}

		public void setLastId(String id) {
			// apply() updates the in-memory preferences at once and writes to disk in the
			// background; a null id removes the entry.
			getPreferences().edit().putString("geoLocation.lastId", id).apply();
		}
	}

	public static class IabOptions {
		/**
		 * No subscription can be bought in this build.
		 */
		public boolean isSubscribed() {
			return false;
		}
	}
}
