package yo.lib.stage.landscape;

import android.net.Uri;

/**
 * A landscape known by its id: a built-in name (e.g. "com.example.village"), a "file://" URL of a
 * local landscape file, or an http(s) URL of a landscape on the landscape server.
 */
public class LandscapeInfo {
	private final String myId;
	private LandscapeManifest myManifest;
	private LocalLandscapeInfo myLocalInfo;

	public LandscapeInfo(Uri uri) {
		// The id is the URI's string exactly as given; all the kind checks below compare prefixes
		// of it.
		myId = uri.toString();
	}

	public static boolean isServerLandscape(String landscapeId) {
		// Only http and https ids count as server landscapes.
		return landscapeId.startsWith("http://") || landscapeId.startsWith("https://");
	}

	public String getId() {
		return myId;
	}

	public boolean isNative() {
		// An id with no scheme is built in, e.g. "com.example.village".
		return !myId.contains("://");
	}

	public boolean isLocal() {
		return myId.startsWith("file://");
	}

	public String getLocalPath() {
		return isLocal() ? Uri.parse(myId).getPath() : null;
	}

	public LandscapeManifest getManifest() {
		return myManifest;
	}

	public boolean hasManifest() {
		return myManifest != null;
	}

	public void setManifest(LandscapeManifest manifest) {
		myManifest = manifest;
	}

	public LocalLandscapeInfo getLocalInfo() {
		return myLocalInfo;
	}

	public void setLocalInfo(LocalLandscapeInfo localInfo) {
		myLocalInfo = localInfo;
	}
}
