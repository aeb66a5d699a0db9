package yo.lib.model.location;

import rs.lib.event.DataEvent;
import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.event.EventListener;

/**
 * A location as a client follows it: a stored id or ID_HOME. It is transient while its id resolves
 * to nothing yet (home on geo-location before a fix).
 */
public class Location {
	public static final String ID_HOME = "#home";
	public final EventDispatcher onChange = new EventDispatcher();
	public Object clientItem;
	private final LocationManager myManager;
	private final String myId;

	public Location(LocationManager manager, String id) {
		myManager = manager;
		myId = id;
		// Listens on the manager's dispatcher until dispose removes it; the manager keeps this
		// location reachable until then.
		myManager.onChange.add(onManagerChange);
	}

	/**
	 * Resolved on every call, so home follows the current geo-location or home id.
	 */
	public String getResolvedId() {
		return myManager.resolveId(myId);
	}

	public boolean isTransient() {
		return getResolvedId() == null;
	}

	public void dispose() {
		myManager.onChange.remove(onManagerChange);
	}

	private EventListener onManagerChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			// A new delta each time with only transientLocation set; server stays false.
			LocationDelta delta = new LocationDelta();
			delta.transientLocation = isTransient();
			onChange.dispatch(new DataEvent("change", delta));
		}
	};
}
