/*
 * Called by an EventDispatcher once for each event it dispatches.
 */
package rs.lib.event;

public interface EventListener {
	void onEvent(Event event);
}
