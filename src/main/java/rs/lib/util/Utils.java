/*
 * More aliases: string equality through Util.equals and stack trace text through Util.
 */
package rs.lib.util;

public class Utils {
	public static boolean isEqual(String a, String b) { return Util.equals(a, b); }

	public static String describe(Throwable e) { return Util.getStackTraceString(e); }
}
