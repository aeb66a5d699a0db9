/*
 * Tests rs.lib's network helpers against a local MockWebServer that is started fresh for each
 * test. UrlLoader delivers its events on the main looper, so the load helper pumps the Robolectric
 * main looper until exactly one end event has arrived. OkHttpUtil, DownloadsMonitor and
 * InternetAccess are called directly.
 */
package rs.lib.net;

import android.net.Uri;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Scanner;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import rs.lib.event.Event;
import rs.lib.event.EventListener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The network helpers of rs.lib: UrlLoader, OkHttpUtil, DownloadsMonitor, InternetAccess. */
@RunWith(RobolectricTestRunner.class)
public class NetHelpersTest {
	private MockWebServer server;

	@Before
	public void setUp() throws Exception {
		server = new MockWebServer();
		server.start();
	}

	@After
	public void tearDown() throws Exception {
		// The InternetAccess lock is static, so a test that fails while locked would otherwise
		// affect the tests after it.
		InternetAccess.setLocked(false);
		server.shutdown();
	}

	/** Loads on the main thread and runs its looper until the one end event came; returns the events. */
	private List<LoaderEvent> load(UrlLoader loader, String url) throws Exception {
		final List<LoaderEvent> events = new ArrayList<>();
		loader.add(new EventListener() {
			@Override
			public void onEvent(Event event) {
				events.add((LoaderEvent) event);
			}
		});
		loader.load(url);
		// A ten-second bound makes a loader that never ends fail the assertion instead of hanging.
		long end = System.currentTimeMillis() + 10000;
		while (ends(events) == 0 && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		// After the first end event the helper waits and drains again, so a second end event would
		// be counted and fail the check.
		Thread.sleep(50);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, ends(events));
		return events;
	}

	private static int ends(List<LoaderEvent> events) {
		int n = 0;
		// Complete and IO error are the two end events; start and progress are not counted.
		for (LoaderEvent e : events) if (e.type.equals("onLoaderComplete") || e.type.equals("onLoaderIOError")) n++;
		return n;
	}

	private static LoaderEvent last(List<LoaderEvent> events) {
		return events.get(events.size() - 1);
	}

