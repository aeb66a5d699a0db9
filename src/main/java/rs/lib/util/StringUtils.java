/*
 * Joins string parts with no separator or with single spaces, using TextUtils.
 */
package rs.lib.util;

import android.text.TextUtils;

public class StringUtils {
	public static String concat(String... parts) {
		return TextUtils.join("", parts);
	}

	/** The parts separated by spaces. */
	public static String join(String... parts) {
		// e.g. join("a", "b") gives "a b".
		return TextUtils.join(" ", parts);
	}
}
