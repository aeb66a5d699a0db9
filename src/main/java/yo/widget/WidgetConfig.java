package yo.widget;

/**
 * What the configuration screen may offer: modernApi is set above API 16.
 */
public class WidgetConfig {
  /**
   * When false, the configuration screen hides the fit-text option.
   */
  public boolean modernApi;
}
