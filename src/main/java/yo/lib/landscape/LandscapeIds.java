package yo.lib.landscape;

import java.util.ArrayList;
import java.util.Arrays;

public class LandscapeIds {
	private static final String PREFIX = "com.yowindow.";
	/**
	 * The built-in landscapes (thumbnails in the assets, landscape/thumb/<last id segment>.jpg); the
	 * first is the fallback for a location without a landscape.
	 */
	public static final ArrayList<String> BUILT_IN = new ArrayList<>(Arrays.asList(PREFIX + "village", PREFIX + "valley"));

	/**
	 * No landscape (null) or a default one ("#global" and the like) rather than a specific landscape.
	 */
	public static boolean isDefault(String landscapeId) {
		// Any id starting with '#' counts, not only "#global"; only the first character is
		// checked.
		return landscapeId == null || landscapeId.startsWith("#");
	}
}
