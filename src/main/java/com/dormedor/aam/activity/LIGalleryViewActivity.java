/*
 * Fragment that shows LIListItems in a grid and starts loading once its activity is created. The
 * Refresh and Pager objects hold the state that refresh, fillAdapter, loadedNextPage and
 * postLoadContent share. refresh marks refreshing and resets the page to 0, fillAdapter uses the
 * pager to decide between replacing and appending, loadedNextPage advances the page, and
 * postLoadContent clears the refreshing flag. The http and encoding attributes are only held and
 * returned here.
 */
package com.dormedor.aam.activity;

import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.dormedor.aam.R;
import com.dormedor.aam.adapter.LIListAdapter;
import com.dormedor.aam.model.list.LIListItem;
import com.dormedor.aam.util.LIUtils;

import java.util.List;

/**
 * A grid of LIListItems (id gallery). A click opens viewName with the items. Subclasses load the
 * items; the refresh and pager states tell whether a load is a refresh or a further page.
 */
public class LIGalleryViewActivity extends LIFragment {

	@Override
	public void onActivityCreated(android.os.Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// loadContent in LIFragment does nothing, so the items come from whatever a subclass
		// loads.
		loadContent();
	}

	public static final String TYPE = ".activity.LIGalleryViewActivity";

	/** Whether a refresh is running. */
	public static class Refresh {
		/**
		 * Set true by refresh and false again by postLoadContent.
		 */
		private boolean refreshing;

		public boolean isRefreshing() {
			return refreshing;
		}
	}

	/** Paging state: the page loaded last and whether a further page is loading. */
	public static class Pager {
		private boolean pagingEnabled;
		private boolean loadingResults;
		/**
		 * Starts at 0, goes back to 0 on refresh, and grows only when loadedNextPage reports
		 * results.
		 */
		private int page;

		public boolean isPagingEnabled() {
			return pagingEnabled;
		}

		public boolean isLoadingResults() {
			return loadingResults;
		}

		public boolean isFirstPage() {
			return page == 0;
		}
	}

	private final Refresh refresh = new Refresh();
	private final Pager pager = new Pager();
	private GridView gallery;
	private LIListAdapter adapter;

	private String viewName;
	private String sourceEncoding;
	private String httpAuthUser;
	private String httpAuthPass;
	private int httpTimeoutSocket;
	private int httpTimeoutConnection;

	@Override
	protected int getViewLayout() {
		return R.layout.li_list_gallery;
	}

	@Override
	protected void initCommonViews(View view) {
		super.initCommonViews(view);
		if (view != null) {
			// A new adapter on each call, built with this fragment and the li_list_item cell
			// layout.
			adapter = new LIListAdapter(this, R.layout.li_list_item);
			gallery = (GridView) view.findViewById(R.id.gallery);
			gallery.setAdapter(adapter);
			gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					// Does nothing without a viewName, or when the host is not an LIViewActivity.
					if (LIUtils.hasValue(viewName) && getActivityContainer() != null) {
						// Copies every item of the adapter, not only the visible ones, so the
						// opened view gets the whole list and position indexes into it.
						LIListItem[] items = new LIListItem[adapter.getCount()];
						for (int i = 0; i < items.length; i++) {
							items[i] = adapter.getItem(i);
						}
						getActivityContainer().openViewActivity(viewName, null, null, items, position);
					}
				}
			});
		}
	}

	/** Shows items: appended when a further page loaded, else in place of the shown ones. */
	public void fillAdapter(List<LIListItem> items) {
		// Clears only when no further page is loading and paging is off or still on page 0.
		// Example: with paging on, page 2 and loadingResults false, the shown items stay and the
		// new ones are appended; with paging off the list is replaced unless loadingResults is
		// true.
		if (!pager.loadingResults && (!pager.pagingEnabled || pager.isFirstPage())) {
			adapter.clear();
		}
		for (LIListItem item : items) {
			adapter.add(item);
		}
	}

	/** Called once a page is loaded; results tells whether it held items. */
	public void loadedNextPage(boolean results) {
		// A page without results (false) leaves page unchanged.
		pager.loadingResults = false;
		if (results) {
			pager.page++;
		}
	}

	@Override
	public void refresh() {
		refresh.refreshing = true;
		// Back to page 0 before loading, so the next fillAdapter replaces the items instead of
		// appending.
		pager.page = 0;
		super.refresh();
	}

	@Override
	protected void postLoadContent() {
		// Ends the refresh state that refresh set, whichever load just finished.
		refresh.refreshing = false;
		super.postLoadContent();
	}

	public LIListAdapter getAdapter() {
		return adapter;
	}

	public Refresh getRefresh() {
		return refresh;
	}

	public Pager getPager() {
		return pager;
	}

	/*
	 * Getters & Setters (config attributes)
	 */

	public String getViewName() {
		return viewName;
	}

	public void setViewName(String viewName) {
		this.viewName = viewName;
	}

	public boolean isPagingEnabled() {
		return pager.pagingEnabled;
	}

	public void setPagingEnabled(boolean pagingEnabled) {
		// Stored in the pager, where fillAdapter reads it.
		pager.pagingEnabled = pagingEnabled;
	}

	public String getSourceEncoding() {
		return sourceEncoding;
	}

	public void setSourceEncoding(String sourceEncoding) {
		this.sourceEncoding = sourceEncoding;
	}

	public String getHttpAuthUser() {
		return httpAuthUser;
	}

	public void setHttpAuthUser(String httpAuthUser) {
		this.httpAuthUser = httpAuthUser;
	}

	public String getHttpAuthPass() {
		return httpAuthPass;
	}

	public void setHttpAuthPass(String httpAuthPass) {
		this.httpAuthPass = httpAuthPass;
	}

	public int getHttpTimeoutSocket() {
		return httpTimeoutSocket;
	}

	public void setHttpTimeoutSocket(int httpTimeoutSocket) {
		this.httpTimeoutSocket = httpTimeoutSocket;
	}

	public int getHttpTimeoutConnection() {
		return httpTimeoutConnection;
	}

	public void setHttpTimeoutConnection(int httpTimeoutConnection) {
		this.httpTimeoutConnection = httpTimeoutConnection;
	}
}
