/*
 * Density conversions and right-to-left helpers for views.
 */
package yo.lib.android.util;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.view.View;

public class ViewUtils {
	public static int dpToPx(Context context, int dp) {
		// Rounded to nearest: at density 1.5, 3 dp gives 4.5, which rounds to 5 px.
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}

	public static int pxToDp(Context context, int px) {
		return Math.round(px / context.getResources().getDisplayMetrics().density);
	}

	public static boolean isRtl(View view) {
		return ViewCompat.getLayoutDirection(view) == ViewCompat.LAYOUT_DIRECTION_RTL;
	}

	/** The sum of the offsets, negated for right-to-left. */
	public static int offsetX(boolean rtl, int... offsets) {
		int sum = 0;
		for (int offset : offsets) sum += offset;
		// For offsets 8 and 4, rtl gives -12 and left-to-right gives 12.
		return rtl ? -sum : sum;
	}

	/**
	 * Same as offsetX with the two values x and delta.
	 */
	public static int mirrorOffset(boolean rtl, int x, int delta) { return offsetX(rtl, x, delta); }
}
