/*
 * A vertical LinearLayout holding two TextViews built in code, with the title above the summary.
 */
package yo.lib.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A setting row: its title with the current value below.
 */
public class PropertyView extends LinearLayout {
	private final TextView myTitle;
	private final TextView mySummary;

	public PropertyView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		myTitle = new TextView(context);
		// The float overload of setTextSize takes scaled pixels, so the title follows the user's
		// font size.
		myTitle.setTextSize(16);
		addView(myTitle);
		mySummary = new TextView(context);
		addView(mySummary);
	}

	public void setTopBottomPadding(int padding) {
		// Only top and bottom change; the current left and right padding are kept.
		setPadding(getPaddingLeft(), padding, getPaddingRight(), padding);
	}

	public void setTitle(String title) {
		myTitle.setText(title);
	}

	public void setSummary(String summary) {
		mySummary.setText(summary);
	}
}
