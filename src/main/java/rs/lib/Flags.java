package rs.lib;

/**
 * Static switches shared by the whole process.
 */
public class Flags {
	/** Unlocks every paid item; stays false, only a test's own code may set it. */
	public static boolean unlockAll = false;
}
