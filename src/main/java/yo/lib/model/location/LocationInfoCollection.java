package yo.lib.model.location;

import android.content.Context;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import rs.lib.Engine;
import rs.lib.event.DataEvent;
import rs.lib.event.EventDispatcher;
import rs.lib.util.FileUtils;

/**
 * The locations, kept as JSON in the file "locations.json" of the app's files folder, which a run
 * or a test fills (the screens that add locations are not part of this code):
 * <pre>
 * {"selectedId": "#home", "homeId": "2643743", "geoLocationEnabled": false, "geoLocationId": null,
 *  "locations": {"2643743": {"name": "London", "subtitle": "United Kingdom", "landscapeId": null,
 *    "server": {"cityId": null, "currentProviderId": null, "forecastProviderId": null,
 *      "station": {"id": "..", "name": ".."}, "landscapes": [{"shortId": "..", "name": ".."}]}}}}
 * </pre>
 */
public class LocationInfoCollection {
	private static LocationInfoCollection ourInstance;

	/**
	 * One collection per app context; a new app start reads the store again.
	 */
	public static synchronized LocationInfoCollection geti() {
		Context context = Engine.get().getContext();
		// Compared by identity: a new context object, as on a new app start, drops the cached
		// infos and reads the file again.
		if (ourInstance == null || ourInstance.myContext != context) ourInstance = new LocationInfoCollection(context);
		return ourInstance;
	}

	public final EventDispatcher onChange = new EventDispatcher();
	final JSONObject myStore;
	private final Context myContext;
	private final File myFile;
	private final Map<String, LocationInfo> myInfos = new HashMap<>();

	private LocationInfoCollection(Context context) {
		myContext = context;
		myFile = new File(context.getFilesDir(), "locations.json");
		JSONObject store = new JSONObject();
		// No file gives an empty store: no locations, and every setting at its default.
		if (myFile.exists()) {
			try (FileInputStream in = new FileInputStream(myFile)) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				FileUtils.copy(in, bytes);
				store = new JSONObject(bytes.toString("UTF-8"));
			} catch (Exception e) {
				// An unreadable or invalid file throws rather than giving an empty store that the
				// next save would write over it.
				throw new RuntimeException("locations.json unreadable", e);
			}
		}
		myStore = store;
	}

	public synchronized LocationInfo get(String id) {
		// Normalized first, so "gn:2643743" and "2643743" find the same entry.
		id = LocationUtil.normalizeId(id);
		if (id == null) return null;
		// Infos are cached per id and wrap the live JSON node, so edits made through them change
		// myStore directly.
		LocationInfo info = myInfos.get(id);
		if (info == null) {
			JSONObject locations = myStore.optJSONObject("locations");
			JSONObject node = locations == null ? null : locations.optJSONObject(id);
			// An unknown id gives null and is not cached, so an entry added later is still found.
			if (node == null) return null;
			info = new LocationInfo(id, node);
			myInfos.put(id, info);
		}
		return info;
	}

	public synchronized Set<String> getIds() {
		// A new set on every call; changing it leaves the store as it is.
		Set<String> ids = new HashSet<>();
		JSONObject locations = myStore.optJSONObject("locations");
		if (locations != null) for (Iterator<String> it = locations.keys(); it.hasNext(); ) ids.add(it.next());
		return ids;
	}

	/**
	 * Rewrites the whole store, then dispatches the delta; a failed write throws before any
	 * listener hears of it.
	 */
	synchronized void apply(LocationDelta delta) {
		try (FileOutputStream out = new FileOutputStream(myFile)) {
			// UTF-8, the same encoding the constructor reads with.
			out.write(myStore.toString().getBytes("UTF-8"));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		onChange.dispatch(new DataEvent("change", delta));
	}
}
