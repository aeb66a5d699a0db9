/*
 * Event that targets its Task; getTask casts, so a target that is not a Task throws
 * ClassCastException.
 */
package rs.lib.task;

import rs.lib.event.Event;

public class TaskEvent extends Event {
	private Object myTarget;

	public TaskEvent(String type) {
		super(type);
	}

	public void setTarget(Object target) {
		myTarget = target;
	}

	public Task getTask() {
		return (Task) myTarget;
	}
}
