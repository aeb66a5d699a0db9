package yo.widget;

import android.appwidget.AppWidgetManager;
import android.os.Bundle;

/**
 * The widget's size range in dp, from the options bundle of the widget manager.
 */
public class WidgetOptions {
  public int minWidth;
  public int maxWidth;
  public int minHeight;
  public int maxHeight;

  public WidgetOptions(Bundle options) {
    // Without a bundle, all four sizes stay 0.
    if (options == null) return;
    // Bundle.getInt gives 0 for a missing key.
    minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
    maxWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
    minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
    maxHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
  }
}
