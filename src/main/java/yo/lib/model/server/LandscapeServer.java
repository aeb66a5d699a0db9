package yo.lib.model.server;

/**
 * Addresses on the landscape server. A photo landscape is at <address>/landscape/<short id>, its
 * thumbnail beside it.
 */
public class LandscapeServer {
	/**
	 * The server's address, a setting.
	 */
	public static String address = "https://landscape.example";

	public static String resolvePhotoLandscapeUrl(String shortId) {
		return address + "/landscape/" + shortId;
	}

	public static String resolvePhotoThumbnailUrl(String shortId) {
		// Example: short id "abc" gives <address>/landscape/abc/thumb.jpg; the short id is not
		// encoded.
		return resolvePhotoLandscapeUrl(shortId) + "/thumb.jpg";
	}
}
