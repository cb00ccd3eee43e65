package com.dormedor.aam.activity;

/**
 * The segmented view type; analytics track it only when its trackable attribute is true.
 */
public class LISegmentedViewActivity extends LIFragment {

	public static final String TYPE = ".activity.LISegmentedViewActivity";

	private boolean trackable;

	public boolean isTrackable() {
		return trackable;
	}

	public void setTrackable(boolean trackable) {
		this.trackable = trackable;
	}
}
