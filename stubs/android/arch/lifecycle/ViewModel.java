// Stands in for android.arch.lifecycle.ViewModel (not served for support library 27): screen state kept across recreation.
package android.arch.lifecycle;

public abstract class ViewModel {
	/**
	 * Called once, when the activity that holds this model finishes for good.
	 */
	protected void onCleared() {
	}
}
