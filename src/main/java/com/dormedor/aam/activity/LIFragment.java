package com.dormedor.aam.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dormedor.aam.R;
import com.dormedor.aam.analysis.LIAnalyticsManager;
import com.dormedor.aam.model.config.LIViewDefinition;
import com.dormedor.aam.model.list.LIListItem;
import com.dormedor.aam.services.manager.LIViewManager;
import com.dormedor.aam.util.LIDialogFragment;

/**
 * Base of every configured view. The hosting activity creates it by name, gives it its
 * LIViewDefinition (argument ".model.config.LIViewDefinition") and the launching extras as
 * arguments. Attributes of the definition are applied by LIViewManager.populateView on attach.
 * Hook order: onCreate calls handleArguments; onCreateView inflates getViewLayout, which
 * onViewCreated passes to initCommonViews. The list, gallery and HTML views call loadContent from
 * onActivityCreated; other views call it themselves.
 */
public class LIFragment extends Fragment {

	public static final String VIEW_DEFINITION = ".model.config.LIViewDefinition";
	public static final String ITEMS = "items";
	public static final String POSITION = "position";

	protected Handler mHandler = new Handler();
	/** Title text of the title bar (id title_view_bar), if the layout has one. */
	protected TextView titleViewBar;

	private LIViewDefinition viewDefinition;
	private LIDialogFragment loaderDialog;
	private LIFragment listener;

