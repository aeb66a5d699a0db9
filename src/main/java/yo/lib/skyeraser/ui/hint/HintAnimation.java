package yo.lib.skyeraser.ui.hint;

import android.animation.ObjectAnimator;
import android.view.View;

/**
 * Nudges a view once: it grows a little and comes back, twice.
 */
public class HintAnimation {
	private final View myView;

	public HintAnimation(View view) {
		myView = view;
	}

	public void start() {
		// Values 1, 1.15, 1, 1.15, 1 make two pulses in 800 ms. Both axes run the same values so
		// the view keeps its proportions.
		ObjectAnimator.ofFloat(myView, "scaleX", 1f, 1.15f, 1f, 1.15f, 1f).setDuration(800).start();
		ObjectAnimator.ofFloat(myView, "scaleY", 1f, 1.15f, 1f, 1.15f, 1f).setDuration(800).start();
	}
}
