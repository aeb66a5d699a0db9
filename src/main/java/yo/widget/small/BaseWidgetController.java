/*
 * Builds and pushes the RemoteViews for a small weather widget that shows a location name, a
 * temperature and a weather icon. Subclasses hand in their resource ids through setLayoutIds, and
 * buildViews reads those ids. buildViews reads the resolved location and the current weather from
 * the model and, in text size mode 1, fits the temperature font to availableWidth. subscribe and
 * unsubscribe add and remove the same two listener fields, and each listener only calls
 * requestUpdate. pushUpdate adds the click intent to the background and hands the views to
 * AppWidgetManager.
 */
package yo.widget.small;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.widget.RemoteViews;

import rs.lib.Debug;
import rs.lib.event.Event;
import rs.lib.event.EventListener;

import yo.host.Host;
import yo.lib.android.util.ViewUtils;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.Weather;
import yo.widget.WidgetController;
import yo.widget.WidgetInfo;
import yo.widget.WidgetOptions;
import yo.widget.small.fontsize.TemperatureFontSizer;
import yo.widget.util.RemoteViewsUtils;

/**
 * The working horse of the widget, listens to incoming intents and App states,
 * fetches data from the model and displays it in the views.
 *
 */
public abstract class BaseWidgetController extends WidgetController {

  /**
   * Resource ids read by buildViews. This stays null until setLayoutIds is called, so it must be
   * set before the first build.
   */
  private LayoutIds layoutIds;
  /**
   * Widget width in pixels used to fit the temperature text. It stays 0 until options are read,
   * and TemperatureFontSizer then falls back to its maximum size.
   */
  private int availableWidth;

  public BaseWidgetController(Context context, WidgetInfo widgetInfo, String tag) {
    super(context, widgetInfo, tag);

    // App widget options exist only from Jelly Bean on, so older devices keep a width of 0.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) updateAvailableWidth(getAppWidgetOptions());
  }

  @Override
  protected void subscribe() {

    // Update widget to show the current info from model.
    requestUpdate();

    // Register listener for all future model changes
    model.getWeather().onChange.add(weatherListener);
    Host.getInstance().getLocationManager().onChange.add(locationListener);
  }

  @Override
  protected void unsubscribe() {
    // Removes the exact instances added in subscribe, which works because the listeners are fields
    // and not new objects.
    model.getWeather().onChange.remove(weatherListener);
    Host.getInstance().getLocationManager().onChange.remove(locationListener);
  }

  @Override
  public void handleIntent(Intent intent) {
    super.handleIntent(intent);

    // Intents are ignored while there is no model or the widget is inactive, and also when they
    // carry no locationId.
    if (model == null) {
      return;
    }
    if (!isActive()) {
      return;
    }

    String locationId = intent.getStringExtra("locationId");
    if (locationId == null) {
      return;
    }

    // A true result means the location change was handled, so reload is skipped; any other id
    // triggers a full reload.
    if (handleLocationChange(locationId)) {
      return;
    }
    reload();
  }

  @Override
  public void refresh() {
    requestUpdate();
  }

  @Override
  public void restoreState(Bundle options) {
    super.restoreState(options);
    // The width is recomputed before the update is requested, so the font sizer sees the restored
    // size.
    updateAvailableWidth(options);
    requestUpdate();
  }

  private void updateAvailableWidth(Bundle optionsBundle) {
    WidgetOptions options = new WidgetOptions(optionsBundle);
    // Android reports the portrait width as minWidth and the landscape width as maxWidth.
    boolean isPortrait = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    availableWidth = ViewUtils.dpToPx(context, isPortrait ? options.minWidth : options.maxWidth);
  }

  @Override
  @Nullable
  public RemoteViews buildViews() {

    String locationId = model.getLocation().getResolvedId();
    LocationInfo info = LocationInfoCollection.geti().get(locationId);
    // A location with no info makes buildViews return null, and pushUpdate then skips the whole
    // update.
    if (info == null) {
      Debug.warn("WidgetController.updateRemoteViews(), info is null, locationId=" + locationId + ", skipped");
      return null;
    }
    Weather weather = model.getWeather().weather;
    if (Debug.verbose) {
      Debug.log("WidgetController.updateRemoteViews(), location name=" + info.formatTitleWithSubtitle());
    }

    RemoteViews views = new RemoteViews(context.getPackageName(), layoutIds.layout);

    // background
    applyBackground(views, layoutIds.background);

    // location
    views.setTextViewText(layoutIds.locationName, info.formatTitle());
    applyTextColor(views, layoutIds.locationName);

    // temperature
    String temperatureValue = WeatherUtil.formatTemperature(weather, false);

    views.setTextViewText(layoutIds.temperature, temperatureValue);

    // Only text size mode 1 fits the font to the width; in any other mode the layout's own text
    // size stays.
    if (getInfo().getSettings().textSizeMode == 1) {
      TemperatureFontSizer temperatureFontSizer = new TemperatureFontSizer();
      temperatureFontSizer.temperature = temperatureValue;
      temperatureFontSizer.availableWidth = availableWidth;
      temperatureFontSizer.computeFontSize();
      RemoteViewsUtils.setTextSize(views, layoutIds.temperature, temperatureFontSizer.getFontSize());
    }
    
    applyTextColor(views, layoutIds.temperature);

    // icon
    applyWeatherIcon(views, layoutIds.icon);
    return views;
  }

  @Override
  protected void pushUpdate() {
    // With no location manager yet, nothing is built or pushed.
    if (Host.getInstance().getLocationManager() == null) {
      return;
    }
    RemoteViews views = buildViews();
    if (views == null) {
      // location info was not found
      return;
    }

    PendingIntent pendingIntent = createClickIntent();
    // The click intent goes on the background view id, not on the root layout.
    views.setOnClickPendingIntent(layoutIds.background, pendingIntent);

    AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
    widgetManager.updateAppWidget(getWidgetId(), views);
  }

  private EventListener weatherListener = new EventListener() {
    @Override
    public void onEvent(Event event) {
      requestUpdate();
    }
  };

  private EventListener locationListener = new EventListener() {
    @Override
    public void onEvent(Event event) {
      requestUpdate();
    }
  };

  /**
   * This has to run before buildViews, which reads every id from the stored LayoutIds.
   */
  public void setLayoutIds(LayoutIds layoutIds) {
    this.layoutIds = layoutIds;
  }

  protected class LayoutIds {
    @LayoutRes public int layout;
    @IdRes public int background;
    @IdRes public int locationName;
    @IdRes public int temperature;
    @IdRes public int icon;
  }
}
