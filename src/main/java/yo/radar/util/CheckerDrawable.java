/*
 * Draws a translucent black checkerboard. The whole canvas is filled with colorA, then colorB
 * squares of cellSize are painted on alternate cells. Columns advance one cell at a time and
 * switch their vertical starting offset between 0 and one cell, which staggers the squares into a
 * checker pattern. Both colours are fixed, and setAlpha and setColorFilter leave them unchanged.
 */
package yo.radar.util;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Implements a checkers background drawable.
 */
public class CheckerDrawable extends Drawable {
    private int colorA = Color.argb(112, 0, 0, 0);
    private int colorB = Color.argb(48, 0, 0, 0);

    private int cellSize;
    private Paint paintA;
    private Paint paintB;

    public CheckerDrawable(int cellSizePx) {
        paintA = new Paint();
        paintB = new Paint();
        cellSize = cellSizePx;

        paintA.setColor(colorA);
        paintB.setColor(colorB);
    }

    @Override
    public void draw(Canvas canvas) {
        // drawPaint fills the whole clip, not only the bounds.
        canvas.drawPaint(paintA);
        Rect bounds = getBounds();
        boolean alternate = true;
        int offset;
        // With cellSize 10 and bounds 0 to 40, column x=0 paints y 0 and 20, and column x=10
        // paints y 10 and 30.
        for (int x = bounds.left; x < bounds.right; x += cellSize) {
            offset = alternate ? 0 : cellSize;

            // Steps by two cells so each column paints every other square; the last square may
            // reach past the bottom edge.
            for (int y = bounds.top; y < bounds.bottom; y += cellSize * 2) {
                canvas.drawRect(x, y + offset, x + cellSize, y + offset + cellSize, paintB);
            }
            alternate = !alternate;
        }
    }

    @Override
    public void setAlpha(int alpha) {
        //do nothing
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        //do nothing
    }

    @Override
    public int getOpacity() {
        // Both colours are translucent.
        return PixelFormat.TRANSLUCENT;
    }
}
