package rs.lib.task;

import rs.lib.Engine;
import rs.lib.RsError;

/**
 * A task whose doRun runs on a new worker thread; the finish comes back on the main thread. An
 * exception thrown by doRun becomes the task's error.
 */
public abstract class BackgroundTask<T> extends Task {
	private T myResult;

	@Override
	protected void doStart() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// doRun reports its outcome through setResult, or by throwing.
					doRun();
				} catch (Exception e) {
					setError(new RsError(e));
				}
				// done() is posted to the main thread because Task.done must run there.
				Engine.getInstance().mainThreadController.post(new Runnable() {
					@Override
					public void run() {
						done();
					}
				});
			}
		}).start();
	}

	protected abstract void doRun();

	public void setResult(T result) {
		myResult = result;
	}

	public T getResult() {
		return myResult;
	}
}
