// Stands in for android.arch.lifecycle.MutableLiveData (not served for support library 27): LiveData with public setters.
package android.arch.lifecycle;

public class MutableLiveData<T> extends LiveData<T> {
	@Override
	public void setValue(T value) {
		super.setValue(value);
	}

	@Override
	public void postValue(T value) {
		super.postValue(value);
	}
}
