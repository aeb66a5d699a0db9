/*
 * Keeps one weather request up to date for a location by choosing, on the main thread, whether to
 * wait on a running task, schedule a timer, or start a new WeatherTask. validate() is the hub and
 * is re-entered from run(true), setRequest, timer ticks, task completion, screen-on and
 * connectivity broadcasts, internet-access lock changes and transient location changes. It reads
 * the cached entity and computes the next update time from its download time plus either a retry
 * interval (after an error) or the entity's update delay. Retry state in myRetryCount and
 * myLastErrorSource is advanced when a task finishes and read by validate. Nothing is fetched
 * until run(true) has been called and a request has been set.
 */
package yo.lib.model.weather;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.MainThread;

import com.crashlytics.android.Crashlytics;

import rs.lib.Debug;
import rs.lib.Engine;
import rs.lib.RsError;
import rs.lib.event.DataEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.net.InternetAccess;
import rs.lib.time.Time;
import rs.lib.util.Timer;
import rs.lib.util.Utils;
import rs.lib.task.TaskEvent;
import rs.lib.thread.ThreadController;
import rs.lib.thread.ThreadControllerFactory;

import yo.lib.model.location.Location;
import yo.lib.model.location.LocationDelta;
import yo.lib.model.weather.cache.WeatherCacheEntity;

/**
 * Client to weather queue tasks infrastructure.
 */
public class WeatherUpdater {
	/**
	 * Retry intervals in seconds; validate uses element 0 for retry counts 0 and 1, and element
	 * count-1 for higher counts, capped at the last element, so a LAN error with count 3 waits 5 s
	 * and with count 10 waits 300 s.
	 */
	private static int[] LAN_RETRY_INTERVALS = {1, 1, 5, 10, 20, 60, 300};
	private static int[] DEFAULT_SERVER_RETRY_INTERVALS = {5, 10, 60, 300, 900, 1800};
	/**
	 * Long intervals in seconds, written as minutes times 60, so the first current entry is 300 s.
	 */
	public static int[] LONG_CURRENT_RETRY_INTERVALS = {5 * 60, 10 * 60, 15 * 60, 30 * 60};
	public static int[] LONG_FORECAST_RETRY_INTERVALS = {10 * 60, 20 * 60, 40 * 60};
	/**
	 * Codes returned by findErrorSource; NO means the last result had no error, and any change of
	 * source resets the retry count.
	 */
	private static int ERROR_SOURCE_NO = -1;
	private static int ERROR_SOURCE_UNKNOWN = 0;
	private static int ERROR_SOURCE_LAN = 1;
	private static int ERROR_SOURCE_NO_CONNECTION = 2;
	/**
	 * Loop guard: the counter restarts at 50 when more than 5 s have passed since the window
	 * start, and each validate call inside the window decrements it, so in strict debug mode the
	 * 50th decrement inside one window throws.
	 */
	private static int INFINITE_LOOP_CHECK_COUNT = 50;
	private static int INFINITE_LOOP_CHECK_SECONDS = 5;
	public String name;
	/**
	 * Set only on the main thread by setRequest; while null, validate returns without scheduling
	 * anything.
	 */
	private WeatherRequest myRequest;
	/**
	 * Created lazily by the first run(true) and reused after restarts.
	 */
	private Timer myTimer;
	public boolean background = false;
	private Location myLocation;
	private long debugInitTime = 0;
	private long debugRequestsCount = 0;
	private String debugSevereLog = "";
	private boolean myIsRunning = false;
	private int myLastErrorSource = ERROR_SOURCE_NO;
	private int myRetryCount = 0;
	private int[] myServerRetryIntervals = DEFAULT_SERVER_RETRY_INTERVALS;
	/**
	 * Forced to true whenever connection detection is turned off.
	 */
	private boolean myIsConnected = false;
	private boolean myIsConnectionDetectionSupported = true;
	private boolean myIgnoreTransientLocations = false;
	/**
	 * Task being awaited, either started here or found in WeatherManager; while non-null, validate
	 * will not start another.
	 */
	private WeatherTask myWeatherTask;
	private long myInfiniteLoopCheckStart;
	private int myInfiniteLoopCounter = INFINITE_LOOP_CHECK_COUNT;
	/**
	 * Holds the call stack of the most recent setRequest call.
	 */
	private Exception mySetRequestTrace;
	private ThreadController myThreadController;

