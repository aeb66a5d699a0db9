/*
 * Each converter maps null to null both ways, so an absent column value stays absent. Any JSON
 * failure is rethrown as a RuntimeException instead of being returned as null.
 */
package yo.lib.model.weather.cache;

import org.json.JSONObject;

import rs.lib.RsError;
import rs.lib.time.Time;
import yo.lib.model.weather.model.Weather;

/**
 * Turns the columns of table "weather" into their values and back: times as Time strings, the
 * error as {"id", "message"}, the response as WeatherResponse.toString() gives it.
 */
public class EntityTypeConverter {

	public static String downloadTimeToString(long time) {
		return Time.format(time);
	}

	public static String errorToString(RsError error) {
		if (error == null) return null;
		JSONObject json = new JSONObject();
		try {
			json.put("id", error.getId());
			json.put("message", error.getMessage());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return json.toString();
	}

	/**
	 * The text must hold an "id", while a missing "message" gives a null message. Text written by
	 * errorToString reads back to the same id and message.
	 */
	public static RsError stringToError(String text) {
		if (text == null) return null;
		try {
			JSONObject json = new JSONObject(text);
			return new RsError(json.getString("id"), json.optString("message", null));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static String responseToString(WeatherResponse response) {
		return response == null ? null : response.toString();
	}

	/**
	 * Reads the shape that WeatherResponse.toString writes. A missing "current" or "forecast"
	 * leaves that field null, and a missing "url" gives a null url.
	 */
	public static WeatherResponse stringToResponse(String text) {
		if (text == null) return null;
		try {
			JSONObject json = new JSONObject(text);
			WeatherResponse response = new WeatherResponse();
			response.url = json.optString("url", null);
			if (json.has("current")) {
				response.current = new Weather();
				response.current.reflectJson(json.getJSONObject("current"));
			}
			if (json.has("forecast")) {
				response.forecast = new Forecast();
				response.forecast.reflectJson(json.getJSONObject("forecast"));
			}
			return response;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
