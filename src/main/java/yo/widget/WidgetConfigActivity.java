/*
 * Builds the screen for the widget id carried by the launching intent, starting from the stored
 * WidgetInfo. The location spinner offers home first, then the known location ids in sorted order.
 * Confirming writes the choices back into that same info object, saves it, has WidgetProvider
 * redraw the widget and only then reports success. setConfig must be called before onCreate runs,
 * because onCreate reads config.modernApi.
 */
package yo.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import rs.lib.locale.Strings;

import yo.app.R;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfoCollection;

/**
 * The configuration screen of a new widget of one kind: its location, bold text and fitting the
 * temperature to the width (offered with the modern API). Confirming saves the widget's info,
 * draws the widget and returns RESULT_OK with its id; leaving cancels.
 */
public class WidgetConfigActivity extends Activity {
  private final int kind;
  private WidgetConfig config;
  private int widgetId;
  /**
   * This list runs parallel to the spinner's titles: spinner position i selects
   * locationIds.get(i), and index 0 is always the home location.
   */
  private final List<String> locationIds = new ArrayList<>();

  public WidgetConfigActivity(int kind) {
    this.kind = kind;
  }

  protected void setConfig(WidgetConfig config) {
    this.config = config;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // This is set first so that leaving by any path, including the early finish below, reports
    // cancel.
    setResult(RESULT_CANCELED);
    widgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
    if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
      finish();
      return;
    }
    setContentView(R.layout.widget_config_activity);
    final WidgetInfo info = WidgetInfo.load(this, widgetId, kind);

    List<String> titles = new ArrayList<>();
    locationIds.add(Location.ID_HOME);
    titles.add(Strings.get("Home"));
    // TreeSet sorts the ids and drops duplicates, so the list order stays stable between openings;
    // the order follows the ids, not the titles.
    for (String id : new TreeSet<>(LocationInfoCollection.geti().getIds())) {
      locationIds.add(id);
      titles.add(LocationInfoCollection.geti().get(id).formatTitle());
    }
    final Spinner location = findViewById(R.id.location);
    location.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, titles));
    // indexOf gives -1 when the stored location is no longer listed, and Math.max then falls back
    // to position 0, the home location.
    location.setSelection(Math.max(0, locationIds.indexOf(info.locationId)));
    final CheckBox bold = findViewById(R.id.bold);
    bold.setChecked(info.getSettings().bold);
    final CheckBox fitText = findViewById(R.id.fit_text);
    // Only mode 1 shows as checked; any other stored value becomes 0 on confirm.
    fitText.setChecked(info.getSettings().textSizeMode == 1);
    fitText.setVisibility(config.modernApi ? View.VISIBLE : View.GONE);

    findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        info.locationId = locationIds.get(location.getSelectedItemPosition());
        info.getSettings().bold = bold.isChecked();
        info.getSettings().textSizeMode = fitText.isChecked() ? 1 : 0;
        // The info is saved before the reload because WidgetProvider.reload creates or reloads the
        // controller from WidgetInfo.load, which reads the preferences.
        info.save(WidgetConfigActivity.this);
        WidgetProvider.reload(WidgetConfigActivity.this, widgetId, kind);
        // The result carries the widget id, as the widget host expects from a configuration
        // activity.
        setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        finish();
      }
    });
  }
}