	/**
	 * Only stores state; polling begins with run(true).
	 */
	public WeatherUpdater(Location location){
		myThreadController = ThreadControllerFactory.create();
		if (myThreadController == null) throw new RuntimeException("threadController is null");

		debugInitTime = System.currentTimeMillis();

		myLocation = location;
	}

	/**
	 * Calls run(false) first so the timer, receiver and lock listener are detached while the
	 * fields are still set, then drops the location listener only if setIgnoreTransientLocations
	 * had added it.
	 */
	@MainThread
	public void dispose(){
		run(false);
		if (myIgnoreTransientLocations){
			myLocation.onChange.remove(onLocationChange);
		}
		myLocation = null;
		myThreadController = null;

		if (myWeatherTask != null){
			myWeatherTask.onFinishSignal.remove(onWeatherTaskFinish);
			myWeatherTask = null;
		}

		if (Debug.enabled) Debug.log("WeatherUpdater.dispose(), name=" + name);

		boolean isMainThread = (Thread.currentThread() == Engine.get().mainThread.getThread());
		if (!isMainThread) throw new RuntimeException("not a main thread");
	}

	/**
	 * Toggles polling on the main thread; the early return on an unchanged value keeps receiver
	 * registration and unregistration paired, so stopping twice does not unregister twice.
	 */
	public void run(boolean b){
		if (Debug.enabled) Debug.log("WeatherUpdater.validate(), run(), b=" + b + ", name=" + name);

		Context context = Engine.get().getContext();
		boolean isMainThread = (Thread.currentThread() == Engine.get().mainThread.getThread());
		if (!isMainThread) throw new RuntimeException("not a main thread");

		if (myIsRunning == b) return;
		myIsRunning = b;

		if (!b){
			// myTimer is non-null here because myIsRunning can only be true after run(true)
			// created it.
			myTimer.stop();
			myTimer.onTick.remove(tick);
			context.unregisterReceiver(myBroadcastReceiver);
			InternetAccess.onChange.remove(onInternetAccessLockChange);
		}
		else {
			if (myTimer == null){
				// The 1000 ms delay is replaced by setDelay in validate before the timer is
				// started.
				myTimer = new Timer(1000);
				myTimer.label = "WeatherUpdater/" + name;
			}
			myTimer.onTick.add(tick);

			IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
			intentFilter.addAction( "android.intent.action.SCREEN_ON" );
			context.registerReceiver(myBroadcastReceiver, intentFilter);
			// Connectivity is sampled at start so onConnectivityAction can react only to real
			// changes.
			myIsConnected = Engine.get().isConnected();
			if (!myIsConnectionDetectionSupported) myIsConnected = true;

			InternetAccess.onChange.add(onInternetAccessLockChange);

			validate();
		}
	}

