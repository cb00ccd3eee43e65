/*
 * Loads a feed into a gallery through a LIFeedLoader on loader id 0. It turns the feed's items
 * into list items for the adapter and shows an alert dialog for connection, timeout, empty-result
 * or other errors. loadContent starts the loader, or restarts it while refreshing or paging.
 * onCreateLoader configures the source, authentication and timeouts. onLoadFinished handles a
 * result once per load, guarded by isOnLoadFinished.
 */
package com.dormedor.aam.activity;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.dormedor.aam.R;
import com.dormedor.aam.model.list.LIListItem;
import com.dormedor.aam.model.list.feed.LIFeed;
import com.dormedor.aam.model.list.feed.LIFeedItem;
import com.dormedor.aam.services.loader.LIDataLoader;
import com.dormedor.aam.services.loader.LIDataLoader.ErrorMessage;
import com.dormedor.aam.services.loader.LIFeedLoader;
import com.dormedor.aam.util.LIUtils;
import com.dormedor.aam.util.Log;

import java.util.ArrayList;
import java.util.List;

public class LIFeedGalleryViewActivity extends LIGalleryViewActivity implements LoaderManager.LoaderCallbacks<Object> {

	/** TAG for classes that extends this one.*/
	public static final String TYPE = ".activity.LIFeedGalleryViewActivity";
	private static final String CLASSTAG = LIFeedGalleryViewActivity.class.getSimpleName();

	private boolean groupByCategory;			
	/**
	 * Cleared when the fragment is set up and before each restart, and set after a result is
	 * handled. Further deliveries of the same result are ignored.
	 */
	protected boolean isOnLoadFinished;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Cleared before the superclass runs so that the next result delivered is processed.
		isOnLoadFinished = false;
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void refresh() {		
		super.refresh();
	}
	
	/*
	 * Loader & Customization methods
	 */
	
	@Override
	protected void loadContent() {
		Log.d(CLASSTAG, "loadContent()");
		// Nothing is loaded without a source.
		if (LIUtils.hasValue(getSource())) {
			// initLoader reuses an existing loader with id 0 and its last result. restartLoader
			// discards it, so refreshes and further pages fetch new data.
			if (!getRefresh().isRefreshing() && !getPager().isLoadingResults()) {
				Log.d(CLASSTAG, "initLoader " + getViewDefinition().getName() + " " + getSource());
				getLoaderManager().initLoader(0, null, this);
			} else {
				Log.d(CLASSTAG, "restartLoader");
				isOnLoadFinished = false;
				getLoaderManager().restartLoader(0, null, this);
			}
		}
	}
	
	@Override
	public Loader<Object> onCreateLoader(int id, Bundle args) {
		Log.d(CLASSTAG, "onCreateLoader " + getViewDefinition().getName() + " " + getSource());
		// Runs preLoadContent before the loader is built, paired with postLoadContent in
		// onLoadFinished.
		preLoadContent();
		
		LIFeedLoader feedLoader = new LIFeedLoader(getActivity());
		feedLoader.setSource(getSource(),getSourceEncoding());
		feedLoader.setHttpAuth(getHttpAuthUser(), getHttpAuthPass());
		feedLoader.setHttpTimeout(getHttpTimeoutSocket(), getHttpTimeoutConnection());
		return feedLoader;
	}

	@Override
	public void onLoadFinished(Loader<Object> loader, Object data) {
		if (!isOnLoadFinished) {
			Log.d(CLASSTAG, "onLoaderFinished " + getViewDefinition().getName() + " " + getSource());
			// A loader error takes precedence, and the data is then ignored.
			ErrorMessage errorMessage = ((LIDataLoader) loader).getMessage();
			if (errorMessage != null) {
				handleFeedDataError(errorMessage);
			} else {
				if (data != null && data instanceof LIFeed) {
					LIFeed feed = (LIFeed) data;
					int results = 0;
					// Items are copied into a list of LIListItem for fillAdapter. results counts
					// them so loadedNextPage can tell whether the page had content.
					if (feed.getFeedItems() != null && !feed.getFeedItems().isEmpty()) {
						List<LIListItem> items = new ArrayList<LIListItem>();
						for (LIFeedItem feedItem : feed.getFeedItems()) {
							items.add(feedItem);
						}

						results = items.size();

						fillAdapter(items);

					} else if (!getPager().isPagingEnabled() || getPager().isFirstPage()) {
						handleFeedDataError(ErrorMessage.NO_RESULTS);
					}

					loadedNextPage(results > 0);
				}
			}			
			// Runs after errors as well as after successful loads.
			postLoadContent();
			
			isOnLoadFinished = true;
		}
		
	}

	@Override
	public void onLoaderReset(Loader<Object> loader) {
		Log.d(CLASSTAG, "onLoaderReset");
		// The adapter is cleared so it holds no items from the discarded loader.
		if (getAdapter() != null) {
			getAdapter().clear();
		}
	}

	/**
	 * Handle feed errors.
	 * 
	 * @param errorMessage
	 */
	protected void handleFeedDataError(ErrorMessage errorMessage) {
		// The adapter is cleared before any dialog. A null message only clears it.
		if(getAdapter() != null) {
			getAdapter().clear();
		}

		if (errorMessage != null) {
			switch (errorMessage) {
			case NOT_CONNECTION:
				showErrorDialog(getString(R.string.error_connection_title), getString(R.string.error_connection_message));
				break;
			case TIMEOUT:
				showErrorDialog(getString(R.string.error_timeout_title), getString(R.string.error_timeout_message));
				break;
			case NO_RESULTS:
				showErrorDialog(getString(R.string.no_results_title), getString(R.string.no_results_message));
				break;
			default:
				showErrorDialog(getString(R.string.error_unknow_title), getString(R.string.error_unknow_message));
				break;
			}
		}
	}

	/**
	 * Show error dialog messages.
	 * 
	 * @param errorTitle
	 *            Dialog title
	 * @param errorMessage
	 *            Dialog message
	 */
	protected void showErrorDialog(String errorTitle, String errorMessage) {
		// No dialog is shown when the fragment is not attached to an activity.
		if(getActivity() != null) {
			AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
			dialog.setTitle(errorTitle);
			dialog.setMessage(errorMessage);
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
		}
	}
	
	/*
	 * Getters & Setters
	 */
	
	public boolean isGroupByCategory() {
		return groupByCategory;
	}

	public void setGroupByCategory(boolean groupByCategory) {
		this.groupByCategory = groupByCategory;
	}
	
}
