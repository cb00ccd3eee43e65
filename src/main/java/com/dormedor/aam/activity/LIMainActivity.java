package com.dormedor.aam.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dormedor.aam.LIApplication;
import com.dormedor.aam.R;
import com.dormedor.aam.model.config.LITabDefinition;
import com.dormedor.aam.model.config.LIViewDefinition;
import com.dormedor.aam.services.manager.LIViewManager;
import com.dormedor.aam.util.LIUtils;
import com.ixvario.commons.module.CountBackToast;

import java.util.List;

/**
 * Main activity with the tabs of the config. Each tab shows its view's fragment in
 * R.id.parent_view; the first shown is the one named by the Intent extra "tab", else the first
 * tab. The Intent's extras reach every tab fragment as arguments. Back must be pressed twice to
 * leave.
 */
public class LIMainActivity extends LIViewActivity {

	public static final String EXTRA_TAB = "tab";
	private static final String STATE_TAB = "currentTab";

	private List<LITabDefinition> tabs;
	private String currentTag;
	private CountBackToast countBackToast;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		countBackToast = new CountBackToast(this);
		tabs = ((LIApplication) getApplication()).getConfig().getTabDefinitions();
		ViewGroup bar = (ViewGroup) findViewById(R.id.li_tab_bar);
		for (int i = 0; i < tabs.size(); i++) {
			bar.addView(createTabView(tabs.get(i), i), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		}
		String tab = savedInstanceState != null ? savedInstanceState.getString(STATE_TAB) : getIntent().getStringExtra(EXTRA_TAB);
		int index = 0;
		for (int i = 0; i < tabs.size(); i++) {
			if (tabs.get(i).getViewName().equals(tab)) {
				index = i;
			}
		}
		if (!tabs.isEmpty()) {
			selectTab(index);
		}
	}

	@Override
	protected int getLayout() {
		return R.layout.li_main_layout;
	}

	/** A tab button: its title over its icon, both taken from the tab definition. */
	protected View createTabView(LITabDefinition tab, final int index) {
		TextView view = new TextView(this);
		view.setText(tab.getTitle(this));
		view.setGravity(Gravity.CENTER);
		view.setTextColor(0xFFFFFFFF);
		if (tab.getTitleTextSize() > 0) {
			view.setTextSize(tab.getTitleTextSize());
		}
		view.setCompoundDrawablesWithIntrinsicBounds(null, LIUtils.getDrawable(this, tab.getIcon()), null, null);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectTab(index);
			}
		});
		return view;
	}

	/** Shows the fragment of tab index, detaching the current one. */
	public void selectTab(int index) {
		LITabDefinition tab = tabs.get(index);
		String tag = tab.getViewName();
		if (tag.equals(currentTag) && getCurrentFragment() != null) {
			return;
		}
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		Fragment current = getCurrentFragment();
		if (current != null) {
			if (current instanceof LIFragment) {
				((LIFragment) current).detachNestedFragments(ft);
			}
			ft.detach(current);
		}
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
		if (fragment != null) {
			ft.attach(fragment);
		} else {
			LIViewDefinition vd = LIViewManager.getViewDefinition(this, tag);
			LIFragment f = LIViewManager.getFragment(this, vd);
			Bundle args = getIntent().getExtras() != null ? new Bundle(getIntent().getExtras()) : new Bundle();
			args.putSerializable(LIFragment.VIEW_DEFINITION, vd);
			f.setArguments(args);
			f.setParentTabLabel(tab.getTitle(this));
			ft.add(R.id.parent_view, f, tag);
		}
		ft.commit();
		getSupportFragmentManager().executePendingTransactions();
		currentTag = tag;
		ViewGroup bar = (ViewGroup) findViewById(R.id.li_tab_bar);
		for (int i = 0; i < bar.getChildCount(); i++) {
			bar.getChildAt(i).setSelected(i == index);
		}
	}

	/** The fragment of the selected tab. */
	public Fragment getCurrentFragment() {
		return currentTag != null ? getSupportFragmentManager().findFragmentByTag(currentTag) : null;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(STATE_TAB, currentTag);
	}

	/** First press shows the exit toast; a second one within two seconds leaves. */
	@Override
	public void onBackPressed() {
		if (countBackToast.onBackPressed()) {
			onBackForcePressed();
		}
	}

	/** Leaves without the exit toast. */
	public void onBackForcePressed() {
		super.onBackPressed();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		countBackToast.onDestroy();
	}
}
