package rs.lib.event;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Calls its listeners in the order they were added. Listeners may add and remove listeners while a
 * dispatch runs: a removed one is not called any more, an added one from the next dispatch on. A
 * "once" listener is removed before it is called.
 */
public class EventDispatcher {
	private final CopyOnWriteArrayList<EventListener> myListeners = new CopyOnWriteArrayList<>();
	private final CopyOnWriteArrayList<EventListener> myOnceListeners = new CopyOnWriteArrayList<>();

	public void add(EventListener listener) {
		// Adding a listener twice keeps one entry at its first position.
		myListeners.addIfAbsent(listener);
	}

	public void addOnce(EventListener listener) {
		add(listener);
		// It is also in the main list, so it runs at its add position like any other listener.
		myOnceListeners.addIfAbsent(listener);
	}

	public void remove(EventListener listener) {
		myListeners.remove(listener);
		myOnceListeners.remove(listener);
	}

	public void removeAll() {
		myListeners.clear();
		myOnceListeners.clear();
	}

	public void dispatch(Event event) {
		for (EventListener listener : myListeners) {
			// The loop walks a snapshot, so a listener removed during this dispatch is skipped
			// here.
			if (!myListeners.contains(listener)) continue;
			// Removed before the call, so a nested dispatch from inside the listener does not run
			// it again.
			if (myOnceListeners.remove(listener)) myListeners.remove(listener);
			listener.onEvent(event);
		}
	}
}
