/*
 * Computes a temperature font size in dp so that the temperature fits in a row with the icon.
 * Callers set temperature and availableWidth in pixels, call computeFontSize, and then read
 * getFontSize. The text is measured at the maximum size. If the row overflows, the size is cut by
 * the overflow plus one margin, but never below the minimum size.
 */
package yo.widget.small.fontsize;

import android.content.Context;

import rs.lib.Engine;

import yo.app.R;
import yo.lib.android.util.ViewUtils;
import yo.widget.clock.text.ClockTextMeasurer;

public class TemperatureFontSizer {
  private Context context;

  private final ClockTextMeasurer measurer;
  private int fontSize;

  public String temperature;
  public int availableWidth;

  public TemperatureFontSizer() {
    context = Engine.getInstance().getContext();
    measurer = new ClockTextMeasurer(context);
  }

  public void computeFontSize() {
    int maxSizePixels = context.getResources().getDimensionPixelSize(R.dimen.mini_widget_temperature_max_font_size);
    // A width of zero or less means the width is unknown, so the maximum size is returned without
    // measuring.
    if (availableWidth <= 0) {
      fontSize = ViewUtils.pxToDp(context, maxSizePixels);
      return;
    }

    // occupied width = left margin + icon width + margin + temperature width + right margin
    int margin = context.getResources().getDimensionPixelSize(R.dimen.half_content_margin);

    int occupiedWidth = 0;
    occupiedWidth += margin;
    occupiedWidth += context.getResources().getDimensionPixelSize(R.dimen.mini_widget_icon_size);
    occupiedWidth += margin;

    measurer.textSize = context.getResources().getDimensionPixelSize(R.dimen.mini_widget_temperature_max_font_size);
    occupiedWidth += measurer.measureWidth(temperature);
    occupiedWidth += margin;

    if (occupiedWidth > availableWidth) {
      // occupiedWidth is larger than availableWidth at this point, so this is the positive
      // overflow.
      int overflowWidth = Math.abs(availableWidth - occupiedWidth);
      int newTextSize = measurer.textSize;

      int minSize = context.getResources().getDimensionPixelSize(R.dimen.mini_widget_temperature_min_font_size);

      // Example: with a maximum of 40 px, a margin of 8, an occupied width of 130 and an available
      // width of 120, the overflow is 10 and the new size is 40 - 10 - 8 = 22, raised to the
      // minimum if the minimum is larger.
      newTextSize -= overflowWidth + margin;
      measurer.textSize = Math.max(newTextSize, minSize);
    }

    fontSize = ViewUtils.pxToDp(context, measurer.textSize);
  }

  public int getFontSize() {
    return fontSize;
  }
}
