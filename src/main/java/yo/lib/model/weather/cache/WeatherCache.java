/*
 * Keeps downloaded weather responses in an in-memory map on the main thread and writes changed
 * entries to the weather database in the background. Each entry is keyed by location, request type
 * and optional provider. afterWeatherDownload, put, putEntity and getEntity update the map and
 * fire onWeatherChange. Entries that need writing carry an updated flag. Validation calls save,
 * which first purges stale entries and deletes them from the database, then writes the flagged
 * entries. Only one SaveTask runs at a time; a save requested meanwhile is recorded as pending and
 * replays when the running task finishes.
 */
package yo.lib.model.weather.cache;

import android.support.annotation.MainThread;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

import rs.lib.RsError;
import rs.lib.Debug;
import rs.lib.Engine;
import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.event.EventListener;
import rs.lib.time.Time;
import rs.lib.util.Util;
import rs.lib.task.BackgroundTask;
import rs.lib.task.Task;
import rs.lib.task.TaskEvent;
import rs.lib.json.JsonUtil;
import rs.lib.cache.DataCache;

import com.crashlytics.android.Crashlytics;

import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationUtil;
import yo.lib.model.location.ServerLocationInfo;
import yo.lib.model.location.StationInfo;
import yo.lib.model.weather.WeatherDownloadTask;
import yo.lib.model.weather.WeatherLoadFromCacheTask;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.model.weather.model.Weather;

public class WeatherCache extends DataCache<Map<String, WeatherCacheEntity>> {
	/**
	 * Purging is skipped while this is null, so stale entries stay in memory and in the database
	 * until it is set.
	 */
	public UsedLocationIdsProvider usedLocationIdsProvider;
	/**
	 * Non-null only while a SaveTask is in flight; save and onSaveTaskFinish use it as the lock
	 * that keeps writes one at a time.
	 */
	private Task myRunningSaveTask;
	/**
	 * Set when save is called during a running save, so one more pass runs after it finishes.
	 */
	private boolean myIsSavePending;
	private String path = null;
	/**
	 * Purge age for entries other than forecasts: 24 hours since the last successful download.
	 */
	private static long CURRENT_WEATHER_EXPIRATION_MS = 86400000L;
	/**
	 * Purge age for request ids starting with "forecast": 72 hours.
	 */
	private static long FORECAST_WEATHER_EXPIRATION_MS = 259200000L;
	public EventDispatcher onWeatherChange = new EventDispatcher();
	public EventDispatcher onSaveTaskLaunch = new EventDispatcher();
	private static final String LOG_TAG = "WeatherCache";

	public WeatherCache() {
		super(new ConcurrentHashMap<String, WeatherCacheEntity>());
	}

	/**
	 * Runs when a SaveTask finishes. It detaches itself, then either starts one follow-up task
	 * with entries flagged since the last collection or clears the running task so the next save
	 * can start. The follow-up does not purge first.
	 */
	private EventListener onSaveTaskFinish = new EventListener() {
		@Override
		@MainThread
		public void onEvent(Event event) {
			Debug.log("WeatherCache.onSaveTaskFinish()");
			log("onEvent: save complete, time=" + (System.currentTimeMillis() - myRunningSaveTask.getStartMs()) + " ms");
			myRunningSaveTask.onFinishSignal.remove(onSaveTaskFinish);
			if (myIsSavePending) {
				myIsSavePending = false;
				log("restarting save task ...");
				myRunningSaveTask = new SaveTask(getEntitiesForSaving());
				myRunningSaveTask.setName("myRunningSaveTask");
				myRunningSaveTask.onFinishSignal.add(onSaveTaskFinish);
				try {
					myRunningSaveTask.start();
				} catch (OutOfMemoryError err) {
					Debug.error("WeatherCache, myRunningSaveTask.start(), OutOfMemory");
					myRunningSaveTask = null;
				}
			} else {
				myRunningSaveTask = null;
				Debug.log("WeatherCache, save finished");
			}
		}
	};

	/**
	 * Writes a snapshot list of entities on a background thread. The list is built on the main
	 * thread before the task starts, so later map changes do not affect this pass.
	 */
	private class SaveTask extends BackgroundTask {

		private final List<WeatherCacheEntity> myEntities;

