package yo.lib.model.location;

import rs.lib.event.EventDispatcher;

/**
 * The selected location, the home location and the geo-location, read from the store of
 * LocationInfoCollection. onChange reports every change of a stored location.
 */
public class LocationManager {
	/**
	 * The collection's own dispatcher, so Location listeners hear every LocationInfo.apply.
	 */
	public final EventDispatcher onChange = LocationInfoCollection.geti().onChange;

	public String getSelectedId() {
		// With no stored selection, the home location is the selected one.
		return LocationInfoCollection.geti().myStore.optString("selectedId", Location.ID_HOME);
	}

	public boolean isGeoLocationEnabled() {
		return LocationInfoCollection.geti().myStore.optBoolean("geoLocationEnabled", false);
	}

	public LocationInfo getGeoLocationInfo() {
		return LocationInfoCollection.geti().get(LocationInfoCollection.geti().myStore.optString("geoLocationId", null));
	}

	/**
	 * Home resolves to the geo-location when that is on, else to the home location; null while
	 * neither is known. Other ids are normalized.
	 */
	public String resolveId(String id) {
		// Example: "gn:2643743" gives "2643743"; only ID_HOME is looked up in the store.
		if (!Location.ID_HOME.equals(id)) return LocationUtil.normalizeId(id);
		// With geo-location on, home follows geoLocationId even while that is null; it does not
		// fall back to homeId.
		String key = isGeoLocationEnabled() ? "geoLocationId" : "homeId";
		return LocationUtil.normalizeId(LocationInfoCollection.geti().myStore.optString(key, null));
	}
}
