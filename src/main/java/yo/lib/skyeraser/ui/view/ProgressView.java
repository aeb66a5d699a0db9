/*
 * A spinner and a text laid out in a row by the default horizontal LinearLayout, centered.
 */
package yo.lib.skyeraser.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A spinner with a line of text beside it.
 */
public class ProgressView extends LinearLayout {
	private final TextView myText;

	public ProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER);
		addView(new ProgressBar(context));
		myText = new TextView(context);
		addView(myText);
	}

	/**
	 * Only the text changes; the spinner keeps turning.
	 */
	public void setText(String text) {
		myText.setText(text);
	}
}
