/*
 * Each LIListItem becomes a cell in getView. A recycled cell is reused when its tag holds a
 * ListCellView; otherwise the cell is inflated from layoutResId and its three child views are
 * cached in a new ListCellView. Then drawTitle, drawSubtitle, drawAccessoryImage and
 * drawBackground style the cell from the configuration handler. Every style lookup allows a null
 * handler, and then the cell keeps the look of its layout. The draw steps are protected, so each
 * one can be replaced on its own.
 */
package com.dormedor.aam.adapter;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dormedor.aam.R;
import com.dormedor.aam.model.list.LIListItem;
import com.dormedor.aam.util.LIUtils;

import java.util.ArrayList;

/**
 * Adapter of list cells: binds title, subtitle and accessory image of each LIListItem to the
 * views list_item_title, list_item_subtitle and list_item_accessory_image of the cell layout,
 * styled by the configuration handler.
 */
public class LIListAdapter extends ArrayAdapter<LIListItem> implements LIAdapter {

	/** The cell's views, kept as the cell's tag. */
	public static class ListCellView {
		/**
		 * Any of these may be null when the cell layout lacks the matching id; each draw method
		 * checks its view before using it.
		 */
		public TextView title;
		public TextView subtitle;
		public ImageView accessoryImage;
	}

	/** The fragment showing the list. */
	protected Object fragment;
	/**
	 * Inflated for every new cell; the layout may hold any subset of the three ids.
	 */
	private final int layoutResId;
	private ILIAdapterConfiguration configurationHandler;

	/**
	 * view is cast to Fragment, so anything else throws ClassCastException here. The fragment's
	 * activity becomes the adapter's context, and the item list starts empty.
	 */
	public LIListAdapter(Object view, int layoutResId) {
		super(((Fragment) view).getActivity(), layoutResId, new ArrayList<LIListItem>());
		this.fragment = view;
		this.layoutResId = layoutResId;
	}

