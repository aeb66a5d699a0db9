package yo.widget.clock.text;

import android.content.Context;
import android.graphics.Paint;

/**
 * Measures the width of a text at textSize (px) in the widget's font.
 */
public class ClockTextMeasurer {
  public int textSize;
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

  public ClockTextMeasurer(Context context) {
  }

  /**
   * textSize is applied on every call, so changing it between calls takes effect.
   */
  public int measureWidth(String text) {
    paint.setTextSize(textSize);
    // Rounded up, e.g. 10.2 px gives 11.
    return (int) Math.ceil(paint.measureText(text));
  }
}
