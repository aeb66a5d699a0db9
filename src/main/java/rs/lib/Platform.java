package rs.lib;

public class Platform {
	/** True on platforms where the storage permission prompt must not be shown. */
	public static boolean skipStoragePermissionPrompt = false;
}
