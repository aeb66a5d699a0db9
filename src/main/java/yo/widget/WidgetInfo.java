package yo.widget;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import yo.lib.model.location.Location;

/**
 * A widget on the home screen: its id, kind (1 mini, 2 nano), location and settings, kept in the
 * preferences "widgets" until the widget is deleted. A widget not configured yet shows the home
 * location.
 */
public class WidgetInfo {
  public final int id;
  public final int kind;
  public String locationId = Location.ID_HOME;
  private final Settings settings = new Settings();

  public WidgetInfo(int id, int kind) {
    this.id = id;
    this.kind = kind;
  }

  public Settings getSettings() {
    return settings;
  }

  public static WidgetInfo load(Context context, int id, int kind) {
    WidgetInfo info = new WidgetInfo(id, kind);
    // One key per widget, e.g. widget_42 for id 42.
    String text = prefs(context).getString("widget_" + id, null);
    // Nothing stored yet: home location, bold off, textSizeMode 0.
    if (text == null) return info;
    try {
      JSONObject json = new JSONObject(text);
      info.locationId = json.getString("locationId");
      info.settings.bold = json.getBoolean("bold");
      info.settings.textSizeMode = json.getInt("textSizeMode");
    } catch (JSONException e) {
      // An entry that is not JSON or lacks a field throws instead of falling back to defaults.
      throw new RuntimeException(e);
    }
    return info;
  }

  public void save(Context context) {
    JSONObject json = new JSONObject();
    try {
      json.put("locationId", locationId);
      json.put("bold", settings.bold);
      json.put("textSizeMode", settings.textSizeMode);
    } catch (JSONException e) {
      throw new RuntimeException(e);
    }
    // apply writes to disk later, but the in-memory preferences already hold the value, so a load
    // right after sees it.
    prefs(context).edit().putString("widget_" + id, json.toString()).apply();
  }

  public static void delete(Context context, int id) {
    prefs(context).edit().remove("widget_" + id).apply();
  }

  private static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences("widgets", Context.MODE_PRIVATE);
  }

  public static class Settings {
    public boolean bold;
    /** 1 fits the temperature to the widget width; 0 keeps the layout's size. */
    public int textSizeMode;
  }
}
