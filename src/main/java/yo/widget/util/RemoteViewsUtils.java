package yo.widget.util;

import android.util.TypedValue;
import android.widget.RemoteViews;

public class RemoteViewsUtils {
  /**
   * Sets a text view's size in dp (API 16+).
   */
  public static void setTextSize(RemoteViews views, int viewId, int sizeDp) {
    // COMPLEX_UNIT_DIP makes 14 mean 14 dp, scaled by screen density.
    views.setTextViewTextSize(viewId, TypedValue.COMPLEX_UNIT_DIP, sizeDp);
  }
}
