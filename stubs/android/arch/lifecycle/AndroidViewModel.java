// Stands in for android.arch.lifecycle.AndroidViewModel (not served for support library 27): a ViewModel with the Application.
package android.arch.lifecycle;

import android.app.Application;

public class AndroidViewModel extends ViewModel {
	private final Application myApplication;

	public AndroidViewModel(Application application) {
		myApplication = application;
	}

	public Application getApplication() {
		return myApplication;
	}
}
