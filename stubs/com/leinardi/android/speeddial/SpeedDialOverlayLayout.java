// Stands in for com.leinardi.android.speeddial.SpeedDialOverlayLayout (its support-library version is not served):
// the shade behind an open speed dial; SpeedDialView shows it while open and closes on a tap on it.
package com.leinardi.android.speeddial;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SpeedDialOverlayLayout extends FrameLayout {
	public SpeedDialOverlayLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
