/*
 * Aliases for Assert's main-thread and not-null checks, which throw only while Debug.enabled.
 */
package rs.lib.util;

public class Preconditions {
	public static void checkUiThread() { Assert.uiThread(); }

	public static void checkNotNull(Object value, String message) { Assert.notNull(value, message); }
}
