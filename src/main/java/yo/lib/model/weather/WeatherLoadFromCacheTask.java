package yo.lib.model.weather;

import rs.lib.task.BackgroundTask;
import yo.lib.model.location.LocationUtil;
import yo.lib.model.weather.cache.WeatherCacheEntity;
import yo.lib.model.weather.cache.WeatherDatabaseHolder;

/**
 * Reads the row of a request from the weather table on a worker thread.
 */
public class WeatherLoadFromCacheTask extends BackgroundTask<WeatherCacheEntity> {
	private final WeatherRequest myRequest;

	public WeatherLoadFromCacheTask(WeatherRequest request) {
		myRequest = request;
	}

	@Override
	protected void doRun() {
		// The location id is normalized first, so a "gn:" id and the bare id load the same row.
		setResult(WeatherDatabaseHolder.geti().load(LocationUtil.normalizeId(myRequest.locationId), myRequest.requestId, myRequest.getProviderId()));
	}

	public WeatherCacheEntity getEntity() {
		return getResult();
	}
}