		public SaveTask(List<WeatherCacheEntity> entities) {
			myEntities = entities;
		}

		@Override
		protected void doStart() {
			// Dispatches onSaveTaskLaunch with this task as the target before the background run
			// begins, letting listeners track each launched save.
			TaskEvent e = new TaskEvent("start");
			e.setTarget(this);
			onSaveTaskLaunch.dispatch(e);
			super.doStart();
		}

		@Override
		protected void doRun() {
			Debug.log("WeatherCache.SaveTask() start");
			log("performSave");
			log("performSave: entities %d", myEntities.size());
			WeatherCacheEntity[] array = new WeatherCacheEntity[myEntities.size()];
			myEntities.toArray(array);
			WeatherDatabaseHolder.geti().insertAll(array);
			Debug.log("WeatherCache.SaveTask() finish");
		}

	}

	/**
	 * Validation is the trigger for persisting, so each invalidate, such as the one in
	 * afterWeatherDownload, leads to a save.
	 */
	@Override
	@MainThread
	protected void doValidate() {
		super.doValidate();
		save();
	}

	@MainThread
	private void save() {
		Debug.log("WeatherCache.save()");
		if (Thread.currentThread() != Engine.get().thread.getMainThread()) throw new RuntimeException("Not main thread");
		if (myRunningSaveTask != null) {
			log("save: Attemt to save while saving");
			myIsSavePending = true;
			return;
		}
		// Purging before collecting keeps entries that were just removed out of the write batch.
		purge();
		myRunningSaveTask = new SaveTask(getEntitiesForSaving());
		myRunningSaveTask.setName("myRunningSaveTask");
		myRunningSaveTask.onFinishSignal.add(onSaveTaskFinish);
		try {
			myRunningSaveTask.start();
		} catch (OutOfMemoryError err) {
			Debug.error("WeatherCache, myRunningSaveTask.start(), OutOfMemory");
			myRunningSaveTask = null;
		}
		return;
	}

	/**
	 * Collects only entries whose updated flag is set and clears each flag as it goes. An entry
	 * changed again after this call is picked up by the next save. For example, with 10 entries of
	 * which 2 are flagged, the result has 2 entries and all 10 end up unflagged.
	 */
	private List<WeatherCacheEntity> getEntitiesForSaving() {
		Map<String, WeatherCacheEntity> map = getData();
		List<WeatherCacheEntity> list = new ArrayList<WeatherCacheEntity>(map.size());
		for (String key : map.keySet()) {
			WeatherCacheEntity entity = map.get(key);
			if (!entity.isUpdated()) continue;
			list.add(map.get(key));
			entity.setUpdated(false);
		}
		log("getUpdatedEntities: total=%d, updated=%d", map.size(), list.size());
		return list;
	}

