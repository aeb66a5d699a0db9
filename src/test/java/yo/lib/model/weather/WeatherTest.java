/*
 * Robolectric tests for the weather cache, its updater timer and the download path, run against a
 * local WeatherServer that setUp starts and tearDown stops. The static
 * WeatherDownloadTask.serverUrl is pointed at that server, and setUp subscribes to the singleton
 * cache's onWeatherChange so that tests can count change events. Downloads and saves finish off
 * the test thread and post back to the main looper, so tests poll with waitFor, which keeps idling
 * that looper. Timer tests rewind an entity's download time and advance the looper clock by the
 * same amount, so a scheduled update falls due without real waiting.
 */
package yo.lib.model.weather;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import rs.lib.RsError;
import rs.lib.net.InternetAccess;
import rs.lib.task.TaskEvent;
import rs.lib.time.Time;
import yo.host.Host;
import yo.lib.model.location.Location;
import yo.lib.model.weather.cache.WeatherCache;
import yo.lib.model.weather.cache.WeatherCacheEntity;
import yo.lib.model.weather.cache.WeatherDatabaseHolder;
import yo.lib.model.weather.cache.WeatherResponse;
import yo.lib.model.weather.model.Weather;
import yo.weather.server.WeatherServer;

@RunWith(RobolectricTestRunner.class)
public class WeatherTest {
	/**
	 * London's location id, used in the stored locations and in every request of these tests.
	 */
	public static final String ID = "2643743";
	/**
	 * One hour in milliseconds (3,600,000), used to age download times.
	 */
	private static final long H = 3600000L;
	private WeatherServer server;
	private Context context;
	/**
	 * Every onWeatherChange event of the cache since setUp, in order; tests count it or clear it.
	 */
	private final List<Object> changes = new ArrayList<>();

