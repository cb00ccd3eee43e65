package com.dormedor.aam.adapter;

/**
 * A section of an LISectionedAdapter: a caption and the adapter of its cells.
 */
public class LISection {

	private final String caption;
	private final LIListAdapter adapter;

	public LISection(String caption, LIListAdapter adapter) {
		this.caption = caption;
		this.adapter = adapter;
	}

	public String getCaption() {
		return caption;
	}

	public LIListAdapter getAdapter() {
		return adapter;
	}
}
