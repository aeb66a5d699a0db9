/*
 * Two Robolectric tests pin down EventDispatcher and BackgroundTask behaviour. The task test
 * starts real background work, then pumps the paused main looper between short sleeps until the
 * task finishes, since finish callbacks are delivered there and would otherwise never run.
 */
package rs.lib;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.event.EventListener;
import rs.lib.task.BackgroundTask;
import rs.lib.task.TaskEvent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Rules of the event dispatcher and the background task the app rests on. */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

	@Test
	public void dispatcherSurvivesRemovalDuringDispatchAndCallsOnceListenersOnce() {
		final EventDispatcher dispatcher = new EventDispatcher();
		final List<String> calls = new ArrayList<>();
		final EventListener second = new EventListener() {
			@Override
			public void onEvent(Event event) {
				calls.add("second");
			}
		};
		dispatcher.add(new EventListener() {
			@Override
			public void onEvent(Event event) {
				calls.add("first");
				// The listener removes itself and the not-yet-called second listener mid-dispatch;
				// the test asserts second is skipped in this dispatch and absent in the next.
				dispatcher.remove(this);
				dispatcher.remove(second);
			}
		});
		dispatcher.add(second);
		// The assertion shows this listener firing on the first of the two dispatches only.
		dispatcher.addOnce(new EventListener() {
			@Override
			public void onEvent(Event event) {
				calls.add("once");
			}
		});
		dispatcher.dispatch(null);
		dispatcher.dispatch(new Event("again"));
		// The second dispatch adds nothing, because first and second were removed and the once
		// listener was used up.
		assertEquals("[first, once]", calls.toString());
	}

	@Test
	public void backgroundTaskRunsOffMainAndFinishesOnMain() throws Exception {
		final Thread main = Thread.currentThread();
		final boolean[] offMain = {false};
		final List<String> finishes = new ArrayList<>();
		BackgroundTask<String> task = new BackgroundTask<String>() {
			@Override
			protected void doRun() {
				offMain[0] = Thread.currentThread() != main;
				setResult("done");
			}

			@Override
			protected void doFinish(TaskEvent e) {
				// This records the result and whether doFinish ran on the main thread; the
				// expected entry is "doFinish done true".
				finishes.add("doFinish " + getResult() + " " + (Thread.currentThread() == main));
			}
		};
		task.onFinishSignal.add(new EventListener() {
			@Override
			public void onEvent(Event event) {
				finishes.add("signal " + ((TaskEvent) event).getTask().isSuccess());
			}
		});
		runToFinish(task);
		assertTrue(offMain[0]);
		// The expected order shows doFinish running before the onFinishSignal listeners.
		assertEquals("[doFinish done true, signal true]", finishes.toString());

		BackgroundTask failing = new BackgroundTask() {
			@Override
			protected void doRun() {
				throw new IllegalStateException("broken");
			}
		};
		runToFinish(failing);
		assertFalse(failing.isSuccess());
		// The error id is the thrown exception's class name.
		assertEquals("java.lang.IllegalStateException", failing.getError().getId());

		finishes.clear();
		task = new BackgroundTask<String>() {
			@Override
			protected void doRun() {
			}

			@Override
			protected void doFinish(TaskEvent e) {
				finishes.add("doFinish");
			}
		};
		task.onFinishSignal.add(new EventListener() {
			@Override
			public void onEvent(Event event) {
				finishes.add("signal " + ((TaskEvent) event).getTask().isCancelled());
			}
		});
		task.start();
		// The task is cancelled right after start; only the signal with isCancelled true is
		// expected, so doFinish is not called for a cancelled task.
		task.cancel();
		// The test waits for the background thread and then drains the main looper, so any late
		// finish callback would be recorded.
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[signal true]", finishes.toString());
	}

	private static void runToFinish(BackgroundTask task) throws InterruptedException {
		task.start();
		// Up to 400 rounds of 5 ms, about two seconds, each draining the main looper where finish
		// is delivered.
		for (int i = 0; i < 400 && !task.isFinished(); i++) {
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
