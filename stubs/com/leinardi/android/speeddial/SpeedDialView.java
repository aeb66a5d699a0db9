// Stands in for com.leinardi.android.speeddial.SpeedDialView (its support-library version is not served): a main
// button with a column of action items above it, shown while open, and the overlay behind them.
package com.leinardi.android.speeddial;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

public class SpeedDialView extends LinearLayout {
	private final Button myMainFab;
	private SpeedDialOverlayLayout myOverlay;
	private OnActionSelectedListener myActionSelectedListener;
	private OnChangeListener myChangeListener;
	private boolean myOpen;
	private int myOpenedColor;
	private int myClosedColor;

	public SpeedDialView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setGravity(Gravity.END);
		myMainFab = new Button(context);
		myMainFab.setText("Add");
		// Here a tap on the main button does nothing, unlike the library, where it toggles the
		// dial.
		addView(myMainFab);
	}

	public View getMainFab() {
		return myMainFab;
	}

	public void setMainFabOpenedBackgroundColor(int color) {
		myOpenedColor = color;
		myMainFab.setBackgroundColor(myOpen ? myOpenedColor : myClosedColor);
	}

	public void setMainFabClosedBackgroundColor(int color) {
		myClosedColor = color;
		myMainFab.setBackgroundColor(myOpen ? myOpenedColor : myClosedColor);
	}

	public void setOverlayLayout(SpeedDialOverlayLayout overlay) {
		myOverlay = overlay;
		overlay.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});
	}

	public void setOnActionSelectedListener(OnActionSelectedListener listener) {
		myActionSelectedListener = listener;
	}

	public void setOnChangeListener(OnChangeListener listener) {
		myChangeListener = listener;
	}

	public void addActionItem(final SpeedDialActionItem item) {
		Button button = new Button(getContext());
		// Unlike the library, which shows no label when none is set, this shows the entry name of
		// the id.
		button.setText(item.myLabel != null ? item.myLabel : getResources().getResourceEntryName(item.myId));
		button.setCompoundDrawablesWithIntrinsicBounds(item.myDrawableRes, 0, 0, 0);
		if (item.myFabBackgroundColor != 0) button.setBackgroundColor(item.myFabBackgroundColor);
		button.setVisibility(myOpen ? VISIBLE : GONE);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// false asks for the default behaviour: the dial closes
				if (myActionSelectedListener == null || !myActionSelectedListener.onActionSelected(item)) close();
			}
		});
		addView(button, getChildCount() - 1);
	}

	public void clearActionItems() {
		removeViews(0, getChildCount() - 1);
	}

	/**
	 * animate is ignored, and nothing is animated; the library animates the items in when it is
	 * true.
	 */
	public void open(boolean animate) {
		setOpen(true);
	}

	public void close() {
		setOpen(false);
	}

	/**
	 * The change listener hears of real changes only.
	 */
	private void setOpen(boolean open) {
		if (myOpen == open) return;
		myOpen = open;
		for (int i = 0; i < getChildCount() - 1; i++) {
			getChildAt(i).setVisibility(open ? VISIBLE : GONE);
		}
		myMainFab.setBackgroundColor(open ? myOpenedColor : myClosedColor);
		if (myOverlay != null) myOverlay.setVisibility(open ? VISIBLE : GONE);
		if (myChangeListener != null) myChangeListener.onToggleChanged(open);
	}

	public interface OnActionSelectedListener {
		boolean onActionSelected(SpeedDialActionItem actionItem);
	}

	public interface OnChangeListener {
		boolean onMainActionSelected();

		void onToggleChanged(boolean isOpen);
	}
}
