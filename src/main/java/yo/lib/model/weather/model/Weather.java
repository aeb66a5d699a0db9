package yo.lib.model.weather.model;

import org.json.JSONObject;

/**
 * Weather at one time: temperature in degrees Celsius (NaN when unknown) and the sky
 * ("clear", "cloudy", "rain"; null when unknown).
 */
public class Weather {
	public long time;
	public float temperature = Float.NaN;
	public String sky;

	public void reflectJson(JSONObject json) {
		// A missing time reads as 0; a missing temperature reads as NaN (unknown).
		time = json.optLong("time", 0);
		temperature = (float) json.optDouble("temperature", Double.NaN);
		sky = json.optString("sky", null);
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("time", time);
			// NaN is left out because JSONObject does not accept it. reflectJson reads the missing
			// key back as NaN, so "unknown" survives the round trip.
			if (!Float.isNaN(temperature)) json.put("temperature", temperature);
			// A null sky removes the key and reads back as null.
			json.put("sky", sky);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return json;
	}
}
