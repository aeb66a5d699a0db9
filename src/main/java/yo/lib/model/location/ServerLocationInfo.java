/*
 * Reads the provider ids and station once at construction and keeps them in fields, while the city
 * id and landscapes are read from the node on each call. Setters change only the fields; apply
 * copies them into the node, which is the same object LocationInfo holds, so the file is written
 * only when LocationInfo.apply runs afterwards.
 */
package yo.lib.model.location;

import org.json.JSONArray;
import org.json.JSONObject;

import rs.lib.util.Util;

/**
 * What the servers know of a location (node "server" of its stored entry). Setters mark the info
 * invalid when a value changes; apply() writes the values back into the node.
 */
public class ServerLocationInfo {
	private final JSONObject myJson;
	private String myCurrentProviderId;
	private String myForecastProviderId;
	private StationInfo myStationInfo;
	/**
	 * Set by a setter that changed a value, cleared by apply.
	 */
	private boolean myIsInvalid = false;

	public ServerLocationInfo(JSONObject json) {
		myJson = json;
		myCurrentProviderId = json.optString("currentProviderId", null);
		myForecastProviderId = json.optString("forecastProviderId", null);
		myStationInfo = StationInfo.fromJson(json.optJSONObject("station"));
	}

	public String getCityId() {
		return myJson.optString("cityId", null);
	}

	public LandscapeItem[] getLandscapeItems() {
		JSONArray array = myJson.optJSONArray("landscapes");
		// No landscapes array gives null, not an empty array.
		if (array == null) return null;
		LandscapeItem[] items = new LandscapeItem[array.length()];
		for (int i = 0; i < items.length; i++) {
			JSONObject node = array.optJSONObject(i);
			items[i] = new LandscapeItem();
			items[i].shortId = node.optString("shortId", null);
			items[i].name = node.optString("name", null);
		}
		return items;
	}

	public void setCurrentProviderId(String value) {
		if (Util.equals(myCurrentProviderId, value)) return;
		myCurrentProviderId = value;
		myIsInvalid = true;
	}

	public void setForecastProviderId(String value) {
		if (Util.equals(myForecastProviderId, value)) return;
		myForecastProviderId = value;
		myIsInvalid = true;
	}

	public void setStationInfo(StationInfo value) {
		String oldId = myStationInfo == null ? null : myStationInfo.id;
		String newId = value == null ? null : value.id;
		myStationInfo = value;
		// Only the ids are compared: a station with the same id but another name replaces the
		// object without marking the info invalid.
		if (!Util.equals(oldId, newId)) myIsInvalid = true;
	}

	public boolean isInvalid() {
		return myIsInvalid;
	}

	public void apply() {
		try {
			myJson.put("currentProviderId", myCurrentProviderId);
			myJson.put("forecastProviderId", myForecastProviderId);
			// With org.json, putting null removes the key, so a null station or provider id leaves
			// no entry and reads back as null.
			myJson.put("station", myStationInfo == null ? null : myStationInfo.toJson());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		myIsInvalid = false;
	}

	public static class LandscapeItem {
		public String shortId;
		public String name;
	}
}
