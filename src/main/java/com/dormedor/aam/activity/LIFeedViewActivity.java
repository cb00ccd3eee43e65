package com.dormedor.aam.activity;

/**
 * The table view type of feed lists; cell adapters tell it apart from other table views.
 */
public class LIFeedViewActivity extends LIVerticalTableViewActivity {

	public static final String TYPE = ".activity.LIFeedViewActivity";
}
