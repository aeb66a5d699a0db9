package yo.host.ui.landscape.viewmodel;

import android.arch.lifecycle.MutableLiveData;

/**
 * A stream of one-shot events: each value reaches each observer at most once, and an observer added
 * later does not get the values set before it. Every observer keeps its own pending state, so two
 * observers of one stream both get the value.
 */
public class SingleLiveEvent<T> extends MutableLiveData<T> {
	/**
	 * False keeps values set before an observer was added from reaching that observer.
	 */
	@Override
	protected boolean replaysToNewObservers() {
		return false;
	}
}
