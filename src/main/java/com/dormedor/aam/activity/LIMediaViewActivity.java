package com.dormedor.aam.activity;

/**
 * The media (video) view type; analytics report it as "Video".
 */
public class LIMediaViewActivity extends LIFragment {

	public static final String TYPE = ".activity.LIMediaViewActivity";
}
