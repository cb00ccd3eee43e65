/*
 * Fragment that tests use as the "ProbeView" view. Each hook it receives appends its own name to
 * hooks, so a test can read back which hooks ran and in what order. The typed setters receive the
 * view's attributes, which lets a test check the string, boolean and int values after the fragment
 * is built.
 */
package com.dormedor.aam;

import android.view.View;

import com.dormedor.aam.activity.LIFragment;

import java.util.ArrayList;
import java.util.List;

/** Test view: records its hooks and takes the label, flag and size attributes. */
public class ProbeView extends LIFragment {

	/**
	 * Public so tests read it directly, and filled in call order, for example handleArguments,
	 * getViewLayout, initCommonViews after setup.
	 */
	public final List<String> hooks = new ArrayList<String>();
	private String label;
	private boolean flag;
	private int size;

	@Override
	protected void handleArguments() {
		hooks.add("handleArguments");
	}

	@Override
	protected int getViewLayout() {
		hooks.add("getViewLayout");
		// Reuses the library's progress bar layout, so the probe needs no layout of its own.
		return R.layout.li_progressbar_view;
	}

	@Override
	protected void initCommonViews(View view) {
		super.initCommonViews(view);
		hooks.add("initCommonViews");
	}

	@Override
	protected void loadContent() {
		hooks.add("loadContent");
	}

	@Override
	public void preLoadContent() {
		// Only calls super; tests call this and postLoadContent to show and hide the loader
		// dialog.
		super.preLoadContent();
	}

	@Override
	public void postLoadContent() {
		super.postLoadContent();
	}

	/**
	 * Tests read these getters back after the fragment is built, expecting "android", true and 3
	 * for ProbeView.
	 */
	public String getLabel() { return label; }
	public void setLabel(String label) { this.label = label; }
	public boolean isFlag() { return flag; }
	public void setFlag(boolean flag) { this.flag = flag; }
	public int getSize() { return size; }
	public void setSize(int size) { this.size = size; }
}