	/**
	 * Turns a finished download into a cache entry. A failed download records its error on the
	 * entry, which is created if absent. A success parses "current" or "forecast" JSON and stores
	 * the response, its successful-download time and the server's maxAge. Both paths then stamp
	 * the download time and station, flag the entry for saving, invalidate and fire one change
	 * event. A cancelled task is ignored before the main-thread check runs.
	 */
	public void afterWeatherDownload(WeatherDownloadTask task) {
		log("update: %s", task);
		if (task.isCancelled()) return;
		if (Thread.currentThread() != Engine.get().thread.getMainThread()) throw new RuntimeException("Not main thread");
		WeatherRequest request = task.getRequest();
		String locationId = request.locationId;
		String requestId = request.requestId;
		String providerId = request.getProviderId();

		JSONObject response = task.getJson();
		JSONObject provider = JsonUtil.getObject(response, "weather/provider");
		String internalProviderId = JsonUtil.getString(provider, "id");
		StationInfo stationInfo = null;
		if (Util.equals(requestId, "current")) {
			stationInfo = StationInfo.fromJson(JsonUtil.getObject(response, "weather/station"));
		}

		if (Debug.verbose) Debug.log("WeatherManager.update(), locationId=" + locationId + ", requestId=" + requestId + ", providerId=" + providerId);

		// Provider and station data from the server are copied into the location record only on
		// success.
		if (task.isSuccess()) {
			updateServerLocationInfo(request, response, internalProviderId, stationInfo);
		}

		long downloadTime = Time.now();
		RsError error = task.getError();
		WeatherCacheEntity entity;
		if (error != null) {
			entity = this.getEntity(locationId, requestId, providerId, true);
			entity.setError(error);

		} else {
			if (response == null) {
				String msg = "url=" + task.getUrl() + ", error=" + error + ", task.cancelled=" + task.isCancelled();
				if (Debug.throwOnError) throw new RuntimeException("WeatherCache.update(), response is null\n" + msg);
				Debug.warn("WeatherCache.update(), response is null", msg);
			}
			JSONObject weather = JsonUtil.getObject(response, "weather");
			// Without a "weather" node, the method returns before touching the entry, so no
			// timestamps change and no event fires.
			if (weather == null) {
				String msg = "weather is null, response...\n" + response + ", response.data...\n" + task.debugGetData() + "\nurl=" + task.getUrl();
				if (Debug.throwOnError) throw new RuntimeException(msg);
				Crashlytics.logException(new IllegalStateException(msg));
				return;
			}
			WeatherResponse weatherResponse = new WeatherResponse();
			weatherResponse.url = task.getUrl();
			if ("current".equals(requestId)) {
				weatherResponse.current = new Weather();
				weatherResponse.current.reflectJson(weather);
			} else if ("forecast".equals(requestId)) {
				Forecast forecast = weatherResponse.forecast = new Forecast();
				weatherResponse.forecast.reflectJson(weather);
				long updateTime = forecast.updateTime.value;
				// Warns when the forecast's own update time is more than 2 days before now; the
				// data is still stored.
				if (Time.now() - updateTime > 172800000L) {
					Debug.warn("Forecast update time is older than 2 days", "url=" + task.getUrl() + ", updateTime=" + updateTime + ", gmt=" + downloadTime);
				}
			} else {
				throw new IllegalArgumentException("Unknown request type " + requestId);
			}
			// Saving and the event are suppressed here because this method flags the entry,
			// invalidates and dispatches once at the end.
			entity = this.put(locationId, requestId, providerId, weatherResponse, false, false);
			entity.setError(null);
			entity.setSuccessfulDownloadTime(downloadTime);
			
			JSONObject headers = JsonUtil.getObject(response, "httpHeaders");
			if (headers == null) {
				Debug.warn("WeatherCache.this.fillResponse(), httpHeaders missing");
			}
			// The maxAge header is in seconds. A missing or non-numeric value becomes -1, which
			// getUpdateDelaySec treats as unknown and replaces with a 30-minute default. Values
			// above one day are capped, so 90000 becomes 86400.
			int expireAgeSec;
			try {
				expireAgeSec = Integer.parseInt(JsonUtil.getString(headers, MAX_AGE));
			} catch (NumberFormatException e) {
				Debug.warn("WeatherCacheNodeAccess.getHttpCacheAgeSec(), " + MAX_AGE + " missing");
				Debug.log("requestNode...\n" + weatherResponse);
				expireAgeSec = -1;
			}
			if (expireAgeSec > MAX_AGE_LIMIT_SEC) {
				Debug.warn("WeatherCache, ageSec is too large", "ageSec=" + expireAgeSec + ", url=" + task.getUrl());
				expireAgeSec = MAX_AGE_LIMIT_SEC;
			}
			entity.setExpireAgeSec(expireAgeSec);
		}
		Debug.log("WeatherCache.update(), before entity.setDownloadTime(), locationId=" + locationId + ", requestId=" + requestId + ", providerId=" + providerId + ", gmt=" + downloadTime + ", gmt.toString()=" + EntityTypeConverter.downloadTimeToString(downloadTime));
		entity.setDownloadTime(downloadTime);
		entity.setStationId(request.stationId);
		entity.setUpdated(true);
		this.invalidate();
		WeatherChangeEvent e = new WeatherChangeEvent(locationId, requestId, providerId);
		onWeatherChange.dispatch(e);
	}

