package yo.host.model.data;

import android.os.Bundle;

/**
 * Settings the sky eraser gives a landscape, carried as a Bundle; none before the sky eraser sets any.
 */
public class LandscapeParams {
	private Bundle myBundle;

	public void apply(Bundle bundle) {
		myBundle = bundle;
	}

	/**
	 * Null until apply is called; it returns the same Bundle that was given, not a copy.
	 */
	public Bundle toBundle() {
		return myBundle;
	}
}
