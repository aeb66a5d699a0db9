package rs.lib.json;

import org.json.JSONObject;

public class JsonUtil {
	/** The object at a slash path such as "weather/provider"; null when json is null or a step is missing. */
	public static JSONObject getObject(JSONObject json, String path) {
		for (String key : path.split("/")) {
			if (json == null) return null;
			// A missing key or a non-object value gives null, which ends the walk.
			json = json.optJSONObject(key);
		}
		return json;
	}

	/** The value of key as text (numbers too); null when json is null or the value is missing or null. */
	public static String getString(JSONObject json, String key) {
		// isNull is true for both a missing key and JSON null, so opt never returns null here.
		return json == null || json.isNull(key) ? null : json.opt(key).toString();
	}
}
