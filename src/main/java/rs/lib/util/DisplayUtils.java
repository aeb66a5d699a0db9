package rs.lib.util;

import android.content.Context;

public class DisplayUtils {
	public static int[] getScreenSize(Context context) { return DisplayUtil.getScreenSize(context); }
}
