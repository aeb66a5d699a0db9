package yo.lib.model.weather;

import yo.lib.model.weather.model.Weather;

public class WeatherUtil {
	/**
	 * Rounded degrees Celsius with sign, e.g. "+12°", and "+12°C" with units; "--" when unknown.
	 */
	public static String formatTemperature(Weather weather, boolean showUnits) {
		if (weather == null || Float.isNaN(weather.temperature)) return "--";
		// Only values above zero get "+": 12.4 gives "+12°", -0.4 gives "0°", -3.6 gives "-4°".
		int t = Math.round(weather.temperature);
		return (t > 0 ? "+" : "") + t + "°" + (showUnits ? "C" : "");
	}
}