	@Override
	public void setConfigurationHandler(ILIAdapterConfiguration configurationHandler) {
		// Styles are applied only in getView, so only cells drawn after this call use the new
		// handler.
		this.configurationHandler = configurationHandler;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ListCellView viewHolder;
		// The tag check makes a convertView that came from elsewhere, such as another adapter's
		// row without a ListCellView tag, get replaced by a fresh cell instead of failing on the
		// cast.
		if (view == null || !(view.getTag() instanceof ListCellView)) {
			view = LayoutInflater.from(getContext()).inflate(layoutResId, parent, false);
			viewHolder = new ListCellView();
			viewHolder.title = (TextView) view.findViewById(R.id.list_item_title);
			viewHolder.subtitle = (TextView) view.findViewById(R.id.list_item_subtitle);
			viewHolder.accessoryImage = (ImageView) view.findViewById(R.id.list_item_accessory_image);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ListCellView) view.getTag();
		}
		LIListItem item = getItem(position);
		drawTitle(viewHolder, item);
		drawSubtitle(viewHolder, item);
		drawAccessoryImage(viewHolder, item);
		// The background is set last and on the whole cell, so it sits behind the title, subtitle
		// and accessory views.
		drawBackground(view, position);
		// The height is in dp and becomes a minimum, so taller content still grows the cell. For
		// example, 48 dp at a density of 2.0 gives 96 px, and a height of 0 or less leaves the
		// layout's own height.
		if (configurationHandler != null && configurationHandler.getCellHeight() > 0) {
			view.setMinimumHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
					configurationHandler.getCellHeight(), getContext().getResources().getDisplayMetrics()));
		}
		return view;
	}

	protected void drawTitle(ListCellView viewHolder, LIListItem item) {
		if (viewHolder.title != null) {
			viewHolder.title.setText(item.getTitle(getContext()));
			// A colour of 0 counts as unset, so fully transparent black can't be chosen here.
			if (configurationHandler != null && configurationHandler.getCellTitleColor() != 0) {
				viewHolder.title.setTextColor(configurationHandler.getCellTitleColor());
			}
			if (getCellTitleFontSize() > 0) {
				// Sizes are in sp, so they scale with the user's font setting.
				viewHolder.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, getCellTitleFontSize());
			}
		}
	}

	protected void drawSubtitle(ListCellView viewHolder, LIListItem item) {
		if (viewHolder.subtitle != null) {
			// The subtitle is GONE when the config hides it or the item has none, so it takes no
			// space.
			if (isCellHideSubtitle() || !LIUtils.hasValue(item.getSubtitle())) {
				viewHolder.subtitle.setVisibility(View.GONE);
				return;
			}
			// A recycled cell may have been hidden for an earlier item, so it must be shown again
			// here.
			viewHolder.subtitle.setVisibility(View.VISIBLE);
			viewHolder.subtitle.setText(item.getSubtitle());
			if (configurationHandler != null && configurationHandler.getCellSubtitleColor() != 0) {
				viewHolder.subtitle.setTextColor(configurationHandler.getCellSubtitleColor());
			}
			if (getCellSubtitleFontSize() > 0) {
				viewHolder.subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, getCellSubtitleFontSize());
			}
		}
	}

	protected void drawAccessoryImage(ListCellView viewHolder, LIListItem item) {
		// When the handler is null or gives no image, the view keeps whatever image its layout
		// set.
		if (viewHolder.accessoryImage != null && getCellAccessoryImage() != null) {
			viewHolder.accessoryImage.setImageDrawable(getCellAccessoryImage());
		}
	}

	/**
	 * Background image, else alternating even/odd colours, else the background colour; a selected
	 * image or colour shows while the cell is pressed, selected or checked.
	 */
	protected void drawBackground(View convertView, int position) {
		// With no handler, the cell keeps the background of its layout.
		if (configurationHandler == null) {
			return;
		}
		ILIAdapterConfiguration c = configurationHandler;
		Drawable background = null;
		// The first match wins: image, then even/odd colours, then a single colour. With even
		// 0xFFEEEEEE and odd 0, position 0 gets the grey and position 1 gets ColorDrawable(0),
		// which is transparent.
		if (c.getCellBackgroundImage() != 0) {
			background = getContext().getResources().getDrawable(c.getCellBackgroundImage());
		} else if (c.getEvenColor() != 0 || c.getOddColor() != 0) {
			background = new ColorDrawable(position % 2 == 0 ? c.getEvenColor() : c.getOddColor());
		} else if (c.getCellBackgroundColor() != 0) {
			background = new ColorDrawable(c.getCellBackgroundColor());
		}
		// A selected image takes precedence over a selected colour.
		Drawable selected = c.getCellBackgroundSelectedImage() != null ? c.getCellBackgroundSelectedImage()
				: c.getCellBackgroundSelectedColor() != 0 ? new ColorDrawable(c.getCellBackgroundSelectedColor()) : null;
		if (selected != null) {
			// StateListDrawable uses the first state set that matches, in the order added. The
			// empty set matches every state, so it must come last as the default. When there is no
			// background, a transparent one stands in.
			StateListDrawable states = new StateListDrawable();
			states.addState(new int[] { android.R.attr.state_pressed }, selected);
			states.addState(new int[] { android.R.attr.state_selected }, selected);
			states.addState(new int[] { android.R.attr.state_checked }, selected);
			states.addState(new int[] {}, background != null ? background : new ColorDrawable(0));
			background = states;
		}
		if (background != null) {
			convertView.setBackgroundDrawable(background);
		}
	}

	/**
	 * These getters return null or 0 when there is no handler, and the draw methods read 0 as
	 * "keep the layout's value".
	 */
	public Drawable getCellAccessoryImage() {
		return configurationHandler != null ? configurationHandler.getCellAccessoryImage() : null;
	}

	public float getCellTitleFontSize() {
		return configurationHandler != null ? configurationHandler.getCellTitleFontSize() : 0;
	}

	public float getCellSubtitleFontSize() {
		return configurationHandler != null ? configurationHandler.getCellSubtitleFontSize() : 0;
	}

	public boolean isCellHideSubtitle() {
		return configurationHandler != null && configurationHandler.isCellHideSubtitle();
	}
}
