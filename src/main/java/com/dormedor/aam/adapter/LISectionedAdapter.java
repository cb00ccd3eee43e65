/*
 * Sections are flattened into one position space. Each section takes headerRows() rows plus its
 * adapter's count, and getCount, getItem, isHeader and getView walk the sections, subtracting each
 * size until the position falls inside one. The configuration handler is passed to every section
 * adapter, both when it is set and when a section is added later. Counts are recomputed on every
 * call, so changing a section adapter's items shifts later positions at once.
 */
package com.dormedor.aam.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dormedor.aam.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A list made of sections, each with an optional header row (its caption) followed by the cells of
 * its own LIListAdapter. Positions count the shown headers.
 */
public class LISectionedAdapter extends BaseAdapter implements LIAdapter {

	protected Object fragment;
	private final Context context;
	private final LayoutInflater inflater;
	/**
	 * Add order is display order. Duplicate captions are allowed, and getLISection finds only the
	 * first.
	 */
	private final List<LISection> sections = new ArrayList<LISection>();
	private boolean showSectionHeader;
	private ILIAdapterConfiguration configurationHandler;

	public LISectionedAdapter(Object view) {
		this.fragment = view;
		this.context = ((Fragment) view).getActivity();
		this.inflater = LayoutInflater.from(context);
	}

	public void addSection(String caption, LIListAdapter adapter) {
		// This gives sections added after setConfigurationHandler the same styling as earlier
		// ones; with no handler, the adapter keeps its own.
		if (configurationHandler != null) {
			adapter.setConfigurationHandler(configurationHandler);
		}
		sections.add(new LISection(caption, adapter));
	}

	/** The section with this caption, or null. */
	public LISection getLISection(String caption) {
		for (LISection section : sections) {
			// Compares without a null check failing, so a null caption finds a section whose
			// caption is null.
			if (caption == null ? section.getCaption() == null : caption.equals(section.getCaption())) {
				return section;
			}
		}
		return null;
	}

	public List<LISection> getLISections() {
		// This is the live list, so changes to it change the rows.
		return sections;
	}

	public void clear() {
		// Only the section list is emptied; the removed section adapters keep their items.
		sections.clear();
	}

	public void setShowSectionHeader(boolean showSectionHeader) {
		// This changes headerRows(), which shifts every position after the first section's header.
		this.showSectionHeader = showSectionHeader;
	}

	@Override
	public void setConfigurationHandler(ILIAdapterConfiguration configurationHandler) {
		this.configurationHandler = configurationHandler;
		for (LISection section : sections) {
			section.getAdapter().setConfigurationHandler(configurationHandler);
		}
	}

	public Context getContext() {
		return context;
	}

	public LayoutInflater getInflater() {
		return inflater;
	}

	/** The header row of a section; a plain caption unless overridden. */
	protected View getHeaderListView(int index, String caption) {
		// The header is inflated anew without a parent each time; getItemViewType keeps it out of
		// recycling.
		View header = inflater.inflate(R.layout.li_list_header, null);
		((TextView) header.findViewById(R.id.list_item_header_title)).setText(caption);
		return header;
	}

	private int headerRows() {
		return showSectionHeader ? 1 : 0;
	}

	@Override
	public int getCount() {
		int count = 0;
		for (LISection section : sections) {
			// For example, two sections of 3 and 2 cells with headers shown give 1+3+1+2 = 7 rows.
			count += headerRows() + section.getAdapter().getCount();
		}
		return count;
	}

	/** The item at position; a header row gives its caption. */
	@Override
	public Object getItem(int position) {
		// With those sections, position 5 is not below the first size, 4, so it becomes 1. Inside
		// the second section it is not below headerRows() = 1, so the result is that adapter's
		// item 0.
		for (LISection section : sections) {
			int size = headerRows() + section.getAdapter().getCount();
			if (position < size) {
				return position < headerRows() ? section.getCaption() : section.getAdapter().getItem(position - headerRows());
			}
			position -= size;
		}
		// Positions past the end give null.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean areAllItemsEnabled() {
		// When headers are shown, some rows are disabled, so the ListView must ask isEnabled for
		// each row.
		return !showSectionHeader;
	}

	@Override
	public boolean isEnabled(int position) {
		return !isHeader(position);
	}

	/** Headers are not recycled; cells share one type. */
	@Override
	public int getItemViewType(int position) {
		// IGNORE_ITEM_VIEW_TYPE stops the ListView from recycling header views as convertView for
		// cells.
		return isHeader(position) ? IGNORE_ITEM_VIEW_TYPE : 0;
	}

	private boolean isHeader(int position) {
		for (LISection section : sections) {
			int size = headerRows() + section.getAdapter().getCount();
			if (position < size) {
				return position < headerRows();
			}
			position -= size;
		}
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int index = 0;
		for (LISection section : sections) {
			int size = headerRows() + section.getAdapter().getCount();
			if (position < size) {
				if (position < headerRows()) {
					// index is the section's position among all sections, passed on for overriding
					// header builders.
					return getHeaderListView(index, section.getCaption());
				}
				// All cells share type 0, so convertView may come from another section's adapter;
				// LIListAdapter's tag check accepts any ListCellView cell.
				return section.getAdapter().getView(position - headerRows(), convertView, parent);
			}
			position -= size;
			index++;
		}
		return null;
	}
}