	/**
	 * Guards run in order: running, transient location, internet lock, request present; then the
	 * timer is stopped and the code either joins a running task, fetches now, or arms the timer
	 * for the next update.
	 */
	private void validate(){
		long now = System.currentTimeMillis();
		if (now - myInfiniteLoopCheckStart > INFINITE_LOOP_CHECK_SECONDS * 1000){
			myInfiniteLoopCheckStart = now;
			myInfiniteLoopCounter = INFINITE_LOOP_CHECK_COUNT;
			Debug.log("myInfiniteLoopCheckStart reset, name=" + name);
		}
		else {
			myInfiniteLoopCounter--;
			if (myInfiniteLoopCounter == 0 && Debug.strict){
				Crashlytics.setString("name", name);
				Crashlytics.setString("myRequest", "" + myRequest);
				throw new RuntimeException("Infinite loop");
			}
		}

		boolean isMainThread = (Thread.currentThread() == Engine.get().mainThread.getThread());
		if (!isMainThread) throw new RuntimeException("not a main thread");

		if (Debug.enabled) Debug.log("WeatherUpdater.validate(), name=" + name + ", running=" + myIsRunning + ", name=" + name + ", myWeatherTask=" + myWeatherTask);

		if (!myIsRunning){
			if (Debug.enabled) Debug.log("skip a");
			return;
		}

		if (myIgnoreTransientLocations){
			if (myLocation.isTransient()){
				Debug.log("WeatherUpdate.validate() skipped because location is transient, myRequest...\n" + myRequest);
				return;
			}
		}

		if (InternetAccess.isLocked()){
			return;
		}

		if (myRequest == null){
			if (Debug.enabled) Debug.log("skip c");
			return;
		}

		// Stopping before the task check leaves at most one pending wakeup; the timer is rearmed
		// only at the end of this method.
		myTimer.stop();

		if (myWeatherTask != null){
			if (Debug.enabled) Debug.log("skip d");
			return;
		}

		String locationId = myRequest.locationId;
		String requestId = myRequest.requestId;
		String providerId = myRequest.getProviderId();

		// A task for the same location, request and provider may already be running; subscribing
		// to it avoids a duplicate download, and a finished task would never signal, hence the
		// throw.
		WeatherTask task = WeatherManager.geti().findWeatherTask(locationId, requestId, providerId);
		if (task != null){

			if (task.isFinished()){
				throw new IllegalStateException("Task is already finished");
			}

			task.onFinishSignal.add(onWeatherTaskFinish);
			myWeatherTask = task;
			if (Debug.enabled) Debug.log("skip e");
			return;
		}

		WeatherCacheEntity entity = WeatherManager.geti().getCache().getEntity(locationId, requestId, providerId, false);
		long gmtNow = Time.now();
		long downloadTime = 0;
		long expireAge = 0;
		long nextTime = 0;

		if (Debug.enabled){
			if (entity == null) Debug.log("entity is null");
			else Debug.log("entity.getDownloadTime()=" + entity.getDownloadTime());
		}
		
		// Reset on every pass and set true only where the cache must be bypassed: mismatch, future
		// download time, or an overdue update.
		myRequest.ignoreLocalCache = false;
		if (entity != null && entity.getDownloadTime() != null){
			expireAge = entity.getExpireAgeSec();

			String cacheProviderId = entity.getProviderId();
			String cacheStationId = entity.getStationId();

			boolean providerOk = Utils.isEqual(cacheProviderId, myRequest.getProviderId());
			boolean stationOk = Utils.isEqual(cacheStationId, myRequest.stationId);

			// Cached data from another provider or station does not match this request, so it is
			// fetched at once, bypassing the local cache.
			if (!providerOk || !stationOk){

				if (Debug.enabled) Debug.log("before sendRequest(), cacheProviderId=" + cacheProviderId + ", myRequest.providerId=" + myRequest.getProviderId() + ", cacheStationId=" + cacheStationId + ", myRequest.stationId=" + myRequest.stationId );
				myRequest.ignoreLocalCache = true;
				sendRequest();

				return;
			}
			else
			{
				downloadTime = entity.getDownloadTimeAsDate();
				// A missing download time is treated as now, which pushes the next update a full
				// interval into the future.
				if (downloadTime == 0){
					downloadTime = Time.now();
					Debug.warn("WeatherUpdater.getNextUpdateTime(), downloadTime missing");
					log("WeatherUpdater.getNextUpdateTime(), downloadTime missing");
				}

				RsError error = entity.getError();
				if (error != null){
					// retry after an interval that depends on the error source
					Debug.log("WeatherUpdater, locationId=" + locationId + ", requestId=" + requestId + ", node.error...\n" + error);

					String errorId = error.getId();
					int errorSource = findErrorSource(errorId);

					// Resets the retry count when the cached error comes from a different source
					// than the last one seen.
					if (myLastErrorSource != errorSource){
						myRetryCount = 0;
						myLastErrorSource = errorSource;
					}

					int[] retryIntervals = myServerRetryIntervals;
					if (errorSource == ERROR_SOURCE_LAN) retryIntervals = LAN_RETRY_INTERVALS;

					long intervalSec;
					if (myRetryCount == 0) intervalSec = retryIntervals[0];
					else {
						int index = myRetryCount - 1;
						if (index > retryIntervals.length - 1) index = retryIntervals.length - 1;
						intervalSec = retryIntervals[index];
					}

					Debug.log("WeatherUpdater, RETRY. myRetryCount=" + myRetryCount + ", intervalSec=" + intervalSec + ", name=" + name + ", lastTime=" + downloadTime);

					// For example, a LAN error cached at time T with myRetryCount 2 picks index 1,
					// which is 1 s, so the next attempt is at T + 1000 ms.
					nextTime = downloadTime + intervalSec * 1000L;
				}
				else {
					// download time lies in the future, request again instead of waiting
					if (downloadTime > gmtNow){

						Debug.log("before sendRequest(), downloadTime.getTime() > gmtNow.getTime(), downloadTime=" + downloadTime + ", gmtNow=" + gmtNow + ", entity.downloadTime=" + entity.getDownloadTime() + ", locationId=" + locationId + ", requestId=" + requestId + ", providerId=" + providerId);
						myRequest.ignoreLocalCache = true;
						sendRequest();

						return;
					}

					// Without an error, the next refresh comes after the delay derived from the
					// entity's expire age.
					nextTime = downloadTime + WeatherCacheEntity.getUpdateDelaySec(expireAge) * 1000L;
				}
			}
		}

		// Zero means no usable cached entity, so the request is sent immediately.
		if (nextTime == 0){
			if (Debug.enabled) Debug.log("WeatherUpdater.validate(), nextUpdateTime is null, before sendRequest()");
			sendRequest();
			return;
		}

		// Delay in milliseconds; zero or less means the update is already overdue.
		long delay = nextTime - gmtNow;
		if (Debug.enabled) Debug.log("WeatherUpdater.validate(), name=" + name + ", delay=" + delay / 1000 / 60 + " min, " +
				"delay=" + delay
				+ ", nextUpdateTime=" + nextTime
				+ ", gmt=" + Time.format(Time.now())
				+ ", downloadTime=" + downloadTime
				+ ", downloadTimeText=" + entity.getDownloadTime()
				+ ", httpCacheAgeSec=" + expireAge);

		if (delay <= 0){
			Debug.log("delay <= 0, sendRequest(), delay=" + delay);
			if (Debug.enabled) Debug.log("WeatherUpdater.validate(), before sendRequest() because delay <= 0, delay=" + delay);
			myRequest.ignoreLocalCache = true;
			sendRequest();
			return;
		}

		// When the timer fires, tick calls validate, which evaluates the cache again rather than
		// fetching blindly.
		myTimer.setDelay(delay);
		myTimer.start();
	}

