package yo.lib.model.location;

import org.json.JSONObject;

/**
 * One stored location (an entry of the store's "locations" node, see LocationInfoCollection).
 */
public class LocationInfo {
	private final String myId;
	private final JSONObject myJson;
	private final ServerLocationInfo myServerInfo;
	private LocationDelta myDelta;

	public LocationInfo(String id, JSONObject json) {
		myId = id;
		myJson = json;
		// A missing server node is created and put into the stored JSON, so ServerLocationInfo
		// writes into the node that gets saved.
		JSONObject server = json.optJSONObject("server");
		if (server == null) {
			server = new JSONObject();
			try {
				json.put("server", server);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		myServerInfo = new ServerLocationInfo(server);
	}

	public String getLocationId() {
		return myId;
	}

	public String getName() {
		// Falls back to the id when the entry has no name.
		return myJson.optString("name", myId);
	}

	public String formatTitle() {
		return getName();
	}

	public String formatTitleWithSubtitle() {
		String subtitle = myJson.optString("subtitle", null);
		// Example: name "London" and subtitle "United Kingdom" give "London, United Kingdom".
		return subtitle == null ? getName() : getName() + ", " + subtitle;
	}

	/**
	 * The landscape chosen for this location; null when none, "#global" for the app-wide one.
	 */
	public String resolveLandscapeId() {
		return myJson.optString("landscapeId", null);
	}

	public ServerLocationInfo getServerInfo() {
		return myServerInfo;
	}

	public LocationDelta requestDelta() {
		// Callers asking for the delta before apply share one object, so their flags add up.
		if (myDelta == null) myDelta = new LocationDelta();
		return myDelta;
	}

	/**
	 * Saves the store and announces the requested delta.
	 */
	public void apply() {
		LocationDelta delta = requestDelta();
		// Cleared before the save, so the next change starts from a new delta.
		myDelta = null;
		LocationInfoCollection.geti().apply(delta);
	}
}
