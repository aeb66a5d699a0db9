package yo.host.model.options;

import yo.host.model.Options;

public class LocationOptions {
	/**
	 * Remembers the geo-location a landscape was chosen for, so it no longer counts as new.
	 */
	public static void onLandscapeSelected(String locationId) {
		// Stored in the app preferences through Options, so it lasts across app starts.
		Options.geoLocation.setLastId(locationId);
	}
}