	private EventListener tick = new EventListener() {
		@Override
		public void onEvent(Event event) {
			if (Debug.enabled) Debug.log("WeatherUpdater.tick(), name=" + name);
			validate();
		}
	};

	/**
	 * Copies the background flag and the location's clientItem into the request, then stores the
	 * task before starting it so any validate call made meanwhile sees a task in flight.
	 */
	private void sendRequest() {
		if (Debug.enabled) Debug.log("WeatherUpdater.sendRequest(), name=" + name + ", request...\n" + myRequest + ", retryCount=" + myRetryCount);
		log("sendRequest(), name=" + name + ", request...\n" + myRequest + ", retryCount=" + myRetryCount);

		debugRequestsCount++;

		myRequest.background = background;
		myRequest.clientItem = myLocation.clientItem;
		
		WeatherTask weatherTask = new WeatherTask(myRequest);
		weatherTask.setName(weatherTask.getName() + ", from WeatherUpdater.sendRequest(), thread=" + Thread.currentThread());
		myWeatherTask = weatherTask;
		weatherTask.onFinishSignal.add(onWeatherTaskFinish);
		try {
			weatherTask.start();
		}
		catch (OutOfMemoryError e){
			// Lifetime in hours for the error message, e.g. 7200000 ms gives 2.0 hours.
			double debugInitPeriod = System.currentTimeMillis() - debugInitTime;
			double debugInitPeriodHours = debugInitPeriod / 3600000.0;
			String message = "Looks like too many download threads, requestCount=" + debugRequestsCount + ", lifeTime=" + debugInitPeriodHours + " hours\n" +
					"caused by " + Utils.describe(e);
			throw new RuntimeException(message);
		}
	}