	private String source;
	private boolean trackEnabled = true;
	private boolean refreshButtonEnabled;
	private boolean refreshButtonAsAction;
	private String parentTabLabel;
	private String parentFragmentTag;
	private String viewFragmentTargetTag;
	private int targetView;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		LIViewManager.populateView(this, getViewDefinition());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		if (loaderDialog == null) {
			loaderDialog = LIDialogFragment.newInstance();
		}
		handleArguments();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		int layout = getViewLayout();
		return layout != 0 ? inflater.inflate(layout, container, false) : null;
	}

	/** The view is in the activity's layout by now, so getRootLayout() finds its views too. */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initCommonViews(view);
	}

	@Override
	public void onResume() {
		super.onResume();
		LIAnalyticsManager.getInstance().startEvent(this);
		LIAnalyticsManager.getInstance().trackEvent(getActivity(), this);
	}

	@Override
	public void onPause() {
		super.onPause();
		LIAnalyticsManager.getInstance().endEvent(this);
	}

	/** Reads the arguments; called from onCreate, before the view is built. */
	protected void handleArguments() {
	}

	/** Layout inflated by onCreateView; 0 builds no view. */
	protected int getViewLayout() {
		return 0;
	}

	/** Looks up the views common to every layout. */
	protected void initCommonViews(View view) {
		if (view == null) {
			return;
		}
		View title = view.findViewById(R.id.title_view_bar);
		if (title instanceof TextView) {
			titleViewBar = (TextView) title;
			if (getViewDefinition() != null && getViewDefinition().getTitle() != null) {
				titleViewBar.setText(getViewDefinition().getTitle());
			}
		}
	}

	protected void loadContent() {
	}

	/** Shows the loader before the content loads. */
	protected void preLoadContent() {
		if (getLoaderDialog() != null) {
			getLoaderDialog().showLoader(this, getLoaderTag());
		}
	}

	/** Hides the loader once the content is loaded. */
	protected void postLoadContent() {
		if (getLoaderDialog() != null) {
			getLoaderDialog().hideLoader(this, getLoaderTag());
		}
	}

	private String getLoaderTag() {
		return "dialog_" + (getViewDefinition() != null ? getViewDefinition().getName() : "") + getId();
	}

	public void refresh() {
		loadContent();
	}

	public void share() {
	}

	/** Detaches the fragments nested in this one; composed views override it. */
	public void detachNestedFragments(FragmentTransaction ft) {
	}

	public LIDialogFragment getLoaderDialog() {
		return loaderDialog;
	}

	public Application getApplication() {
		return getActivity() != null ? getActivity().getApplication() : null;
	}

	/** The framework activity hosting this fragment, or null when another activity hosts it. */
	public LIViewActivity getActivityContainer() {
		return getActivity() instanceof LIViewActivity ? (LIViewActivity) getActivity() : null;
	}

	public int getOrientation() {
		return getResources().getConfiguration().orientation;
	}

	/* opening views */

	public void openViewActivity(String viewName) {
		openViewActivity(LIViewManager.getView(getActivity(), viewName));
	}

	public void openViewActivity(Intent intent) {
		if (intent != null) {
			getActivity().startActivity(intent);
		}
	}

	/** Started from the hosting activity, so the result reaches its onActivityResult. */
	public void openViewActivityForResult(String viewName, int requestCode) {
		openViewActivityForResult(LIViewManager.getView(getActivity(), viewName), requestCode);
	}

	public void openViewActivityForResult(Intent intent, int requestCode) {
		if (intent != null) {
			getActivity().startActivityForResult(intent, requestCode);
		}
	}

	/**
	 * Opens the view viewName as a fragment in containerId of the activity, under tag. An existing
	 * fragment under that tag is attached again. Returns the fragment, or null if the view is not
	 * configured.
	 */
	public LIFragment openViewFragment(String viewName, int containerId, String tag, LIListItem[] items,
			int position, boolean addToBackStack, boolean animated, boolean initiallyHidden,
			String parentTag, Bundle args) {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		LIFragment f = (LIFragment) getFragmentManager().findFragmentByTag(tag);
		if (f != null) {
			if (f.isDetached()) {
				ft.attach(f);
			}
		} else {
			LIViewDefinition vd = LIViewManager.getViewDefinition(getActivity(), viewName);
			if (vd == null) {
				return null;
			}
			f = LIViewManager.getFragment(getActivity(), vd);
			Bundle arguments = args != null ? new Bundle(args) : new Bundle();
			arguments.putSerializable(VIEW_DEFINITION, vd);
			if (items != null) {
				arguments.putSerializable(ITEMS, items);
			}
			arguments.putInt(POSITION, position);
			f.setArguments(arguments);
			f.setParentFragmentTag(parentTag);
			ft.add(containerId, f, tag);
		}
		if (initiallyHidden) {
			ft.hide(f);
		}
		if (addToBackStack) {
			ft.addToBackStack(tag);
		}
		if (animated) {
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		}
		ft.commit();
		return f;
	}

	public void removeViewFragment(int containerId) {
		Fragment f = getFragmentManager().findFragmentById(containerId);
		if (f != null) {
			getFragmentManager().beginTransaction().remove(f).commit();
		}
	}

	/** Adds a menu item with an icon and title, shown as an action when asAction is true. */
	public void showMenuButton(Menu menu, int itemId, int iconRes, int titleRes, boolean asAction) {
		MenuItem item = menu.add(Menu.NONE, itemId, Menu.NONE, titleRes);
		if (iconRes != 0) {
			item.setIcon(iconRes);
		}
		item.setShowAsAction(asAction ? MenuItem.SHOW_AS_ACTION_IF_ROOM : MenuItem.SHOW_AS_ACTION_NEVER);
	}

	/* properties */

	public LIViewDefinition getViewDefinition() {
		if (viewDefinition == null && getArguments() != null) {
			viewDefinition = (LIViewDefinition) getArguments().getSerializable(VIEW_DEFINITION);
		}
		return viewDefinition;
	}

	public void setListener(LIFragment listener) {
		this.listener = listener;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public boolean isTrackEnabled() {
		return trackEnabled;
	}

	public void setTrackEnabled(boolean trackEnabled) {
		this.trackEnabled = trackEnabled;
	}

	public boolean isRefreshButtonEnabled() {
		return refreshButtonEnabled;
	}

	public void setRefreshButtonEnabled(boolean refreshButtonEnabled) {
		this.refreshButtonEnabled = refreshButtonEnabled;
	}

	public boolean isRefreshButtonAsAction() {
		return refreshButtonAsAction;
	}

	public void setRefreshButtonAsAction(boolean refreshButtonAsAction) {
		this.refreshButtonAsAction = refreshButtonAsAction;
	}

	public String getParentTabLabel() {
		return parentTabLabel;
	}

	public void setParentTabLabel(String parentTabLabel) {
		this.parentTabLabel = parentTabLabel;
	}

	public String getParentFragmentTag() {
		return parentFragmentTag;
	}

	public void setParentFragmentTag(String parentFragmentTag) {
		this.parentFragmentTag = parentFragmentTag;
	}

	public void setViewFragmentTargetTag(String viewFragmentTargetTag) {
		this.viewFragmentTargetTag = viewFragmentTargetTag;
	}

	public void setTargetView(int targetView) {
		this.targetView = targetView;
	}
}
