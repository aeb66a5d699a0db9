/*
 * Builds one widget's model from a location id. The constructor registers listeners for location
 * changes and weather-cache changes, starts a background WeatherUpdater and reads what the cache
 * already holds. applyLocation is the single step that points the updater at the resolved location
 * and copies the cached current weather into CurrentWeather. dispose removes both listeners before
 * disposing the updater and the location.
 */
package yo.widget;

import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.event.EventListener;
import rs.lib.util.Util;

import yo.host.Host;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationUtil;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.model.weather.WeatherUpdater;
import yo.lib.model.weather.cache.WeatherCache;
import yo.lib.model.weather.cache.WeatherCacheEntity;
import yo.lib.model.weather.model.Weather;

/**
 * What a widget shows: its location and that location's current weather, kept fresh by a
 * WeatherUpdater and read from the WeatherCache on each of its changes.
 */
public class WidgetModel {
  private final Location location;
  private final CurrentWeather weather = new CurrentWeather();
  private final WeatherUpdater updater;

  public WidgetModel(String locationId) {
    location = new Location(Host.getInstance().getLocationManager(), locationId);
    updater = new WeatherUpdater(location);
    updater.name = "widget/" + locationId;
    updater.background = true;
    location.onChange.add(onLocationChange);
    WeatherManager.geti().getCache().onWeatherChange.add(onWeatherChange);
    updater.run(true);
    // The cache is read once right away, so weather cached earlier shows without waiting for a
    // change event.
    applyLocation();
  }

  public Location getLocation() {
    return location;
  }

  public CurrentWeather getWeather() {
    return weather;
  }

  public void dispose() {
    WeatherManager.geti().getCache().onWeatherChange.remove(onWeatherChange);
    location.onChange.remove(onLocationChange);
    updater.dispose();
    location.dispose();
  }

  private void applyLocation() {
    String id = location.getResolvedId();
    // While the location has no resolved id, the updater keeps its previous request and the
    // weather becomes null.
    if (id != null) updater.setRequest(new WeatherRequest(id, "current", null));
    WeatherCacheEntity entity = id == null ? null : WeatherManager.geti().getCache().getEntity(id, "current", null, false);
    // The weather is null when the cache has no entity or no response yet; WidgetController then
    // shows the unknown icon.
    weather.weather = entity == null || entity.getWeatherResponse() == null ? null : entity.getWeatherResponse().current;
  }

  private EventListener onLocationChange = new EventListener() {
    @Override
    public void onEvent(Event event) {
      applyLocation();
    }
  };

  private EventListener onWeatherChange = new EventListener() {
    @Override
    public void onEvent(Event event) {
      WeatherCache.WeatherChangeEvent e = (WeatherCache.WeatherChangeEvent) event;
      // Changes to any request other than current, or to another location, are ignored.
      if (!"current".equals(e.requestId) || !Util.equals(LocationUtil.normalizeId(e.locationId), location.getResolvedId())) return;
      applyLocation();
      // Listeners are told only after weather.weather has been refreshed; location changes update
      // the value without dispatching this event.
      weather.onChange.dispatch(event);
    }
  };

  public static class CurrentWeather {
    public final EventDispatcher onChange = new EventDispatcher();
    public Weather weather;
  }
}
