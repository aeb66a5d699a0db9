package rs.lib;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;

/**
 * What kind of device this is, read once by Engine from the Context.
 */
public class DeviceInfo {
	public static boolean isPhone = true;
	public static boolean isTv = false;

	static void init(Context context) {
		// A smallest width below 600dp counts as a phone. Anything wider counts as a tablet.
		isPhone = context.getResources().getConfiguration().smallestScreenWidthDp < 600;
		Platform.isTablet = !isPhone;
		UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
		// Without a UiModeManager, the device counts as not a TV.
		isTv = uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
	}
}
