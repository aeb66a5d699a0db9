// Stands in for android.arch.lifecycle.LiveData (not served for support library 27): a value holder whose
// observers get each new value on the main thread, lifecycle observers only while their owner is STARTED.
package android.arch.lifecycle;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Unlike LiveData, a repeated observer is ignored here even with another owner, where LiveData
 * throws IllegalArgumentException.
 */
public abstract class LiveData<T> {
	private static Handler ourMainHandler;
	private final Map<Observer<T>, ObserverWrapper> myObservers = new LinkedHashMap<>();
	private T myValue;
	private int myVersion = -1;

	public T getValue() {
		return myValue;
	}

	public void observe(LifecycleOwner owner, Observer<T> observer) {
		if (owner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED || myObservers.containsKey(observer)) return;
		LifecycleBoundObserver wrapper = new LifecycleBoundObserver(owner, observer);
		myObservers.put(observer, wrapper);
		owner.getLifecycle().addObserver(wrapper);
	}

	public void observeForever(Observer<T> observer) {
		if (myObservers.containsKey(observer)) return;
		ObserverWrapper wrapper = new ObserverWrapper(observer);
		myObservers.put(observer, wrapper);
		wrapper.setActive(true);
	}

	public void removeObserver(Observer<T> observer) {
		ObserverWrapper wrapper = myObservers.remove(observer);
		if (wrapper != null) wrapper.detach();
	}

	/**
	 * There is no main-thread check here, while real LiveData throws IllegalStateException when
	 * setValue runs off the main thread.
	 */
	protected void setValue(T value) {
		myValue = value;
		myVersion++;
		for (ObserverWrapper wrapper : new ArrayList<>(myObservers.values())) {
			wrapper.considerNotify();
		}
	}

	/**
	 * Every posted value is delivered in turn here, while real LiveData delivers only the latest
	 * value posted before the main thread runs.
	 */
	protected void postValue(final T value) {
		synchronized (LiveData.class) {
			if (ourMainHandler == null) ourMainHandler = new Handler(Looper.getMainLooper());
		}
		ourMainHandler.post(new Runnable() {
			@Override
			public void run() {
				setValue(value);
			}
		});
	}

	/**
	 * Whether an observer added after a value was set still gets that value, as plain LiveData does.
	 */
	protected boolean replaysToNewObservers() {
		return true;
	}

	private class ObserverWrapper {
		final Observer<T> myObserver;
		boolean myActive;
		int myLastVersion = replaysToNewObservers() ? -1 : myVersion;

		ObserverWrapper(Observer<T> observer) {
			myObserver = observer;
		}

		void setActive(boolean active) {
			myActive = active;
			considerNotify();
		}

		void considerNotify() {
			if (!myActive || myLastVersion >= myVersion) return;
			myLastVersion = myVersion;
			myObserver.onChanged(myValue);
		}

		void detach() {
			myActive = false;
		}
	}

	private class LifecycleBoundObserver extends ObserverWrapper implements GenericLifecycleObserver {
		private final LifecycleOwner myOwner;

		LifecycleBoundObserver(LifecycleOwner owner, Observer<T> observer) {
			super(observer);
			myOwner = owner;
		}

		@Override
		public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
			Lifecycle.State state = myOwner.getLifecycle().getCurrentState();
			if (state == Lifecycle.State.DESTROYED) {
				removeObserver(myObserver);
				return;
			}
			boolean active = state.isAtLeast(Lifecycle.State.STARTED);
			if (active != myActive) setActive(active);
		}

		@Override
		void detach() {
			super.detach();
			myOwner.getLifecycle().removeObserver(this);
		}
	}
}
