/*
 * Configuration screen for widget type 2, matching NanoWidgetProvider; modernApi is true only
 * above Jelly Bean.
 */
package yo.widget.small;

import android.os.Build;

import yo.widget.WidgetConfig;
import yo.widget.WidgetConfigActivity;

public class NanoWidgetConfigurationActivity extends WidgetConfigActivity {

  public NanoWidgetConfigurationActivity() {
    super(2);
    WidgetConfig config = new WidgetConfig();
    config.modernApi = Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN;
    setConfig(config);
  }

}
