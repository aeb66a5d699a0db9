package yo.host.ui.landscape.viewmodel;

import android.arch.lifecycle.MutableLiveData;

/**
 * Keeps its last value and gives it to observers added later, as plain LiveData does.
 */
public class ExtendedMutableLiveData<T> extends MutableLiveData<T> {
}
