/*
 * start and stop are meant as a pair. stop also works without start, and then it only fades the
 * view to full opacity before firing onFinish.
 */
package yo.lib.skyeraser.ui.highlight;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;

import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;

/**
 * Pulses a view to draw attention to it. onFinish fires once stop() has brought the view back.
 */
public class HighlightAnimation {
	public EventDispatcher onFinish = new EventDispatcher();
	private final View myView;
	private ObjectAnimator myAnimator;

	public HighlightAnimation(View view) {
		myView = view;
	}

	public void start() {
		// Alpha runs from 1 to 0.4 in 600 ms and back, endlessly, so one pulse lasts 1.2 s until
		// it is cancelled.
		myAnimator = ObjectAnimator.ofFloat(myView, "alpha", 1f, 0.4f);
		myAnimator.setDuration(600);
		myAnimator.setRepeatCount(ValueAnimator.INFINITE);
		myAnimator.setRepeatMode(ValueAnimator.REVERSE);
		myAnimator.start();
	}

	public void stop() {
		// cancel leaves alpha wherever it stopped, so the 200 ms fade brings it back to 1.
		if (myAnimator != null) myAnimator.cancel();
		myView.animate().alpha(1f).setDuration(200).withEndAction(new Runnable() {
			@Override
			public void run() {
				onFinish.dispatch(new Event("finish"));
			}
		});
	}
}
