// Stands in for com.leinardi.android.speeddial.SpeedDialActionItem (its support-library version is not served):
// one action of the speed dial, an id with an icon, a label and a button colour.
package com.leinardi.android.speeddial;

public class SpeedDialActionItem {
	final int myId;
	final int myDrawableRes;
	final String myLabel;
	final int myFabBackgroundColor;

	private SpeedDialActionItem(Builder builder) {
		myId = builder.myId;
		myDrawableRes = builder.myDrawableRes;
		myLabel = builder.myLabel;
		myFabBackgroundColor = builder.myFabBackgroundColor;
	}

	public int getId() {
		return myId;
	}

	public static class Builder {
		private final int myId;
		private final int myDrawableRes;
		private String myLabel;
		private int myFabBackgroundColor;

		public Builder(int id, int drawableRes) {
			myId = id;
			myDrawableRes = drawableRes;
		}

		public Builder setLabel(String label) {
			myLabel = label;
			return this;
		}

		public Builder setFabBackgroundColor(int color) {
			myFabBackgroundColor = color;
			return this;
		}

		public SpeedDialActionItem create() {
			return new SpeedDialActionItem(this);
		}
	}
}
