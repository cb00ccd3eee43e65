package com.dormedor.aam.activity;

/**
 * The vertical table view: a list view whose ListView shows its rows in sections (see
 * LIListViewActivity). App list screens extend it.
 */
public class LIVerticalTableViewActivity extends LIListViewActivity {

	public static final String TYPE = ".activity.LIVerticalTableViewActivity";
}
