/*
 * Current GMT time in ms, taken from Time.now.
 */
package rs.lib.time;

public class TimeUtil {
	public static long now() { return Time.now(); }
}
