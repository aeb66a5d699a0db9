/*
 * Tells whether a String array holds the value, comparing with equals.
 */
package rs.lib.util;

import java.util.Arrays;

public class ArrayUtil {
	public static boolean contains(String[] array, String value) {
		return Arrays.asList(array).contains(value);
	}
}
