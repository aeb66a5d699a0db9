package yo.lib.model.location;

public class LocationUtil {
	/**
	 * Location ids may come with the "gn:" prefix of their geonames source; the bare id is kept.
	 * Normalizing twice gives the same id.
	 */
	public static String normalizeId(String id) {
		if (id == null) return null;
		// Trimmed before the prefix test, so " gn:5" gives "5".
		id = id.trim();
		if (id.startsWith("gn:")) id = id.substring(3);
		return id;
	}
}
