package rs.lib.task;

import rs.lib.RsError;
import rs.lib.event.EventDispatcher;

/**
 * A piece of work that finishes once, on the main thread: by done() from the subclass's work, or
 * by cancel(). The finish calls doFinish (not when cancelled), then onFinishCallback, then the
 * listeners of onFinishSignal, each with a TaskEvent("finish") that targets the task.
 */
public abstract class Task {
	public interface OnFinishListener {
		void onFinish(TaskEvent e);
	}

	public EventDispatcher onFinishSignal = new EventDispatcher();
	public OnFinishListener onFinishCallback;

	private String myName;
	private long myStartMs;
	private boolean myIsFinished;
	private boolean myIsCancelled;
	/**
	 * Set by the subclass before done(), and read by isSuccess.
	 */
	private RsError myError;

	public void start() {
		// Wall-clock start time in ms.
		myStartMs = System.currentTimeMillis();
		doStart();
	}

	/** Starts the work, which calls done() when it ends. */
	protected abstract void doStart();

	public void cancel() {
		// A task that has already finished never becomes cancelled, so its outcome stays as it
		// was.
		if (myIsFinished) return;
		myIsCancelled = true;
		done();
	}

	/** Finishes the task; must run on the main thread. A second call does nothing. */
	protected void done() {
		if (myIsFinished) return;
		myIsFinished = true;
		TaskEvent e = new TaskEvent("finish");
		e.setTarget(this);
		// A cancelled task skips doFinish but still reaches the callback and the listeners.
		if (!myIsCancelled) doFinish(e);
		if (onFinishCallback != null) onFinishCallback.onFinish(e);
		onFinishSignal.dispatch(e);
	}

	protected void doFinish(TaskEvent e) {
	}

	public void setName(String name) {
		myName = name;
	}

	public String getName() {
		return myName;
	}

	public long getStartMs() {
		return myStartMs;
	}

	public boolean isFinished() {
		return myIsFinished;
	}

	public boolean isCancelled() {
		return myIsCancelled;
	}

	public boolean isSuccess() {
		// False while the task is still running, even if no error has been set.
		return myIsFinished && !myIsCancelled && myError == null;
	}

	public RsError getError() {
		return myError;
	}

	protected void setError(RsError error) {
		myError = error;
	}
}