	@MainThread
	public WeatherCacheEntity put(String locationId, String requestId, String providerId, WeatherResponse response, boolean doSave, boolean dispatchEvent) {
		if (Thread.currentThread() != Engine.get().thread.getMainThread()) throw new RuntimeException("Not main thread");
		locationId = LocationUtil.normalizeId(locationId);
		String key = createCacheKey(LocationUtil.normalizeId(locationId), requestId, providerId);
		Debug.log("WeatherCache.put() locationId=" + locationId + ", requestId=" + requestId + ", providerId=" + providerId + ", invalidate=" + doSave + ", notifyChange=" + dispatchEvent + "\nkey=" + key);
		Map<String, WeatherCacheEntity> map = getData();
		WeatherCacheEntity entity = map.get(key);
		if (entity == null) {
			entity = new WeatherCacheEntity(locationId, requestId, providerId);
		}
		entity.setWeatherResponse(response);
		map.put(key, entity);
		if (doSave) {
			entity.setUpdated(true);
			this.invalidate();
		}
		if (dispatchEvent) {
			WeatherChangeEvent e = new WeatherChangeEvent(locationId, requestId, providerId);
			onWeatherChange.dispatch(e);
		}
		return entity;
	}

	@MainThread
	public void putEntity(@NonNull WeatherCacheEntity entity) {
		if (Thread.currentThread() != Engine.get().thread.getMainThread()) throw new RuntimeException("Not main thread");
		String key = createCacheKey(LocationUtil.normalizeId(entity.getLocationId()), entity.getRequestId(), entity.getProviderId());
		Map<String, WeatherCacheEntity> map = getData();
		map.put(key, entity);
		WeatherChangeEvent e = new WeatherChangeEvent(entity.getLocationId(), entity.getRequestId(), entity.getProviderId());
		onWeatherChange.dispatch(e);
	}

	/**
	 * Fills in provider and station details only where the request left them open. A request that
	 * named a provider keeps its own, and a request with a station id keeps the location's station
	 * info. The location record is applied only when those setters leave the server info invalid.
	 */
	private void updateServerLocationInfo(WeatherRequest request, JSONObject response, String providerId, StationInfo stationInfo) {
		String id = request.locationId;
		String requestId = request.requestId;
		LocationInfo info = LocationInfoCollection.geti().get(id);
		if (info == null) {
			Debug.error("WeatherManager.updateLocationInfo(), info missing, id=" + id);
			return;
		}
		ServerLocationInfo si = info.getServerInfo();
		if (Util.equals("current", requestId)) {
			if (request.getProviderId() == null) si.setCurrentProviderId(providerId);
			if (request.stationId == null) {
				si.setStationInfo(stationInfo);
			}
		} else if (Util.equals("forecast", requestId)) {
			if (request.getProviderId() == null) si.setForecastProviderId(providerId);
		}
		if (si.isInvalid()) {
			if (Debug.verbose) Debug.log("WeatherCache.updateServerLocationInfo(), before serverInfo.apply(), locationId=" + id);
			si.apply();
			info.requestDelta().server = true;
			info.apply();
		}
	}

	/**
	 * Builds an error JSON with "id" and "message". For an RsError the id is its code rather than
	 * the class name. JSON failures are rethrown unchecked.
	 */
	private JSONObject createErrorNode(Exception e) {
		JSONObject result = new JSONObject();
		try {
			String name = e.getClass().getName();
			if (e instanceof RsError) {
				name = ((RsError)e).getCode();
			}
			result.put("id", name);
			result.put("message", e.getMessage());
			return result;
		} catch (Exception e1) {
			throw new RuntimeException(e1);
		}
	}

	/**
	 * A location with no cached entry always needs an update; otherwise the entry's own timing
	 * decides.
	 */
	public boolean needUpdate(String locationId, String requestId, String providerId) {
		WeatherCacheEntity entity = this.getEntity(locationId, requestId, providerId, false);
		if (entity == null) {
			return true;
		}
		return entity.needUpdate();
	}

	/**
	 * Normalizes the location id the same way put does, so lookups and inserts hit the same key.
	 * With create set, a missing entry is added empty, and it is not flagged for saving.
	 */
	public WeatherCacheEntity getEntity(String locationId, String requestId, String providerId, boolean create) {
		if (Thread.currentThread() != Engine.get().thread.getMainThread()) throw new RuntimeException("Not main thread");
		locationId = LocationUtil.normalizeId(locationId);
		String key = createCacheKey(locationId, requestId, providerId);
		Map<String, WeatherCacheEntity> map = getData();
		WeatherCacheEntity entity = map.get(key);
		if (entity == null && create) {
			entity = new WeatherCacheEntity(locationId, requestId, providerId);
			map.put(key, entity);
		}
		return entity;
	}

