package yo.lib.stage.landscape.photo;

import android.net.Uri;

/**
 * A photo landscape of the landscape server; its id is its URL there, ending in its short id.
 */
public class PhotoLandscape {
	public static String parseShortId(String landscapeId) {
		// The last path segment: an id ending in "/abc" gives "abc".
		return Uri.parse(landscapeId).getLastPathSegment();
	}
}
