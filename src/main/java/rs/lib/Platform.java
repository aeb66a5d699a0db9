package rs.lib;

/**
 * DeviceInfo.init writes isTablet as the opposite of DeviceInfo.isPhone.
 */
public class Platform {
	/** True on platforms where the storage permission prompt must not be shown. */
	public static boolean skipStoragePermissionPrompt = false;
	/** A tablet-sized screen (Engine sets it). */
	public static boolean isTablet = false;
}
