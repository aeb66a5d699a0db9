package yo.lib.model.weather;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import rs.lib.Engine;
import rs.lib.util.Util;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.weather.cache.WeatherCache;

/**
 * The weather cache and the weather tasks running for it; a WeatherTask hands its finished
 * download to the cache.
 */
public class WeatherManager {
	private static WeatherManager ourInstance;

	/**
	 * One manager per app context, so a new app start begins with a new cache.
	 */
	public static WeatherManager geti() {
		Context context = Engine.get().getContext();
		// Compared by identity, as in LocationInfoCollection; a new context gets a new cache and
		// an empty task list.
		if (ourInstance == null || ourInstance.myContext != context) ourInstance = new WeatherManager(context);
		return ourInstance;
	}

	private final Context myContext;
	private final WeatherCache myCache = new WeatherCache();
	private final List<WeatherTask> myTasks = new ArrayList<>();

	private WeatherManager(Context context) {
		myContext = context;
		// Asks the store on each call, so the cache always sees the current location ids.
		myCache.usedLocationIdsProvider = new WeatherCache.UsedLocationIdsProvider() {
			@Override
			public Set<String> provideUsedLocationIds() {
				return LocationInfoCollection.geti().getIds();
			}
		};
	}

	public WeatherCache getCache() {
		return myCache;
	}

	/**
	 * The running task of the location, request and provider, or null.
	 */
	public WeatherTask findWeatherTask(String locationId, String requestId, String providerId) {
		// Linear scan; locationId is compared as given, not normalized, so "gn:5" and "5" match
		// different tasks.
		for (WeatherTask task : myTasks) {
			WeatherRequest request = task.getRequest();
			if (Util.equals(request.locationId, locationId) && Util.equals(request.requestId, requestId)
					&& Util.equals(request.getProviderId(), providerId)) return task;
		}
		return null;
	}

	/**
	 * Package-private; nothing here stops one task from being added twice.
	 */
	void add(WeatherTask task) {
		myTasks.add(task);
	}

	void remove(WeatherTask task) {
		myTasks.remove(task);
	}
}
