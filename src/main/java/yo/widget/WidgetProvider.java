package yo.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;

import yo.widget.small.MiniWidgetController;
import yo.widget.small.NanoWidgetController;

/**
 * The widget receiver of one kind (1 mini, 2 nano): it keeps a controller per widget id for the
 * app's process and hands it the update, options-changed and deleted broadcasts; any other intent
 * goes to the controllers it names, or to all of this kind.
 */
public class WidgetProvider extends AppWidgetProvider {
  /**
   * Static because the manager creates a new receiver for each broadcast. Holds both kinds, keyed
   * by widget id.
   */
  private static final SparseArray<WidgetController> controllers = new SparseArray<>();
  private static Context controllersContext;
  private final int kind;

  public WidgetProvider(int kind) {
    this.kind = kind;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    // a broadcast addressed to the other kind's provider
    if (intent.getComponent() != null && !getClass().getName().equals(intent.getComponent().getClassName())) return;
    // The base class handles update, options and deleted first. After that every intent, those
    // included, also goes to the matching controllers.
    super.onReceive(context, intent);
    int[] ids = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
    SparseArray<WidgetController> all = controllers(context);
    for (int i = 0; i < all.size(); i++) {
      WidgetController controller = all.valueAt(i);
      // A missing ids extra sends the intent to every controller of this kind.
      if (controller.getInfo().kind == kind && (ids == null || contains(ids, controller.getWidgetId()))) controller.handleIntent(intent);
    }
  }

  @Override
  public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
    for (int id : ids) {
      WidgetController controller = find(context, id);
      // create starts the new controller itself; an existing one is only refreshed.
      if (controller == null) create(context, id, kind);
      else controller.refresh();
    }
  }

  @Override
  public void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager, int id, Bundle newOptions) {
    WidgetController controller = find(context, id);
    // Options may arrive for a widget that has no controller yet, so one is created.
    if (controller == null) controller = create(context, id, kind);
    controller.restoreState(newOptions);
  }

  @Override
  public void onDeleted(Context context, int[] ids) {
    for (int id : ids) {
      WidgetController controller = find(context, id);
      if (controller != null) controller.dispose();
      // Removed even when no controller was found. The stored info is deleted too, so a later load
      // of this id gives defaults.
      controllers.remove(id);
      WidgetInfo.delete(context, id);
    }
  }

  /**
   * Draws the widget again from its stored info, e.g. after its configuration.
   */
  public static void reload(Context context, int id, int kind) {
    WidgetController controller = find(context, id);
    if (controller == null) create(context, id, kind);
    else controller.reload();
  }

  private static boolean contains(int[] ids, int id) {
    for (int each : ids) if (each == id) return true;
    return false;
  }

  /**
   * Controllers live as long as the app's process; a new app start begins with none.
   */
  private static SparseArray<WidgetController> controllers(Context context) {
    if (controllersContext != context.getApplicationContext()) {
      controllers.clear();
      controllersContext = context.getApplicationContext();
    }
    return controllers;
  }

  private static WidgetController find(Context context, int id) {
    return controllers(context).get(id);
  }

  /**
   * Always uses the application context, so a controller never keeps a receiver's context. Kind 1
   * is mini; any other value builds nano.
   */
  private static WidgetController create(Context context, int id, int kind) {
    WidgetInfo info = WidgetInfo.load(context, id, kind);
    Context app = context.getApplicationContext();
    WidgetController controller = kind == 1 ? new MiniWidgetController(app, info) : new NanoWidgetController(app, info);
    controllers.put(id, controller);
    controller.start();
    return controller;
  }
}
