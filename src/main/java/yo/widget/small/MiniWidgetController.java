package yo.widget.small;

import android.content.Context;
import android.support.annotation.Nullable;
import android.widget.RemoteViews;

import yo.app.R;
import yo.widget.WidgetInfo;

/**
 * The working horse of the widget, listens to incoming intents and App states,
 * fetches data from the model and displays it in the views.
 *
 */
public class MiniWidgetController extends BaseWidgetController {

  public MiniWidgetController(Context context, WidgetInfo widgetInfo) {
    super(context, widgetInfo, "MiniWidgetController");

    applyLayout();
  }

  @Override
  @Nullable
  public RemoteViews buildViews() {
    // Layout is rebuilt on every render so that a change to the bold setting takes effect without
    // recreating the controller.
    applyLayout();
    return super.buildViews();
  }

  private void applyLayout() {
    LayoutIds layoutIds = new LayoutIds();

    layoutIds.layout = R.layout.mini_widget_layout;
    // Bold replaces the regular layout; both variants must contain the same view ids.
    if (getWidgetSettings().bold) {
      layoutIds.layout = R.layout.mini_widget_layout_bold;
    }
    layoutIds.background = R.id.widget_background;
    layoutIds.locationName = R.id.location_name;
    layoutIds.temperature = R.id.temperature;
    layoutIds.icon = R.id.weather_icon;
    setLayoutIds(layoutIds);
  }
}
