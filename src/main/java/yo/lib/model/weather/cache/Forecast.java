/*
 * Holds a forecast decoded from, or encoded to, the JSON kept in the weather cache. reflectJson
 * and toJson use the same keys, so a forecast written by toJson reads back with the same time and
 * intervals.
 */
package yo.lib.model.weather.cache;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import yo.lib.model.weather.model.Weather;

/**
 * A forecast: when the server made it (GMT ms) and its intervals.
 */
public class Forecast {
	public final UpdateTime updateTime = new UpdateTime();
	public final List<Weather> intervals = new ArrayList<>();

	/**
	 * Replaces rather than merges: the intervals are cleared first. A missing updateTime gives 0
	 * and missing intervals give an empty list.
	 */
	public void reflectJson(JSONObject json) {
		updateTime.value = json.optLong("updateTime", 0);
		intervals.clear();
		JSONArray array = json.optJSONArray("intervals");
		for (int i = 0; array != null && i < array.length(); i++) {
			Weather weather = new Weather();
			weather.reflectJson(array.optJSONObject(i));
			intervals.add(weather);
		}
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		JSONArray array = new JSONArray();
		for (Weather weather : intervals) array.put(weather.toJson());
		try {
			json.put("updateTime", updateTime.value);
			json.put("intervals", array);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return json;
	}

	public static class UpdateTime {
		public long value;
	}
}
