/*
 * Converts a station to and from its JSON node; a null node gives null, and missing keys give null
 * fields.
 */
package yo.lib.model.location;

import org.json.JSONObject;

/**
 * The weather station the server picked for a location.
 */
public class StationInfo {
	public String id;
	public String name;

	public static StationInfo fromJson(JSONObject json) {
		if (json == null) return null;
		StationInfo info = new StationInfo();
		info.id = json.optString("id", null);
		info.name = json.optString("name", null);
		return info;
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			// A null id or name removes the key rather than writing null, and fromJson reads it
			// back as null.
			json.put("id", id);
			json.put("name", name);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return json;
	}
}