	@Test
	public void urlLoaderLoadsOnTheMainThreadAndEndsEachErrorOnce() throws Exception {
		// The body is chunked in 4-byte pieces, so it carries no Content-Length and the progress
		// event's total is -1.
		server.enqueue(new MockResponse().setChunkedBody("hello world", 4));
		UrlLoader loader = new UrlLoader();
		List<LoaderEvent> events = load(loader, server.url("/a").toString());
		assertEquals("onLoaderStart", events.get(0).type);
		assertEquals("onLoaderProgress", events.get(1).type);
		assertEquals(-1, events.get(1).getTotal());
		assertEquals("onLoaderComplete", last(events).type);
		assertEquals("hello world", new String(loader.getData(), "UTF-8"));

		// A 404 status ends as an IO error, as does the unparsable url on the next line.
		server.enqueue(new MockResponse().setResponseCode(404));
		assertEquals("onLoaderIOError", last(load(new UrlLoader(), server.url("/missing").toString())).type);
		assertEquals("onLoaderIOError", last(load(new UrlLoader(), "no url")).type);

		InternetAccess.setLocked(true);
		LoaderEvent locked = last(load(new UrlLoader(), server.url("/locked").toString()));
		// With access locked, the loader still ends with its single end event, whose error id is
		// internetAccessLocked.
		assertEquals("internetAccessLocked", locked.getError().getId());
		InternetAccess.setLocked(false);

		String dead = server.url("/dead").toString();
		// Shutting the server down leaves the saved url with nothing listening.
		server.shutdown();
		assertEquals("onLoaderIOError", last(load(new UrlLoader(), dead)).type);

		final UrlLoader offMain = new UrlLoader();
		final Throwable[] thrown = new Throwable[1];
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The call is made from a plain thread; the test expects load to throw
					// IllegalThreadStateException when called off the main thread.
					offMain.load("http://127.0.0.1:1/x");
				} catch (Throwable e) {
					thrown[0] = e;
				}
			}
		});
		thread.start();
		thread.join();
		assertTrue(thrown[0] instanceof IllegalThreadStateException);
	}

	@Test
	public void openStreamGivesTheBodyOrNull() throws Exception {
		server.enqueue(new MockResponse().setBody("body text"));
		InputStream in = OkHttpUtil.openStream(Uri.parse(server.url("/s").toString()));
		// The \A delimiter makes Scanner return the whole stream as one token.
		assertEquals("body text", new Scanner(in, "UTF-8").useDelimiter("\\A").next());
		in.close();

		server.enqueue(new MockResponse().setResponseCode(500));
		// A 500 status gives null instead of a stream.
		assertNull(OkHttpUtil.openStream(Uri.parse(server.url("/e").toString())));
		assertNull(OkHttpUtil.openStream(Uri.parse("bad://host/x")));
		InternetAccess.setLocked(true);
		assertNull(OkHttpUtil.openStream(Uri.parse(server.url("/l").toString())));
		// Only the /s and /e requests reach the server; the bad scheme and the locked case return
		// null without a request.
		assertEquals(2, server.getRequestCount());
	}

	@Test
	public void downloadsMonitorLimitsRepeatsWithinAMinute() {
		DownloadsMonitor monitor = new DownloadsMonitor();
		final List<DownloadsMonitor.DownloadRequest> seen = new ArrayList<>();
		monitor.events.add(new EventListener() {
			@Override
			public void onEvent(Event event) {
				seen.add((DownloadsMonitor.DownloadRequest) event);
			}
		});
		String url = "http://127.0.0.1/w?t=1";
		// The no_cache value varies, yet the test expects the twelfth start below to throw, so
		// these eleven count as repeats of one url.
		for (int i = 0; i < 3; i++) monitor.notifyStart(url + "&other=1", null, null, false);
		for (int i = 0; i < 11; i++) monitor.notifyStart(url + "&no_cache=" + i + "&x=1", null, null, false);
		// the three older entries leave the window in the next start; the eleven still count
		ageAll(seen.subList(0, 3));
		try {
			monitor.notifyStart(url + "&no_cache=99&x=1", null, null, false);
			fail("12th start within a minute must throw");
		} catch (IllegalStateException expected) {
		}

		// Once every earlier start is more than a minute old, the window is empty again.
		ageAll(seen);
		monitor.notifyStart(url + "&x=1", null, null, false);
		// Together with the previous line that makes eleven starts; no throw is expected for the
		// call passing true or for the one after it, although both go beyond eleven.
		for (int i = 0; i < 10; i++) monitor.notifyStart(url + "&x=1", null, null, false);
		monitor.notifyStart(url + "&x=1", null, null, true);
		monitor.notifyStart(url + "&x=1", null, null, false);
	}

	private static void ageAll(List<DownloadsMonitor.DownloadRequest> requests) {
		// Each recorded start is moved 61 s into the past, just outside the one-minute window;
		// this relies on the dispatched requests being the records the monitor checks.
		for (DownloadsMonitor.DownloadRequest r : requests) r.time = new Date(r.time.getTime() - 61000);
	}

	@Test
	public void internetAccessTellsEachRealChangeOnce() {
		final int[] changes = {0};
		InternetAccess.onChange.add(new EventListener() {
			@Override
			public void onEvent(Event event) {
				changes[0]++;
			}
		});
		InternetAccess.setLocked(true);
		// Locking again while already locked is not a change and dispatches nothing.
		InternetAccess.setLocked(true);
		assertEquals(1, changes[0]);
		assertTrue(InternetAccess.isLocked());
		InternetAccess.setLocked(false);
		InternetAccess.setLocked(false);
		assertEquals(2, changes[0]);
	}
}
