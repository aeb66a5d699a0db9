package rs.lib.locale;

import java.util.Locale;

/**
 * UI texts. The English text is the key, and get returns it as it is (no string table).
 */
public class Strings {
	public static final String APP_NAME = "Weather";

	public static String get(String key) {
		return key;
	}

	public static String localize(String key) { return get(key); }

	/** The text of pattern with {0}, {1}... replaced by args. */
	public static String format(String pattern, String[] args) {
		String result = get(pattern);
		for (int i = 0; i < args.length; i++) {
			result = result.replace("{" + i + "}", args[i]);
		}
		return result;
	}

	public static Locale getLocale() {
		return Locale.getDefault();
	}

	/** Two-letter language code, e.g. "en". */
	public static String getLanguage(Locale locale) {
		return locale.getLanguage();
	}
}
