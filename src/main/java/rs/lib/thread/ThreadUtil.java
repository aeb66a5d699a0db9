package rs.lib.thread;

import android.os.Handler;
import android.os.Looper;

import rs.lib.Engine;

public class ThreadUtil {
	/**
	 * The controller of the calling thread: the Engine's one on the main thread, else a new one
	 * on the thread's looper (a thread without a looper can't have one, and this throws).
	 */
	public static ThreadController getCurrentController() {
		// The main thread always reuses one controller.
		if (Looper.myLooper() == Looper.getMainLooper()) return Engine.getInstance().mainThreadController;
		// Each call makes a new controller, and new Handler() binds to this thread's looper.
		return new ThreadController(new Handler());
	}
}
