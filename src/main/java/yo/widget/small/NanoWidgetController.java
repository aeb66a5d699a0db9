/*
 * Picks the nano widget layout in a regular or bold form, switching to the taller _58 variant when
 * the widget height reaches 68, then lets BaseWidgetController build the views. applyLayout runs
 * in the constructor and again before every build, so changes to the bold setting or the size take
 * effect on the next update.
 */
package yo.widget.small;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.widget.RemoteViews;

import yo.app.R;
import yo.widget.WidgetInfo;
import yo.widget.WidgetOptions;

/**
 * The working horse of the widget, listens to incoming intents and App states,
 * fetches data from the model and displays it in the views.
 *
 */
public class NanoWidgetController extends BaseWidgetController {

  public NanoWidgetController(Context context, WidgetInfo widgetInfo) {
    super(context, widgetInfo, "NanoWidgetController");

    applyLayout();
  }

  @Override
  @Nullable
  public RemoteViews buildViews() {
    applyLayout();
    return super.buildViews();
  }

  private void applyLayout() {
    LayoutIds layoutIds = new LayoutIds();

    boolean isBold = getWidgetSettings().bold;
    int layoutId = isBold
      ? R.layout.nano_widget_layout_bold
      : R.layout.nano_widget_layout;
    // Before Jelly Bean there is no size information, so the plain or bold default layout is kept.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      Bundle options = getAppWidgetOptions();
      WidgetOptions widgetOptions = new WidgetOptions(options);
      // Override options, when present, replace the ones the system reports.
      if (getOverrideOptions() != null) widgetOptions = getOverrideOptions();

      boolean isPortrait = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
      // Android reports the portrait height as maxHeight and the landscape height as minHeight.
      int size = isPortrait ? widgetOptions.maxHeight : widgetOptions.minHeight;

      // For example, a height of 72 picks the _58 layout, while 60 keeps the default layout.
      if (size >= 68) {
        layoutId = isBold
          ? R.layout.nano_widget_layout_58_bold
          : R.layout.nano_widget_layout_58;
      }
    }

    layoutIds.layout = layoutId;
    layoutIds.background = R.id.widget_background;
    layoutIds.locationName = R.id.location_name;
    layoutIds.temperature = R.id.temperature;
    layoutIds.icon = R.id.weather_icon;
    setLayoutIds(layoutIds);
  }
}
