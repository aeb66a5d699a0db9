// Stands in for the remote config service, which can't be had here: it answers the defaults the app ships with.
package yo.host;

import java.util.HashMap;
import java.util.Map;

public class RemoteConfig {
	private final Map<String, String> myDefaults = new HashMap<>();

	public RemoteConfig() {
		myDefaults.put("landscape_unlock_timeout_days", "3");
	}

	public String getValue(String key) {
		return myDefaults.get(key);
	}

	public long getLong(String key) {
		return Long.parseLong(myDefaults.get(key));
	}
}
