/*
 * Draws the source through a clamped shader into a transparent bitmap of the same size, so only
 * the rounded rectangle keeps pixels. For example, 100x80 with margin 4 fills (4,4) to (96,76).
 */
package yo.lib.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Rounds the corners of a picture, inset by margin.
 */
public class RoundedTransformation implements Transformation {
	private final int myRadius;
	private final int myMargin;

	public RoundedTransformation(int radius, int margin) {
		myRadius = radius;
		myMargin = margin;
	}

	@Override
	public Bitmap transform(Bitmap source) {
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
		new Canvas(output).drawRoundRect(new RectF(myMargin, myMargin, source.getWidth() - myMargin, source.getHeight() - myMargin), myRadius, myRadius, paint);
		// Picasso requires the source to be recycled when a new bitmap is returned.
		if (source != output) source.recycle();
		return output;
	}

	@Override
	public String key() {
		// Picasso caches transformed results by this key, so it must differ for each radius and
		// margin.
		return "rounded(" + myRadius + "," + myMargin + ")";
	}
}
