/*
 * Null-safe equality, and a not-null check that throws only while Debug.enabled.
 */
package rs.lib.util;

public class ObjectUtil {
	/** Null-safe equals. */
	public static boolean equal(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	public static void assertNotNull(Object value, String message) { Assert.notNull(value, message); }
}
