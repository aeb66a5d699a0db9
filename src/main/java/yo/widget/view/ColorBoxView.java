/*
 * Custom view that draws a rectangle filled with one color and outlined with a 1 dp stroke. All
 * three constructors call initPaints, so the paints and bounds exist before onSizeChanged or
 * onDraw runs. onSizeChanged stores the full view rectangle, and onDraw paints the fill first and
 * then the frame over it.
 */
package yo.widget.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import yo.lib.android.util.ViewUtils;

/**
 * This view represents framed color box.
 */
public class ColorBoxView extends View {

  /**
   * Paints for frame drawing and for filling.
   */
  private Paint framePaint, fillPaint;

  /**
   * Bounds of this view.
   */
  private Rect bounds;

  public ColorBoxView(Context context) {
    super(context);
    initPaints();
  }

  public ColorBoxView(Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
    initPaints();
  }

  public ColorBoxView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initPaints();
  }

  /**
   * Creates paints.
   */
  private void initPaints() {
    framePaint = new Paint();
    framePaint.setStyle(Paint.Style.STROKE);
    framePaint.setColor(Color.BLACK);
    // The stroke width is 1 dp converted to pixels for the current screen density.
    framePaint.setStrokeWidth(ViewUtils.dpToPx(getContext(), 1));

    fillPaint = new Paint();
    fillPaint.setStyle(Paint.Style.FILL);
    fillPaint.setColor(Color.WHITE);

    // The bounds stay empty until onSizeChanged supplies a size, so a draw before layout paints
    // nothing.
    bounds = new Rect(0, 0, 0, 0);
  }

  /**
   * Sets frame color.
   */
  public void setFrameColor(int color) {
    // There is no invalidate here, so a new frame color appears only on the next redraw, such as
    // one caused by setColor.
    framePaint.setColor(color);
  }

  /**
   * Fills view by color.
   */
  public void setColor(int color) {
    fillPaint.setColor(color);
    invalidate();
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    bounds = new Rect(0, 0, w, h);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    canvas.drawRect(bounds, fillPaint);
    // The frame is drawn after the fill so that the outline stays visible on top of it.
    canvas.drawRect(bounds, framePaint);
  }
}
