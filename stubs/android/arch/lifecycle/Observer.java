// Stands in for android.arch.lifecycle.Observer of the lifecycle LiveData artifact, which is not served for support library 27.
package android.arch.lifecycle;

import android.support.annotation.Nullable;

public interface Observer<T> {
	void onChanged(@Nullable T t);
}
