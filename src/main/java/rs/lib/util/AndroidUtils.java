package rs.lib.util;

import android.content.Context;
import android.content.Intent;

public class AndroidUtils {
	/** True when some activity can handle the intent. */
	public static boolean isIntentAvailable(Context context, Intent intent) {
		// Flags 0 matches every activity, not only those in the default category.
		return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
	}
}
