/*
 * Configuration screen for widget type 1, the same number MiniWidgetProvider passes; modernApi is
 * set only on versions newer than Jelly Bean.
 */
package yo.widget.small;

import android.os.Build;

import yo.widget.WidgetConfig;
import yo.widget.WidgetConfigActivity;

/**
 * The configuration screen for the weather mini widget.
 */
public class MiniWidgetConfigurationActivity extends WidgetConfigActivity {

  public MiniWidgetConfigurationActivity() {
    super(1);
    WidgetConfig config = new WidgetConfig();
    config.modernApi = Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN;
    setConfig(config);
  }
}
