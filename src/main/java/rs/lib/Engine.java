/*
 * Field initializers run before the constructor body, so every service exists before the
 * constructor publishes the instance. getInstance returns null until the Application has built the
 * Engine.
 */
package rs.lib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.analytics.Tracker;

import rs.lib.thread.ThreadController;
import rs.lib.time.TimeFormatter;

/**
 * The library's process-wide core: the app Context, the main thread and the services built on it.
 * The Application creates the one instance.
 */
public class Engine {
	private static Engine ourInstance;

	/** A reduced UI, without the optional selectors. */
	public static boolean limitedUi = false;

	public static Engine getInstance() {
		return ourInstance;
	}

	public static Engine get() { return getInstance(); }

	public static Engine geti() { return getInstance(); }

	private final Context myContext;
	/**
	 * Bound to the main looper, so posts run on the main thread whatever thread builds the Engine.
	 */
	private final Handler myHandler = new Handler(Looper.getMainLooper());
	private final Tracker myTracker = new Tracker();
	private final TimeFormatter myTimeFormatter = new TimeFormatter();

	/**
	 * Built from myHandler, so myHandler must stay declared above it, because initializers run in
	 * textual order; mainThread is the same object.
	 */
	public final ThreadController mainThreadController = new ThreadController(myHandler);
	public final ThreadController mainThread = mainThreadController;
	public final Threads thread = new Threads();
	/**
	 * The same Analytics object as Services.get().analytics, and so as Host.analytics.
	 */
	public final Analytics analytics = Services.get().analytics;

	public Engine(Context context) {
		myContext = context;
		// Sets DeviceInfo.isPhone, DeviceInfo.isTv and Platform.isTablet from the Context before
		// the instance is published.
		DeviceInfo.init(context);
		ourInstance = this;
	}

	public Context getContext() {
		return myContext;
	}

	public Handler getHandler() {
		return myHandler;
	}

	public Handler getMainHandler() { return getHandler(); }

	/**
	 * False when there is no ConnectivityManager or no active network.
	 */
	public boolean isConnected() {
		ConnectivityManager manager = (ConnectivityManager) myContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public Tracker getTracker() {
		return myTracker;
	}

	public TimeFormatter getTimeFormatter() {
		return myTimeFormatter;
	}

	/**
	 * Reports the thread of the main looper through mainThreadController.
	 */
	public class Threads {
		public Thread getMainThread() {
			return mainThreadController.getThread();
		}
	}
}
