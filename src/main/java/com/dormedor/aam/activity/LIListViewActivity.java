/*
 * Fragment that shows LIListItems in a ListView and, once its activity is created, fills it from
 * the list items of its view definition. Each fillAdapter call builds a new sectioned adapter and
 * a new cell adapter, links them to the configuration object, and keeps the item list so that a
 * click can pass the whole list to viewName. The configuration reads this fragment's cell
 * attributes at each call, so adapters always get the current values. Cell and header adapter
 * classes named in the config are built by reflection, with this fragment as the only constructor
 * argument.
 */
package com.dormedor.aam.activity;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dormedor.aam.R;
import com.dormedor.aam.adapter.LIAdapter.ILIAdapterConfiguration;
import com.dormedor.aam.adapter.LIListAdapter;
import com.dormedor.aam.adapter.LISectionedAdapter;
import com.dormedor.aam.model.list.LIListItem;
import com.dormedor.aam.util.LIUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of LIListItems. The ListView (android:id/list) gets an LISectionedAdapter (class
 * headerViewClass, if set) whose one section holds the cell adapter (class cellViewClass, built
 * with this fragment, else LIListAdapter). It shows the list items of its config unless a subclass
 * loads others. A click opens viewName with the items.
 */
public class LIListViewActivity extends LIFragment {

	@Override
	public void onActivityCreated(android.os.Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// By now initCommonViews has looked up the ListView, which fillAdapter needs.
		loadContent();
	}

	public static final String TYPE = ".activity.LIListViewActivity";

	private ListView listView;
	/**
	 * The items last shown; fillAdapter replaces this reference, and each click turns it into an
	 * array.
	 */
	protected List<LIListItem> items = new ArrayList<LIListItem>();

	private String viewName;
	private String cellViewClass;
	private String headerViewClass;
	private int cellHeight;
	private int evenColor;
	private int oddColor;
	private int cellTitleColor;
	private int cellSubtitleColor;
	private boolean cellHideSubtitle;
	private float cellTitleFontSize;
	private float cellSubtitleFontSize;
	private int cellBackgroundImage;
	private int cellBackgroundColor;
	private Drawable cellBackgroundSelectedImage;
	private int cellBackgroundSelectedColor;
	private Drawable cellAccessoryImage;

	@Override
	protected int getViewLayout() {
		return R.layout.li_list_view;
	}