	/** Puts London into the location store, as a run or the app's location screens would. */
	private static void storeLocations(Context context) throws Exception {
		// Written into the app's files dir as locations.json, with London as the home location and
		// Paris ("2988507") as a second entry.
		try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), "locations.json"))) {
			out.write(("{\"selectedId\":\"#home\",\"homeId\":\"" + ID + "\",\"locations\":{"
					+ "\"" + ID + "\":{\"name\":\"London\",\"subtitle\":\"United Kingdom\"},"
					+ "\"2988507\":{\"name\":\"Paris\"}}}").getBytes("UTF-8"));
		}
	}

	/**
	 * Polls for up to 10 s of real time (10,000,000,000 ns). Each round runs the main looper's
	 * pending tasks and then sleeps 5 ms, because background results only show up once their
	 * posted callbacks have run on that looper.
	 */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.nanoTime() + 10_000_000_000L;
		while (!condition.call()) {
			if (System.nanoTime() > end) fail("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
	}

	/** Stores the locations and starts the weather server, the app's weather server from now on. */
	public static WeatherServer startWeather(Context context) throws Exception {
		storeLocations(context);
		// The server's URL is read after construction and stays in the static serverUrl for all
		// later downloads, until a test replaces it.
		WeatherServer server = new WeatherServer(0);
		WeatherDownloadTask.serverUrl = server.getUrl();
		return server;
	}

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		server = startWeather(context);
		// Subscribed after the server starts, so changes holds only events caused by the test
		// itself.
		cache().onWeatherChange.add(e -> changes.add(e));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private WeatherCache cache() {
		// The same singleton cache on each call, so entities put by one step are seen by the next.
		return WeatherManager.geti().getCache();
	}

	private WeatherUpdater updater(String requestId) {
		// Builds an updater for London, gives it a request for the given kind ("current" or
		// "forecast") and starts it with run(true); the tests then wait for that first download.
		WeatherUpdater updater = new WeatherUpdater(new Location(Host.getInstance().getLocationManager(), ID));
		updater.setRequest(new WeatherRequest(ID, requestId, null));
		updater.run(true);
		return updater;
	}

	private void idleFor(long ms) {
		// Advances Robolectric's main-looper clock by ms and runs every task that falls due in
		// that span.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private WeatherCacheEntity row(String requestId) {
		// Reads straight from the database rather than the in-memory cache, so a non-null result
		// shows that a save reached the table.
		return WeatherDatabaseHolder.geti().load(ID, requestId, null);
	}

	@Test
	public void updaterDownloadsStoresAndSchedules() throws Exception {
		List<Object> locationChanges = new ArrayList<>();
		Host.getInstance().getLocationManager().onChange.add(e -> locationChanges.add(e));
		WeatherUpdater current = updater("current");
		waitFor(() -> row("current") != null);
		// The in-memory entity must match the saved row's temperature; 600 is the max-age the
		// server sends.
		WeatherCacheEntity entity = cache().getEntity(ID, "current", null, false);
		Weather weather = entity.getWeatherResponse().current;
		assertFalse(Float.isNaN(weather.temperature));
		assertEquals(weather.temperature, row("current").getWeatherResponse().current.temperature, 0);
		assertEquals(600, entity.getExpireAgeSec());
		assertFalse(changes.isEmpty());
		// the server's provider and station are kept with the location, in its store
		assertEquals(1, locationChanges.size());
		String store = new String(Files.readAllBytes(new File(context.getFilesDir(), "locations.json").toPath()), "UTF-8");
		assertTrue(store, store.contains("\"currentProviderId\":\"foreca\"") && store.contains("\"station\":{\"id\":\"st"));

		WeatherUpdater forecast = updater("forecast");
		waitFor(() -> row("forecast") != null);
		assertEquals(24, cache().getEntity(ID, "forecast", null, false).getWeatherResponse().forecast.intervals.size());
		forecast.dispose();
		// One request per request id: the current and the forecast download.
		assertEquals(2, server.requests.size());

		// next download at download time + max-age + 65 s
		assertNextTick(665000);
		// Once 665 s have passed, the timer fires a third request. After run(false), a further 665
		// s brings no fourth request, so the current updater no longer downloads.
		letTimePass(cache().getEntity(ID, "current", null, false), 665000);
		waitFor(() -> server.requests.size() == 3);
		current.run(false);
		letTimePass(cache().getEntity(ID, "current", null, false), 665000);
		assertEquals(3, server.requests.size());
	}

	/** The updater's timer is the one delayed task of the main thread, once a save's finish, posted from its thread, has run. */
	private void assertNextTick(long delayMs) throws InterruptedException {
		// Retries up to 100 times, sleeping 20 ms between tries (about 2 s in all), until a task
		// is scheduled ahead of the looper's uptime. A save's finish is posted from another
		// thread, and only after it runs is the timer set. The window allows up to 3 s already
		// elapsed: for 665000 it accepts delays from 662001 to 665000 ms.
		long delay = 0;
		for (int i = 0; i < 100 && delay <= 0; i++) {
			Thread.sleep(i == 0 ? 0 : 20);
			shadowOf(Looper.getMainLooper()).idle();
			delay = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
		}
		assertTrue("delay " + delay, delay <= delayMs && delay > delayMs - 3000);
	}

	/** Lets ms pass: the entity's download moves that far back, the main thread's clock that far on. */
	private void letTimePass(WeatherCacheEntity entity, long ms) {
		// Moving the download time back makes the entity look ms older, matching the clock
		// advanced by idleFor.
		entity.setDownloadTime(entity.getDownloadTimeAsDate() - ms);
		idleFor(ms);
	}

	@Test
	public void schedulesWithoutMaxAgeAndRetriesOnLadders() throws Exception {
		// -1 means the server sends no max-age. The entity keeps -1, and the next tick is 1800 s,
		// as getUpdateDelaySec(-1) gives.
		server.maxAgeSec = -1;
		WeatherUpdater updater = updater("current");
		waitFor(() -> cache().getEntity(ID, "current", null, false) != null);
		assertEquals(-1, cache().getEntity(ID, "current", null, false).getExpireAgeSec());
		assertNextTick(1800000);

		// server ladder: 5 s, then 10 s
		server.stop();
		changes.clear();
		letTimePass(cache().getEntity(ID, "current", null, false), 1800000);
		waitFor(() -> changes.size() == 1);
		assertNotNull(cache().getEntity(ID, "current", null, false).getError());
		assertNextTick(5000);
		letTimePass(cache().getEntity(ID, "current", null, false), 5000);
		waitFor(() -> changes.size() == 2);
		assertNextTick(10000);
		updater.dispose();

		// LAN ladder for a host lookup failure: 1 s
		WeatherCacheEntity entity = new WeatherCacheEntity(ID, "forecast", null);
		entity.setError(new RsError("java.net.UnknownHostException", "no host"));
		entity.setDownloadTime(Time.now());
		cache().putEntity(entity);
		updater = updater("forecast");
		shadowOf(Looper.getMainLooper()).idle();
		assertNextTick(1000);
		updater.dispose();
	}

	@Test
	public void noConnectionWaitsAndLockHoldsEverything() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo connected = cm.getActiveNetworkInfo();
		// With no active network, the updater schedules nothing (next task time is ZERO) and sends
		// no request. Restoring the network and broadcasting CONNECTIVITY_ACTION starts the
		// download.
		shadowOf(cm).setActiveNetworkInfo(null);
		WeatherUpdater updater = updater("current");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
		assertEquals(0, server.requests.size());
		shadowOf(cm).setActiveNetworkInfo(connected);
		context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitFor(() -> server.requests.size() == 1);
		updater.dispose();

		// While InternetAccess is locked, nothing is scheduled or sent. Unlocking in finally keeps
		// the static lock from leaking into later tests. After the unlock, the held forecast
		// request goes out.
		InternetAccess.setLocked(true);
		try {
			updater = updater("forecast");
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
			assertEquals(1, server.requests.size());
		} finally {
			InternetAccess.setLocked(false);
		}
		waitFor(() -> server.requests.size() == 2);
		updater.dispose();
	}

	@Test
	public void secondUpdaterAttachesToTheRunningTask() throws Exception {
		// Two updaters for the same request share one download. After run(false) on the first and
		// dispose on the second, another 665 s passes with no new request.
		WeatherUpdater first = updater("current");
		WeatherUpdater second = updater("current");
		waitFor(() -> row("current") != null);
		assertEquals(1, server.requests.size());
		first.run(false);
		second.dispose();
		letTimePass(cache().getEntity(ID, "current", null, false), 665000);
		assertEquals(1, server.requests.size());
	}

	@Test
	public void cachePutsMergesSavesPurgesAndReadsBack() throws Exception {
		WeatherCache cache = cache();
		List<Object> launches = new ArrayList<>();
		cache.onSaveTaskLaunch.add(e -> launches.add(e));
		WeatherResponse response = new WeatherResponse();
		response.current = new Weather();
		response.current.temperature = 7;
		WeatherCacheEntity entity = cache.put(ID, "current", null, response, true, true);
		assertEquals(1, changes.size());
		// An id with the "gn:" prefix finds the very entity stored under the bare id.
		assertSame(entity, cache.getEntity("gn:" + ID, "current", null, false));
		// A fresh put has no successful download time, so it needs an update. With a download just
		// now and a 600 s expire age, it does not.
		assertTrue(cache.needUpdate(ID, "current", null));
		entity.setSuccessfulDownloadTime(Time.now());
		entity.setExpireAgeSec(600);
		assertFalse(cache.needUpdate(ID, "current", null));

		// saves asked for while one runs merge into one follow-up save
		WeatherDatabaseHolder.geti().getWritableDatabase().beginTransaction();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, launches.size());
		put(cache, "2988507", "current", 1);
		put(cache, "2988507", "forecast", 1);
		WeatherDatabaseHolder.geti().getWritableDatabase().endTransaction();
		waitFor(() -> saved(launches) && WeatherDatabaseHolder.geti().load("2988507", "forecast", null) != null);
		assertEquals(2, launches.size());

		// purge: current older than 24 h, forecast older than 72 h, from memory and table
		WeatherCacheEntity other = new WeatherCacheEntity("2988507", "current", "yr");
		other.setDownloadTime(Time.now());
		cache.putEntity(other);
		put(cache, ID, "forecast", 71);
		waitFor(() -> saved(launches));
		// Aging Paris current to 25 h and Paris forecast to 73 h puts both past their limits. The
		// save triggered by the next put then removes them from the table and from memory, while
		// the fresh "yr" entry and London's rows stay.
		cache.getEntity("2988507", "current", null, false).setSuccessfulDownloadTime(Time.now() - 25 * H);
		cache.getEntity("2988507", "forecast", null, false).setSuccessfulDownloadTime(Time.now() - 73 * H);
		put(cache, ID, "current", 23);
		waitFor(() -> WeatherDatabaseHolder.geti().load("2988507", "forecast", null) == null
				&& WeatherDatabaseHolder.geti().load("2988507", "current", null) == null && row("forecast") != null);
		assertNull(cache.getEntity("2988507", "current", null, false));
		assertNotNull(cache.getEntity("2988507", "current", "yr", false));
		assertNotNull(row("current"));

		// a new cache, as after a restart, reads the row back
		WeatherCacheEntity[] loaded = new WeatherCacheEntity[1];
		// A separate WeatherCache instance has nothing in memory and must load the row from the
		// table. Temperature 23 identifies the last put of London current.
		new WeatherCache().asyncRequestEntity(new WeatherRequest(ID, "current", null), e -> loaded[0] = e);
		waitFor(() -> loaded[0] != null);
		assertEquals(23, loaded[0].getWeatherResponse().current.temperature, 0);
	}

	private static boolean saved(List<Object> launches) {
		// Looks only at the latest save launch, so launches must not be empty.
		return ((TaskEvent) launches.get(launches.size() - 1)).getTask().isFinished();
	}

	private void put(WeatherCache cache, String locationId, String requestId, long ageHours) {
		WeatherResponse response = new WeatherResponse();
		response.current = new Weather();
		// Temperature is set to the age in hours, so a row read back shows which put it came from.
		response.current.temperature = ageHours;
		cache.put(locationId, requestId, null, response, true, false).setSuccessfulDownloadTime(Time.now() - ageHours * H);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void entityRules() throws Exception {
		long now = Time.now();
		// With no expire age set, current expires 1 h after its successful download and forecast
		// after 8 h; the ±1000 ms cases pin each boundary. An unknown kind such as "radar" makes
		// isExpired throw IllegalStateException.
		WeatherCacheEntity current = new WeatherCacheEntity(ID, "current", null);
		assertTrue(current.isExpired());
		assertTrue(current.needUpdate());
		current.setSuccessfulDownloadTime(now - H + 1000);
		assertFalse(current.isExpired());
		current.setSuccessfulDownloadTime(now - H - 1000);
		assertTrue(current.isExpired());
		WeatherCacheEntity forecast = new WeatherCacheEntity(ID, "forecast", null);
		forecast.setSuccessfulDownloadTime(now - 8 * H + 1000);
		assertFalse(forecast.isExpired());
		forecast.setSuccessfulDownloadTime(now - 8 * H - 1000);
		assertTrue(forecast.isExpired());
		try {
			WeatherCacheEntity radar = new WeatherCacheEntity(ID, "radar", null);
			radar.setSuccessfulDownloadTime(now);
			radar.isExpired();
			fail();
		} catch (IllegalStateException expected) {
		}

		assertEquals(1800, WeatherCacheEntity.getUpdateDelaySec(-1));
		// With a 600 s max-age, the update delay is 665 s, and needUpdate switches at that age (±1
		// s).
		assertEquals(665, WeatherCacheEntity.getUpdateDelaySec(600));
		current.setExpireAgeSec(600);
		current.setSuccessfulDownloadTime(Time.now() - 665 * 1000L + 1000);
		assertFalse(current.needUpdate());
		current.setSuccessfulDownloadTime(Time.now() - 665 * 1000L - 1000);
		assertTrue(current.needUpdate());

		// A download time 10 s in the future is stored as no later than now. One 500 ms ahead is
		// kept exactly.
		current.setDownloadTime(now + 10000);
		assertTrue(current.getDownloadTimeAsDate() >= now && current.getDownloadTimeAsDate() <= Time.now());
		current.setDownloadTime(now + 500);
		assertEquals(now + 500, current.getDownloadTimeAsDate());

		// a row round-trips through the table with its error and its response
		WeatherResponse response = new WeatherResponse();
		response.url = "http://x/weather";
		response.current = new Weather();
		response.current.temperature = -3.5f;
		response.current.sky = "rain";
		WeatherCacheEntity entity = new WeatherCacheEntity(ID, "current", "yr");
		entity.setWeatherResponse(response);
		entity.setError(new RsError("java.net.UnknownHostException", "no host"));
		entity.setDownloadTime(now);
		entity.setSuccessfulDownloadTime(now - H);
		entity.setStationId("st1");
		entity.setExpireAgeSec(900);
		// Written with insertAll and loaded by id, kind and provider "yr". Every field set above
		// must come back unchanged, including the error's id and message.
		WeatherDatabaseHolder.geti().insertAll(new WeatherCacheEntity[]{entity});
		WeatherCacheEntity row = WeatherDatabaseHolder.geti().load(ID, "current", "yr");
		assertEquals("java.net.UnknownHostException", row.getError().getId());
		assertEquals("no host", row.getError().getMessage());
		assertEquals(-3.5f, row.getWeatherResponse().current.temperature, 0);
		assertEquals("rain", row.getWeatherResponse().current.sky);
		assertEquals("http://x/weather", row.getWeatherResponse().url);
		assertEquals(now, row.getDownloadTimeAsDate());
		assertEquals(now - H, row.getSuccessfulDownloadTimeAsDate());
		assertEquals("st1", row.getStationId());
		assertEquals(900, row.getExpireAgeSec());
		assertEquals("yr", row.getProviderId());
	}

	@Test
	public void downloadWithoutJsonStoresNothing() throws Exception {
		MockWebServer web = new MockWebServer();
		web.enqueue(new MockResponse().setBody("<html>busy</html>"));
		web.start();
		try {
			// The trailing slash is stripped from the mock server's URL before it replaces
			// serverUrl.
			WeatherDownloadTask.serverUrl = web.url("/").toString().replaceAll("/$", "");
			WeatherDownloadTask task = new WeatherDownloadTask(new WeatherRequest(ID, "current", null));
			task.start();
			waitFor(task::isFinished);
			// The body is HTML rather than JSON, so the finished task has no JSON. Passing it to
			// the cache stores no entity and fires no change.
			assertNull(task.getJson());
			cache().afterWeatherDownload(task);
			assertNull(cache().getEntity(ID, "current", null, false));
			assertTrue(changes.isEmpty());
		} finally {
			web.shutdown();
		}
	}
}