	/**
	 * Clears myWeatherTask so validate can proceed; a cancelled task leaves retry state untouched
	 * and only triggers validate.
	 */
	private EventListener onWeatherTaskFinish = new EventListener() {
		@Override
		public void onEvent(Event event) {

			if (Debug.enabled) Debug.log("WeatherUpdater.onWeatherTaskFinish(), name=" + name + ", request...\n" + "" + myRequest);

			WeatherTask weatherTask = (WeatherTask)((TaskEvent)event).getTask();

			boolean currentThreadIsMain = Thread.currentThread() == Engine.get().mainThread.getThread();
			if (!currentThreadIsMain){
				throw new RuntimeException("not in main thread, task.name=" + weatherTask.getName());
			}

			weatherTask.onFinishSignal.remove(this);
			myWeatherTask = null;

			if (weatherTask.isCancelled()){
				if (Debug.enabled) Debug.log("WeatherUpdater.onWeatherTaskFinish(), task.isCancelled()");
				validate();
				return;
			}

			String errorId = null;
			RsError error = weatherTask.getError();
			if (error != null) {
				errorId = error.getId();
				Debug.log("errorId=" + errorId);
			}

			int errorSource = findErrorSource(errorId);

			// Success, or no connection while detection is on, clears the retry count; any other
			// error increments it, after a reset if the source changed, so the first failure from
			// a new source gives count 1.
			if (errorSource == ERROR_SOURCE_NO || (errorSource == ERROR_SOURCE_NO_CONNECTION && myIsConnectionDetectionSupported)){
				myRetryCount = 0;
			}
			else {
				if (myLastErrorSource != errorSource) myRetryCount = 0;
				myRetryCount++;
			}

			myLastErrorSource = errorSource;

			// No validate here; a later connectivity or screen-on broadcast, lock change or
			// setRequest restarts the cycle.
			if (errorSource == ERROR_SOURCE_NO_CONNECTION){
				// not doing anything
			}
			else {
				if (Debug.enabled){
					if (errorSource != ERROR_SOURCE_NO) Debug.log("WeatherUpdater.onWeatherTaskFinish(), errorSource=" + errorSource);
				}

				validate();
			}
		}
	};

	private int findErrorSource(String errorId) {

		// Only these two error ids are classified; any other non-null id counts as unknown and
		// uses the server intervals.
		if (errorId == null) return ERROR_SOURCE_NO;
		else if (Utils.isEqual(errorId, "java.net.UnknownHostException")) return ERROR_SOURCE_LAN;
		else if (Utils.isEqual(errorId, "noConnection")) return ERROR_SOURCE_NO_CONNECTION;

		return ERROR_SOURCE_UNKNOWN;
	}

