package yo.lib.model.weather.cache;

import org.json.JSONObject;

import yo.lib.model.weather.model.Weather;

/**
 * A parsed weather download: current weather or forecast, and the url it came from.
 */
public class WeatherResponse {
	public String url;
	public Weather current;
	public Forecast forecast;

	@Override
	public String toString() {
		JSONObject json = new JSONObject();
		try {
			// A null url removes the key, and optString then reads it back as null.
			json.put("url", url);
			// A null current or forecast is left out, and stringToResponse leaves it null too.
			if (current != null) json.put("current", current.toJson());
			if (forecast != null) json.put("forecast", forecast.toJson());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return json.toString();
	}
}