	@NonNull
	private String createCacheKey(String locationId, String requestId, String providerId) {
		String key = locationId + "_" + requestId;
		if (providerId != null) {
			key += "_" + providerId;
		}
		return key;
	}

	/**
	 * Drops entries without a successful download time, and entries whose last successful download
	 * is older than the type's purge age. It then deletes the dropped rows from the database in a
	 * background task. Entries with no response are always kept. For example, a forecast last
	 * downloaded 80 hours ago exceeds 72 hours and is removed.
	 */
	private void purge() {
		long now = Time.now();
		if (usedLocationIdsProvider == null) {
			Debug.warn("WeatherCache.purge() skipp, usedLocationIdsProvider missing");
			return;
		}
		Map<String, WeatherCacheEntity> map = getData();
		final List<WeatherCacheEntity> toRemove = new ArrayList<WeatherCacheEntity>();
		Iterator<String> it = map.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			WeatherCacheEntity entity = map.get(key);
			String locationId = entity.getLocationId();
			LocationInfoCollection.geti().get(locationId);

			if (entity.getWeatherResponse() == null) continue;

			String requestId = entity.getRequestId();
			long expireAge = CURRENT_WEATHER_EXPIRATION_MS;
			if (requestId.indexOf("forecast") == 0) expireAge = FORECAST_WEATHER_EXPIRATION_MS;
			long downloadTime = entity.getSuccessfulDownloadTimeAsDate();
			boolean expired;
			if(downloadTime == 0) {
				log("purge: successfullDownloadTime null so removing " + entity);
				it.remove();
				map.remove(key);
				toRemove.add(entity);
				continue;
			}

			expired = now - downloadTime > expireAge;
			if (!expired) continue;
			log("purge: Weather request removed because it is expired " + entity );
			it.remove();
			map.remove(key);
			toRemove.add(entity);
		}
		log("purge: %d entities left in memory", map.size());
		if (toRemove.isEmpty()) return;

		BackgroundTask task = new BackgroundTask() {
			@Override
			protected void doRun() {
				log("performDelete: records to remove %d", toRemove.size());
				WeatherCacheEntity[] array = new WeatherCacheEntity[toRemove.size()];
				toRemove.toArray(array);
				WeatherDatabaseHolder.geti().deleteAll(array);
			}
		};
		task.start();
	}

	/**
	 * Loads the entry for the request through WeatherLoadFromCacheTask and hands the task's result
	 * to the callback when it finishes. A null callback is skipped.
	 */
	public void asyncRequestEntity(final WeatherRequest request, final WeatherCacheEntity.Callback callback) {
		WeatherLoadFromCacheTask cacheLoadTask = new WeatherLoadFromCacheTask(request);
		Task.OnFinishListener listener = new Task.OnFinishListener() {
			@Override
			public void onFinish(TaskEvent e) {
				WeatherCacheEntity entity = cacheLoadTask.getEntity();
				if (callback != null) {
					callback.run(entity);
				}
			}
		};
		cacheLoadTask.onFinishCallback = listener;
		cacheLoadTask.start();
	}

	/**
	 * Formats and logs only when Debug is enabled, which avoids building messages otherwise.
	 */
	private void log(String pattern, Object... args) {
		if (!Debug.enabled) {
			return;
		}
		Debug.log(LOG_TAG, pattern, args);
	}

	/**
	 * Upper bound in seconds for the server's maxAge.
	 */
	private static final int MAX_AGE_LIMIT_SEC = 24 * 3600; // 1 day
	private static final String MAX_AGE = "maxAge";


	/**
	 * Event of type "change" that tells listeners which location, request and provider entry
	 * changed.
	 */
	public static class WeatherChangeEvent extends Event {

		public WeatherChangeEvent(String locationId, String requestId, String providerId) {
			super("change");
			this.locationId = locationId;
			this.requestId = requestId;
			this.providerId = providerId;
		}

		public String locationId;

		public String requestId;

		public String providerId;
	}

	public static abstract class UsedLocationIdsProvider {
		public abstract Set<String> provideUsedLocationIds();
	}

}
