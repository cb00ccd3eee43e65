package com.dormedor.aam.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import com.dormedor.aam.R;
import com.dormedor.aam.model.config.LIViewDefinition;
import com.dormedor.aam.model.list.LIListItem;
import com.dormedor.aam.services.manager.LIViewManager;

/**
 * Activity hosting one configured view: the LIViewDefinition of its Intent (extra
 * ".model.config.LIViewDefinition") becomes a fragment in R.id.parent_view, with the Intent's
 * extras as its arguments.
 */
public class LIViewActivity extends FragmentActivity {

	private View rootLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayout());
		rootLayout = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
		LIViewDefinition vd = (LIViewDefinition) getIntent().getSerializableExtra(LIFragment.VIEW_DEFINITION);
		if (savedInstanceState == null && vd != null) {
			LIFragment fragment = LIViewManager.getFragment(this, vd);
			fragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().replace(R.id.parent_view, fragment).commit();
		}
	}

	/** Layout of the activity; it holds the container R.id.parent_view. */
	protected int getLayout() {
		return R.layout.li_view_layout;
	}

	public View getRootLayout() {
		return rootLayout;
	}

	/** The Intent that opens the view viewName, or null if it isn't configured. */
	public Intent getIntent(String viewName) {
		return LIViewManager.getView(this, viewName);
	}

	/**
	 * Opens viewName with extras added, and items and position as extras "items" and "position";
	 * for a result when requestCode is not null.
	 */
	public void openViewActivity(String viewName, Bundle extras, Integer requestCode, LIListItem[] items, int position) {
		Intent intent = getIntent(viewName);
		if (intent == null) {
			return;
		}
		if (extras != null) {
			intent.putExtras(extras);
		}
		if (items != null) {
			intent.putExtra(LIFragment.ITEMS, items);
		}
		intent.putExtra(LIFragment.POSITION, position);
		if (requestCode != null) {
			startActivityForResult(intent, requestCode);
		} else {
			startActivity(intent);
		}
	}
}
