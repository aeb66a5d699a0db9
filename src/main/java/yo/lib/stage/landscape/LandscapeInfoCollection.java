package yo.lib.stage.landscape;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

import rs.lib.Engine;
import yo.lib.landscape.LandscapeIds;

/**
 * All the landscapes the app knows, by id. Their local infos are kept in the app's preferences
 * ("new" mark and unlock time), so a landscape known only by its local info comes back at the next start.
 */
public class LandscapeInfoCollection {
	private static LandscapeInfoCollection ourInstance;
	private final Map<String, LandscapeInfo> myMap = new HashMap<>();
	private final SharedPreferences myPrefs;
	private final Context myContext;

	/**
	 * One collection per app context; a new app start reads the stored local infos again.
	 */
	public static synchronized LandscapeInfoCollection geti() {
		Context context = Engine.getInstance().getContext();
		if (ourInstance == null || ourInstance.myContext != context) ourInstance = new LandscapeInfoCollection(context);
		return ourInstance;
	}

	private LandscapeInfoCollection(Context context) {
		myContext = context;
		for (String id : LandscapeIds.BUILT_IN) {
			// The display name is the last dot-separated part, capitalized: "com.example.village"
			// gives "Village".
			String name = id.substring(id.lastIndexOf('.') + 1);
			LandscapeInfo info = new LandscapeInfo(Uri.parse(id));
			info.setManifest(new LandscapeManifest(Character.toUpperCase(name.charAt(0)) + name.substring(1)));
			myMap.put(id, info);
		}
		// Preferences are read after the built-ins so stored local infos attach to those entries.
		myPrefs = context.getSharedPreferences("landscape_local_info", Context.MODE_PRIVATE);
		for (Map.Entry<String, ?> entry : myPrefs.getAll().entrySet()) {
			// Stored values have the form "isNew,unlockTimestamp", e.g. "true,0", the form
			// dispatchLocalInfoChange writes.
			String[] values = ((String) entry.getValue()).split(",");
			LocalLandscapeInfo localInfo = new LocalLandscapeInfo(entry.getKey());
			localInfo.setNew(Boolean.parseBoolean(values[0]));
			localInfo.setUnlockTimestamp(Long.parseLong(values[1]));
			LandscapeInfo info = myMap.get(entry.getKey());
			// A stored id that is not built in gets a bare info with no manifest.
			if (info == null) {
				info = new LandscapeInfo(Uri.parse(entry.getKey()));
				myMap.put(entry.getKey(), info);
			}
			info.setLocalInfo(localInfo);
		}
	}

	public synchronized LandscapeInfo get(String id) {
		return myMap.get(id);
	}

	/**
	 * A landscape put again keeps the local info stored for its id.
	 */
	public synchronized void put(LandscapeInfo info) {
		LandscapeInfo old = myMap.put(info.getId(), info);
		// The old local info carries over only when the new info brings none of its own.
		if (old != null && info.getLocalInfo() == null) info.setLocalInfo(old.getLocalInfo());
	}

	public synchronized void remove(String id) {
		myMap.remove(id);
		// The stored local info goes too, so the id does not come back at the next start.
		myPrefs.edit().remove(id).apply();
	}

	/**
	 * Stores the local infos after a change.
	 */
	public synchronized void dispatchLocalInfoChange() {
		SharedPreferences.Editor editor = myPrefs.edit();
		for (LandscapeInfo info : myMap.values()) {
			LocalLandscapeInfo localInfo = info.getLocalInfo();
			// Infos without a local info are not written, and entries already stored for them stay
			// as they are.
			if (localInfo != null) editor.putString(info.getId(), localInfo.isNew() + "," + localInfo.getUnlockTimestamp());
		}
		editor.apply();
	}
}
