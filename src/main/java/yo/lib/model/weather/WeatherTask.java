package yo.lib.model.weather;

import rs.lib.Engine;
import rs.lib.RsError;
import rs.lib.task.Task;
import rs.lib.task.TaskEvent;
import yo.lib.model.weather.cache.WeatherCache;
import yo.lib.model.weather.cache.WeatherCacheEntity;

/**
 * Brings the weather of a request into the cache: from the weather table when the cache holds
 * nothing yet and that row needs no update (unless request.ignoreLocalCache), else by a download,
 * which the cache takes in. Without a connection it fails with "noConnection".
 */
public class WeatherTask extends Task {
	/**
	 * The manager holds this task from doStart until finish; every end of the task goes through
	 * finish so it is removed again.
	 */
	private final WeatherRequest myRequest;

	public WeatherTask(WeatherRequest request) {
		myRequest = request;
		setName("WeatherTask, " + request.locationId + "/" + request.requestId);
	}

	public WeatherRequest getRequest() {
		return myRequest;
	}

	@Override
	protected void doStart() {
		WeatherManager.geti().add(this);
		final WeatherCache cache = WeatherManager.geti().getCache();
		// Skips the table read when the cache is to be ignored or already holds the entity;
		// download then decides whether the network is needed.
		if (myRequest.ignoreLocalCache || findEntity() != null) {
			download(myRequest.ignoreLocalCache);
			return;
		}
		cache.asyncRequestEntity(myRequest, new WeatherCacheEntity.Callback() {
			@Override
			public void run(WeatherCacheEntity entity) {
				// A row read from the table is put only if nothing reached the cache while it
				// loaded, so a newer entity is not replaced.
				if (entity != null && findEntity() == null) cache.putEntity(entity);
				download(false);
			}
		});
	}

	private WeatherCacheEntity findEntity() {
		return WeatherManager.geti().getCache().getEntity(myRequest.locationId, myRequest.requestId, myRequest.getProviderId(), false);
	}

	private void download(boolean ignoreLocalCache) {
		WeatherCacheEntity entity = findEntity();
		// A cached entity that needs no update ends the task with no error and no download.
		if (!ignoreLocalCache && entity != null && !entity.needUpdate()) {
			finish(null);
			return;
		}
		if (!Engine.get().isConnected()) {
			finish(new RsError("noConnection", "No connection"));
			return;
		}
		final WeatherDownloadTask task = new WeatherDownloadTask(myRequest);
		task.onFinishCallback = new OnFinishListener() {
			@Override
			public void onFinish(TaskEvent e) {
				// The cache takes in the download before done() runs, so listeners of this task
				// already find the result there.
				WeatherManager.geti().getCache().afterWeatherDownload(task);
				finish(task.getError());
			}
		};
		task.start();
	}

	private void finish(RsError error) {
		WeatherManager.geti().remove(this);
		setError(error);
		done();
	}
}
