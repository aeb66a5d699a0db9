package rs.lib.thread;

import android.os.Handler;

/**
 * Runs code on one thread, the thread of the handler's looper.
 */
public class ThreadController {
	private final Handler myHandler;

	public ThreadController(Handler handler) {
		myHandler = handler;
	}

	public Thread getThread() {
		return myHandler.getLooper().getThread();
	}

	/**
	 * Returns at once. The runnable runs later on the handler's thread, after earlier posts.
	 */
	public void post(Runnable runnable) {
		myHandler.post(runnable);
	}
}
