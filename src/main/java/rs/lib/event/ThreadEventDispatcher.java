package rs.lib.event;

import rs.lib.thread.ThreadController;

/**
 * An EventDispatcher whose events may be sent from any thread and reach the listeners on the
 * thread of a given controller.
 */
public class ThreadEventDispatcher extends EventDispatcher {
	/**
	 * Returns at once. The listeners run later on the controller's thread, in post order.
	 */
	protected void dispatchEvent(final Event event, ThreadController controller) {
		controller.post(new Runnable() {
			@Override
			public void run() {
				dispatch(event);
			}
		});
	}
}