	@Override
	protected void initCommonViews(View view) {
		super.initCommonViews(view);
		if (view != null) {
			// Looked up by the platform's list id; the click listener is set only when the layout
			// contains it.
			listView = (ListView) view.findViewById(android.R.id.list);
			if (listView != null) {
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
						onListItemClick(listView, v, position, id);
					}
				});
			}
		}
	}

	/** Shows the list items of the view's config, if it has any. */
	@Override
	protected void loadContent() {
		// Without a view definition, or with an empty config list, the ListView keeps whatever it
		// already had.
		if (getViewDefinition() != null && !getViewDefinition().getListItems().isEmpty()) {
			fillAdapter(getViewDefinition().getListItems());
		}
	}

	/** Shows items, replacing what the list showed. */
	public void fillAdapter(List<LIListItem> items) {
		// Keeps the caller's list itself, not a copy, so later changes to it show up in the array
		// a click passes on.
		this.items = items;
		// A header class is built with this fragment as its only constructor argument and must be
		// an LISectionedAdapter, or the cast throws.
		LISectionedAdapter sectionedAdapter = LIUtils.hasValue(headerViewClass)
				? (LISectionedAdapter) LIUtils.newInstance(headerViewClass, new Object[] { this })
				: new LISectionedAdapter(this);
		// The adapters read the cell attributes through this object.
		sectionedAdapter.setConfigurationHandler(configuration);
		// A new cell adapter on each call, so items never pile up across repeated fills.
		LIListAdapter adapter = getListAdapter(this);
		for (LIListItem item : items) {
			adapter.add(item);
		}
		// A single section with a null header holds all the items.
		sectionedAdapter.addSection(null, adapter);
		// Needs listView, so this may run only after initCommonViews has found the list.
		listView.setAdapter(sectionedAdapter);
	}

	/** A new cell adapter for view: an instance of cellViewClass, else an LIListAdapter. */
	protected LIListAdapter getListAdapter(Object view) {
		if (LIUtils.hasValue(cellViewClass)) {
			// Built by reflection with view as its only constructor argument; the class must
			// extend LIListAdapter, or the cast throws.
			return (LIListAdapter) LIUtils.newInstance(cellViewClass, new Object[] { view });
		}
		return new LIListAdapter(view, R.layout.li_list_item);
	}

	/** The ListView's adapter (an LISectionedAdapter once filled). */
	public ListAdapter getListAdapter() {
		// Null before the view is built.
		return listView != null ? listView.getAdapter() : null;
	}

	/** The cell adapter of the first section, or null before the list is filled. */
	public LIListAdapter getAdapter() {
		ListAdapter adapter = getListAdapter();
		// Null until fillAdapter has set a sectioned adapter that has at least one section.
		if (adapter instanceof LISectionedAdapter && !((LISectionedAdapter) adapter).getLISections().isEmpty()) {
			return ((LISectionedAdapter) adapter).getLISections().get(0).getAdapter();
		}
		return null;
	}

	public ListView getListView() {
		return listView;
	}

	/** Opens the view viewName on the clicked item. */
	public void onListItemClick(ListView l, View v, int position, long id) {
		if (LIUtils.hasValue(viewName) && getActivityContainer() != null) {
			// Passes the full list as an array together with the position exactly as the ListView
			// reported it.
			getActivityContainer().openViewActivity(viewName, null, null, items.toArray(new LIListItem[items.size()]), position);
		}
	}

	/** The cell settings of this view, handed to its adapters. */
	private final ILIAdapterConfiguration configuration = new ILIAdapterConfiguration() {
		@Override
		public String getHeaderViewClass() {
			// Each getter reads its field at call time, so a setter called after fillAdapter shows
			// up at the next read.
			return headerViewClass;
		}

		@Override
		public String getCellViewClass() {
			return cellViewClass;
		}

		@Override
		public int getCellHeight() {
			return cellHeight;
		}

		@Override
		public int getEvenColor() {
			return evenColor;
		}

		@Override
		public int getOddColor() {
			return oddColor;
		}

		@Override
		public int getCellTitleColor() {
			return cellTitleColor;
		}

		@Override
		public int getCellSubtitleColor() {
			return cellSubtitleColor;
		}

		@Override
		public boolean isCellHideSubtitle() {
			return cellHideSubtitle;
		}

		@Override
		public float getCellTitleFontSize() {
			return cellTitleFontSize;
		}

		@Override
		public float getCellSubtitleFontSize() {
			return cellSubtitleFontSize;
		}

		@Override
		public int getCellBackgroundImage() {
			return cellBackgroundImage;
		}

		@Override
		public int getCellBackgroundColor() {
			return cellBackgroundColor;
		}

		@Override
		public Drawable getCellBackgroundSelectedImage() {
			return cellBackgroundSelectedImage;
		}

		@Override
		public int getCellBackgroundSelectedColor() {
			return cellBackgroundSelectedColor;
		}

		@Override
		public Drawable getCellAccessoryImage() {
			return cellAccessoryImage;
		}

		@Override
		public boolean isShowThumbnail() {
			// The thumbnail and grid settings are fixed here: no thumbnail, no grid title, zero
			// sizes and null scale type and image.
			return false;
		}

		@Override
		public boolean isGridShowTitle() {
			return false;
		}

		@Override
		public int getGridTitleColor() {
			return 0;
		}

		@Override
		public int getGridTitleFontSize() {
			return 0;
		}

		@Override
		public ImageView.ScaleType getThumbnailContentMode() {
			return null;
		}

		@Override
		public Drawable getDefaultThumbnail() {
			return null;
		}

		@Override
		public int getThumbnailSizeWidth() {
			return 0;
		}

		@Override
		public int getThumbnailSizeHeight() {
			return 0;
		}

		@Override
		public View getHeaderView() {
			// No header view is supplied from this fragment.
			return null;
		}

		@Override
		public String getView() {
			// The view a cell opens is the same viewName the click handler uses.
			return viewName;
		}

		@Override
		public int[] getPosYView() {
			return null;
		}
	};

	/*
	 * Getters & Setters (config attributes)
	 */

	public String getViewName() {
		return viewName;
	}

	public void setViewName(String viewName) {
		// The setters below take the view definition's attributes; each value is read through
		// configuration whenever an adapter asks for it.
		this.viewName = viewName;
	}

	public String getCellViewClass() {
		return cellViewClass;
	}

	public void setCellViewClass(String cellViewClass) {
		this.cellViewClass = cellViewClass;
	}

	public String getHeaderViewClass() {
		return headerViewClass;
	}

	public void setHeaderViewClass(String headerViewClass) {
		this.headerViewClass = headerViewClass;
	}

	public int getCellHeight() {
		return cellHeight;
	}

	public void setCellHeight(int cellHeight) {
		// Passed to the adapters through getCellHeight; it stays 0 until configured.
		this.cellHeight = cellHeight;
	}

	public int getEvenColor() {
		return evenColor;
	}

	public void setEvenColor(int evenColor) {
		// The even and odd colors are passed to the adapters unchanged; this class does not use
		// them itself.
		this.evenColor = evenColor;
	}

	public int getOddColor() {
		return oddColor;
	}

	public void setOddColor(int oddColor) {
		this.oddColor = oddColor;
	}

	public int getCellTitleColor() {
		return cellTitleColor;
	}

	public void setCellTitleColor(int cellTitleColor) {
		this.cellTitleColor = cellTitleColor;
	}

	public int getCellSubtitleColor() {
		return cellSubtitleColor;
	}

	public void setCellSubtitleColor(int cellSubtitleColor) {
		this.cellSubtitleColor = cellSubtitleColor;
	}

	public boolean isCellHideSubtitle() {
		return cellHideSubtitle;
	}

	public void setCellHideSubtitle(boolean cellHideSubtitle) {
		this.cellHideSubtitle = cellHideSubtitle;
	}

	public float getCellTitleFontSize() {
		return cellTitleFontSize;
	}

	public void setCellTitleFontSize(float cellTitleFontSize) {
		this.cellTitleFontSize = cellTitleFontSize;
	}

	public float getCellSubtitleFontSize() {
		return cellSubtitleFontSize;
	}

	public void setCellSubtitleFontSize(float cellSubtitleFontSize) {
		this.cellSubtitleFontSize = cellSubtitleFontSize;
	}

	public int getCellBackgroundImage() {
		return cellBackgroundImage;
	}

	public void setCellBackgroundImage(int cellBackgroundImage) {
		this.cellBackgroundImage = cellBackgroundImage;
	}

	public int getCellBackgroundColor() {
		return cellBackgroundColor;
	}

	public void setCellBackgroundColor(int cellBackgroundColor) {
		this.cellBackgroundColor = cellBackgroundColor;
	}

	public Drawable getCellBackgroundSelectedImage() {
		return cellBackgroundSelectedImage;
	}

	public void setCellBackgroundSelectedImage(Drawable cellBackgroundSelectedImage) {
		// Drawables are kept as references and returned unchanged.
		this.cellBackgroundSelectedImage = cellBackgroundSelectedImage;
	}

	public int getCellBackgroundSelectedColor() {
		return cellBackgroundSelectedColor;
	}

	public void setCellBackgroundSelectedColor(int cellBackgroundSelectedColor) {
		this.cellBackgroundSelectedColor = cellBackgroundSelectedColor;
	}

	public Drawable getCellAccessoryImage() {
		return cellAccessoryImage;
	}

	public void setCellAccessoryImage(Drawable cellAccessoryImage) {
		this.cellAccessoryImage = cellAccessoryImage;
	}
}