	/**
	 * May be called from any thread because the work is posted to the main thread; retry count and
	 * loop guard are reset only when location, provider or station change, so a new requestId
	 * alone keeps them.
	 */
	public void setRequest(final WeatherRequest request){
		mySetRequestTrace = new Exception();

		Engine.get().mainThread.post(new Runnable() {
			@Override
			public void run() {
				if (myRequest == null ||
						!Utils.isEqual(myRequest.locationId, request.locationId) ||
						!Utils.isEqual(myRequest.getProviderId(), request.getProviderId()) ||
						!Utils.isEqual(myRequest.stationId, request.stationId)){

					myRetryCount = 0;
					myInfiniteLoopCheckStart = System.currentTimeMillis();
					myInfiniteLoopCounter = INFINITE_LOOP_CHECK_COUNT;

				}

				myRequest = request;

				if (Debug.enabled) Debug.log("WeatherUpdater.setRequest(), main thread, locationId=" + request.locationId);

				validate();
			}
		});
	}

	public void setServerRetryIntervals(int[] intervals) {
		// Used by reference for every error that is not LAN, and read by validate on each retry.
		myServerRetryIntervals = intervals;
	}

	/**
	 * With detection off, every broadcast clears retries and validates; otherwise only a change in
	 * connected state acts, and regaining a connection clears the retry count.
	 */
	private void onConnectivityAction(Context context) {

		if (!myIsConnectionDetectionSupported){
			myRetryCount = 0;
			if (Debug.enabled) Debug.log( "WeatherUpdater.onConnectivityAction(), not supported");
			validate();
			return;
		}

		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

		boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
		if (myIsConnected == isConnected) return;

		if (Debug.enabled){
			Debug.log("WeatherUpdater.onConnectivityAction()"
					+ ", connected=" + isConnected
					+ ", name=" + name
					+ ", activeNetwork=" + activeNetwork
					+ ", extraInfo=" + (activeNetwork == null ? null : activeNetwork.getExtraInfo()));
		}

		myIsConnected = isConnected;
		if (myIsConnected) myRetryCount = 0;

		Debug.log( "WeatherUpdater.onConnectivityAction(), end");
		validate();
	}

	/**
	 * Updates only the flags; the new state takes effect on the next validate.
	 */
	public void setConnectionDetectionSupported(boolean value) {
		if (myIsConnectionDetectionSupported == value) return;

		myIsConnectionDetectionSupported = value;
		if (myIsConnectionDetectionSupported){
			myIsConnected = Engine.get().isConnected();
		}
		else {
			myIsConnected = true;
		}
	}

	/**
	 * Registered by run(true) for the two actions in its filter.
	 */
	private BroadcastReceiver myBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("android.intent.action.SCREEN_ON" )){
				if (Debug.enabled) Debug.log("WeatherUpdater, onScreenOn()");
				validate();
			}
			else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)){
				onConnectivityAction(context);
			}
		}
	};

	private EventListener onInternetAccessLockChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			Debug.log("WeatherUpdater.onInternetAccessLockChange()");
			validate();
		}
	};

	/**
	 * The unchanged-value check keeps listener additions and removals balanced, which dispose
	 * relies on.
	 */
	public void setIgnoreTransientLocations(boolean b) {
		if (myIgnoreTransientLocations == b) return;
		myIgnoreTransientLocations = b;
		if (!b){
			myLocation.onChange.remove(onLocationChange);
		}
		else {
			myLocation.onChange.add(onLocationChange);
		}
	}

	private EventListener onLocationChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			LocationDelta delta = (LocationDelta) ((DataEvent)event).data;
			// Only transient location changes matter, and validate is posted to the main thread
			// because it throws on any other thread.
			if (delta.transientLocation){
				Engine.get().mainThread.post(new Runnable() {
					@Override
					public void run() {
						Debug.log("WeatherUpdater.onLocationChange()");
						validate();
					}
				});
			}
		}
	};

	private void log(String message) {
	}
}
