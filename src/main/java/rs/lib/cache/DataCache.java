package rs.lib.cache;

import android.os.Handler;
import android.os.Looper;

/**
 * Holds data; invalidate() asks for one later validation on the main thread, so several changes
 * in a row lead to one doValidate().
 */
public class DataCache<T> {
	private final T myData;
	private final Handler myHandler = new Handler(Looper.getMainLooper());
	private boolean myIsValid = true;

	public DataCache(T data) {
		myData = data;
	}

	public T getData() {
		return myData;
	}

	public void invalidate() {
		// A validation is already pending and covers this change, so there is no second post.
		if (!myIsValid) return;
		myIsValid = false;
		myHandler.post(new Runnable() {
			@Override
			public void run() {
				// Marked valid before doValidate, so an invalidate() from inside it posts a new
				// round.
				myIsValid = true;
				doValidate();
			}
		});
	}

	protected void doValidate() {
	}
}
