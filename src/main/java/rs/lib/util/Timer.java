package rs.lib.util;

import android.os.Handler;
import android.os.Looper;

import rs.lib.event.EventDispatcher;

/**
 * Ticks on the main thread every delay ms after start(), until stop(), or until repeatCount ticks
 * when repeatCount is not 0. onTick dispatches null.
 */
public class Timer {
	public EventDispatcher onTick = new EventDispatcher();
	public String label;

	private final Handler myHandler = new Handler(Looper.getMainLooper());
	private final int myRepeatCount;
	private long myDelay;
	private int myTickCount;
	private boolean myIsRunning;

	private final Runnable myTick = new Runnable() {
		@Override
		public void run() {
			myTickCount++;
			// Checked before the dispatch, so isRunning is already false for the last tick's
			// listeners.
			if (myRepeatCount != 0 && myTickCount >= myRepeatCount) {
				myIsRunning = false;
			} else {
				// The next tick is posted before the dispatch, so a stop() from a listener cancels
				// it.
				myHandler.postDelayed(this, myDelay);
			}
			onTick.dispatch(null);
		}
	};

	public Timer(long delay) {
		this(delay, 0);
	}

	public Timer(long delay, int repeatCount) {
		myDelay = delay;
		myRepeatCount = repeatCount;
	}

	public void start() {
		// A second start while running keeps the current schedule and count.
		if (myIsRunning) return;
		myIsRunning = true;
		myTickCount = 0;
		myHandler.postDelayed(myTick, myDelay);
	}

	public void stop() {
		// Removes a pending tick. A tick that is already running still finishes its dispatch.
		myIsRunning = false;
		myHandler.removeCallbacks(myTick);
	}

	/** Takes effect from the next start or tick. */
	public void setDelay(long delay) {
		myDelay = delay;
	}

	public boolean isRunning() {
		return myIsRunning;
	}

	public void dispose() {
		stop();
		onTick.removeAll();
	}
}
