/*
 * Tests VerticalStick, which turns a DisplayObject according to an offset and animates on the main
 * looper. Time is advanced with the paused looper's idleFor, and a pending scheduled task is taken
 * to mean the stick's animation timer is still running.
 */
package rs.lib.view;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

import rs.lib.display.DisplayObject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VerticalStickTest {
	private final ShadowLooper looper = shadowOf(Looper.getMainLooper());

	private static float degrees(DisplayObject view) {
		// Rotation is in radians, so for example π/6 gives 30 degrees.
		return (float) (view.rotation * 180 / Math.PI);
	}

	private boolean timerRunning() {
		// ZERO means nothing is scheduled, so any other value means the timer is pending.
		return !looper.getNextScheduledTaskTime().equals(Duration.ZERO);
	}

	@Test
	public void swingsSettlesClampsAndStops() {
		DisplayObject view = new DisplayObject();
		VerticalStick stick = new VerticalStick(view);
		stick.setStiffness(20);
		// With stiffness 20 and offset 600, the test expects the stick to overshoot while swinging
		// and come to rest at 30 degrees.
		stick.setOffset(600);
		float max = 0;
		// 100 steps of 40 ms sample four seconds of motion to find the peak angle.
		for (int i = 0; i < 100; i++) {
			looper.idleFor(Duration.ofMillis(40));
			max = Math.max(max, degrees(view));
		}
		assertTrue("swings past its rest angle, max=" + max, max > 31);
		looper.idleFor(Duration.ofSeconds(20));
		assertEquals(30, degrees(view), 0.5);
		assertTrue(!timerRunning());

		// maxAngle caps the rest angle, so the larger offset still settles at exactly 20 degrees.
		stick.maxAngle = 20;
		stick.setOffset(1200);
		looper.idleFor(Duration.ofSeconds(20));
		assertEquals(20, degrees(view), 0.001);
		assertTrue(!timerRunning());
	}

	@Test
	public void resetAndDisableStop() {
		DisplayObject view = new DisplayObject();
		VerticalStick stick = new VerticalStick(view);
		stick.setOffset(10);
		looper.idleFor(Duration.ofMillis(400));
		assertTrue(timerRunning());
		// Disabling stops the timer and freezes the current rotation.
		stick.setEnabled(false);
		float angle = view.rotation;
		looper.idleFor(Duration.ofSeconds(5));
		assertTrue(!timerRunning());
		assertEquals(angle, view.rotation, 0);

		stick.setEnabled(true);
		looper.idleFor(Duration.ofMillis(400));
		stick.setOffset(0);
		// reset sets the rotation to 0 at once; with offset 0 the timer stops after one more tick
		// and the rotation stays 0.
		stick.reset();
		assertEquals(0, view.rotation, 0);
		looper.idleFor(Duration.ofMillis(40));
		assertTrue(!timerRunning());
		assertEquals(0, view.rotation, 0);
	}
}
