/*
 * Serves as the base of a widget's controller, with a lifecycle of start, dispose and reload.
 * start builds a WidgetModel for the info's location and then calls the subclass hook subscribe;
 * dispose undoes that once; reload disposes, re-reads the info and starts again. Subclasses build
 * and push the RemoteViews, and requestUpdate forwards to pushUpdate only while the controller is
 * active. The click-intent and weather-icon helpers read the model, so they need start to have
 * run.
 */
package yo.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.widget.RemoteViews;

import rs.lib.util.Util;

import yo.app.R;
import yo.lib.model.location.LocationUtil;
import yo.lib.model.weather.model.Weather;

/**
 * Runs one widget: while active it keeps a model of the widget's location and weather and pushes
 * the widget's views to the widget manager.
 */
public abstract class WidgetController {
  protected Context context;
  protected WidgetModel model;
  private WidgetInfo info;
  /**
   * This is true between start and dispose, and model is non-null only while it is true.
   */
  private boolean active;

  public WidgetController(Context context, WidgetInfo info, String tag) {
    this.context = context;
    this.info = info;
  }

  public void start() {
    model = new WidgetModel(info.locationId);
    active = true;
    subscribe();
  }

  public void dispose() {
    // A second call, or a call before start, returns here, so the model is never disposed twice.
    if (!active) return;
    active = false;
    // unsubscribe runs while model is still set, so subclasses can still detach from it.
    unsubscribe();
    model.dispose();
    model = null;
  }

  protected void subscribe() {
  }

  protected void unsubscribe() {
  }

  public void handleIntent(Intent intent) {
  }

  public void refresh() {
  }

  public void restoreState(Bundle options) {
  }

  public abstract RemoteViews buildViews();

  protected abstract void pushUpdate();

  protected void requestUpdate() {
    // Updates requested after dispose, for example by a late event, are dropped.
    if (active) pushUpdate();
  }

  public boolean isActive() {
    return active;
  }

  /**
   * An intent naming the widget's own location only redraws it (true); another location needs a
   * reload.
   */
  protected boolean handleLocationChange(String locationId) {
    if (!Util.equals(LocationUtil.normalizeId(locationId), model.getLocation().getResolvedId())) return false;
    requestUpdate();
    return true;
  }

  /**
   * Reads the widget's info again and starts over with its location.
   */
  protected void reload() {
    // Disposing first releases the old model's updater and listeners before a new model
    // subscribes.
    dispose();
    // The info is read again because the stored location or settings may have changed, for example
    // through WidgetConfigActivity.
    info = WidgetInfo.load(context, info.id, info.kind);
    start();
  }

  public Bundle getAppWidgetOptions() {
    return AppWidgetManager.getInstance(context).getAppWidgetOptions(info.id);
  }

  public WidgetOptions getOverrideOptions() {
    return null;
  }

  public WidgetInfo getInfo() {
    return info;
  }

  public WidgetInfo.Settings getWidgetSettings() {
    return info.getSettings();
  }

  public int getWidgetId() {
    return info.id;
  }

  /**
   * Opens the app on the widget's location.
   */
  protected PendingIntent createClickIntent() {
    Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
    intent.putExtra("locationId", model.getLocation().getResolvedId());
    // Using the widget id as the request code gives each widget its own PendingIntent, and
    // FLAG_UPDATE_CURRENT replaces an existing one's extras with the current location.
    return PendingIntent.getActivity(context, info.id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
  }

  protected void applyBackground(RemoteViews views, int viewId) {
    views.setInt(viewId, "setBackgroundColor", ContextCompat.getColor(context, R.color.widget_background));
  }

  protected void applyTextColor(RemoteViews views, int viewId) {
    views.setTextColor(viewId, ContextCompat.getColor(context, R.color.widget_text));
  }

  protected void applyWeatherIcon(RemoteViews views, int viewId) {
    Weather weather = model.getWeather().weather;
    // No weather yet gives a null sky and the unknown icon, as does any sky other than clear,
    // cloudy or rain.
    String sky = weather == null ? null : weather.sky;
    int icon = R.drawable.weather_icon_unknown;
    if ("clear".equals(sky)) icon = R.drawable.weather_icon_clear;
    else if ("cloudy".equals(sky)) icon = R.drawable.weather_icon_cloudy;
    else if ("rain".equals(sky)) icon = R.drawable.weather_icon_rain;
    views.setImageViewResource(viewId, icon);
  }
}
