/*
 * Hosts two child fragments in the slots fragment_A and fragment_B, side by side or stacked, each
 * named by an entry of viewControllers. onCreateView picks a layout from compositionStyle and can
 * give one slot a fixed size in dp. onActivityCreated then calls prepareFragments, which opens the
 * children, records their tags in attachedFragments and, when asked, links the two to each other.
 * refresh, share and detachNestedFragments reach the children by those tags through the fragment
 * manager. The item list and selected position go to a cache under "view_" plus the view
 * definition name on save, and are read back once in handleArguments or onCreate, after which the
 * entry is removed.
 */
package com.dormedor.aam.activity;

import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.dormedor.aam.R;
import com.dormedor.aam.model.list.LIListItem;
import com.dormedor.aam.services.manager.LIResourceManager;
import com.dormedor.aam.util.LIUtils;
import com.dormedor.aam.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LIComposedViewActivity extends LIFragment {

	public final static String CLASSTAG = LIComposedViewActivity.class.getSimpleName();
	public static final String TYPE = ".activity.LIComposedViewActivity";
	/**
	 * FIRSTFIXED variants fix the size of slot A and SECONDFIXED variants fix slot B. ROTATING
	 * variants inflate getRotatingLayout() and fix a width in landscape but a height otherwise.
	 */
	public enum CompositionStyle {HORIZONTAL, HORIZONTAL_FIRSTFIXED, HORIZONTAL_SECONDFIXED,
		VERTICAL, VERTICAL_FIRSTFIXED, VERTICAL_SECONDFIXED, 
		ROTATING, ROTATING_FIRSTFIXED, ROTATING_SECONDFIXED}

	/**
	 * Entries 0 and 1 name the views for slots A and B, and a null or empty entry leaves that slot
	 * hidden. An optional entry 2 equal to "true" connects the two children. It must hold at least
	 * two entries before onCreateView runs, which reads both.
	 */
	private List<String> viewControllers;
	/**
	 * Rebuilt by prepareFragments as "comp_" plus each view name, A first and then B.
	 */
	private List<String> viewTagControllers;
	/**
	 * Entry 0 or 1 equal to "true" opens the matching child hidden. It is only consulted when the
	 * list is non-empty.
	 */
	private List<String> initiallyHidden;

	private CompositionStyle compositionStyle;

	/**
	 * Size in dp of the fixed slot. A value of 0 or less keeps the sizing from the inflated
	 * layout.
	 */
	private int compositionFixedSize;
	private Drawable compositionSeparatorImage;
	/**
	 * The value 0 means no colour is applied and the separator keeps its layout width.
	 */
	private int compositionSeparatorColor;
	/**
	 * Top margin in dp for the separator. The value 0 leaves the layout's margin.
	 */
	private int compositionSeparatorTopMargin;
	
	/**
	 * True only when both slot names have a value. It gates both the fixed slot size and the
	 * separator styling.
	 */
	private boolean fixSize;

	/**
	 * Tags of opened children, kept free of duplicates. It is saved in the instance state so
	 * detach, refresh and share can still find the children after recreation.
	 */
	private ArrayList<String> attachedFragments = new ArrayList<String>();

	/** Item list to contain responses */
	protected List<LIListItem> itemList;
	/** selected item from list */
	protected int itemSelected;
	
	
	/**
	 * The items are not written into the bundle. They go to the resource cache as a map holding an
	 * "items" array and a "position", and only when the list is non-empty.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);		
		outState.putStringArrayList("attachedFragments", attachedFragments);

		if(itemList != null && !itemList.isEmpty()) {
			Map<String, Object> bundleViewValues = new HashMap<String, Object>();
			bundleViewValues.put("items", itemList.toArray(new LIListItem[itemList.size()]));
			bundleViewValues.put("position", itemSelected);
			LIResourceManager.cacheObject(getActivity(), bundleViewValues, "view_"+getViewDefinition().getName());
			
			Log.d(CLASSTAG, "\t onSaveInstanceState view_"+getViewDefinition().getName());
		}
	}

	/**
	 * Restores from the in-memory cache, and only when arguments exist. The entry is removed after
	 * reading, so a second call finds nothing.
	 */
	@Override
	protected void handleArguments() {
		super.handleArguments();
		if(getArguments() != null) {
			Map<String, Object> bundleViewValues = (HashMap<String, Object>) LIResourceManager.getCache("view_"+getViewDefinition().getName());
			if(bundleViewValues != null) {
				Log.d(CLASSTAG, "PAGER: handleArguments - restore data!!!");
				// The position was stored as an autoboxed int, so it comes back as an Integer.
				itemSelected = (Integer) bundleViewValues.get("position");
				// Arrays.asList gives a fixed-size list over the array, and a missing array yields
				// an empty list.
				itemList = Arrays.asList(bundleViewValues.get("items") != null ? (LIListItem[])bundleViewValues.get("items") : new LIListItem[0]);
				LIResourceManager.removeCache("view_"+getViewDefinition().getName());
			}
		}
	}
	
	/**
	 * On recreation this restores the tag list from the bundle. It reads the same "view_" key
	 * through getObject rather than getCache and then removes the cache entry.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			attachedFragments = savedInstanceState.getStringArrayList("attachedFragments");
			Map<String, Object> bundleViewValues = (HashMap<String, Object>) LIResourceManager.getObject(getActivity(), "view_"+getViewDefinition().getName());
			if(bundleViewValues != null) {
				Log.d(CLASSTAG, "PAGER: savedInstanceState - restore data!!!");
				itemSelected = (Integer) bundleViewValues.get("position");
				itemList = Arrays.asList(bundleViewValues.get("items") != null ? (LIListItem[])bundleViewValues.get("items") : new LIListItem[0]);
				LIResourceManager.removeCache("view_"+getViewDefinition().getName());
				Log.d(CLASSTAG, "\t savedInstanceState view_"+getViewDefinition().getName());
			} else{
				Log.d(CLASSTAG, "PAGER: savedInstanceState - no restore data");
			}
		}
	}

	/**
	 * Returns null when there is no container. getView() is then null and onActivityCreated skips
	 * prepareFragments.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		Log.e(CLASSTAG,"onCreateView " + getViewDefinition().getName()+ " isDetached() " + isDetached());
		
		View view = null;
		if (container == null) {
			return null;
		}
		
		fixSize = LIUtils.hasValue(viewControllers.get(0)) && LIUtils.hasValue(viewControllers.get(1));
		
		switch (compositionStyle) {
		case HORIZONTAL_FIRSTFIXED:
			view = inflater.inflate(R.layout.li_composed_horizontal_layout, null);
			if(compositionFixedSize > 0 && fixSize) {
				View fragmentView = view.findViewById(R.id.fragment_A);
				// applyDimension turns dp into pixels by screen density, so 200 dp at density 1.5
				// gives 300 px. A weight of 0 stops the LinearLayout from stretching this slot by
				// weight.
				int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, compositionFixedSize, getResources().getDisplayMetrics());
				fragmentView.setLayoutParams(new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT, 0));
			}
			break;
		case HORIZONTAL_SECONDFIXED:
			view = inflater.inflate(R.layout.li_composed_horizontal_layout, null);
			if(compositionFixedSize > 0 && fixSize) {
				View framentView = view.findViewById(R.id.fragment_B);
				int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, compositionFixedSize, getResources().getDisplayMetrics());
				framentView.setLayoutParams(new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT, 0));
			}
			break;

		case VERTICAL:
			view = inflater.inflate(R.layout.li_composed_vertical_layout, null);
			break;
		case VERTICAL_FIRSTFIXED:			
			view = inflater.inflate(R.layout.li_composed_vertical_layout, null);
			if(compositionFixedSize > 0 && fixSize) {
				View fragmentView = view.findViewById(R.id.fragment_A);
				int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, compositionFixedSize, getResources().getDisplayMetrics());
				fragmentView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height, 0));
			}			
			break;
		case VERTICAL_SECONDFIXED:
			view = inflater.inflate(R.layout.li_composed_vertical_layout, null);
			if(compositionFixedSize > 0  && fixSize) {
				View fragmentView = view.findViewById(R.id.fragment_B);
				int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, compositionFixedSize, getResources().getDisplayMetrics());
				fragmentView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height, 0));
			}
			break;
			
		case ROTATING:
			view = inflater.inflate(getRotatingLayout(), null);
			break;
		case ROTATING_FIRSTFIXED:
			view = inflater.inflate(getRotatingLayout(), null);
			
			if(compositionFixedSize > 0  && fixSize) {
				View fragmentView = view.findViewById(R.id.fragment_A);				
				// In landscape the fixed size becomes a width, while portrait and any other
				// orientation make it a height.
				switch(getOrientation()) {
					case Configuration.ORIENTATION_LANDSCAPE: {
						int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, compositionFixedSize, getResources().getDisplayMetrics());
						fragmentView.setLayoutParams(new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT, 0));
						break;
					}
					case Configuration.ORIENTATION_PORTRAIT:
					default: {
						int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, compositionFixedSize, getResources().getDisplayMetrics());
						fragmentView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height, 0));
						break;
					}
				}
			}
			break;
		case ROTATING_SECONDFIXED:
			view = inflater.inflate(getRotatingLayout(), null);
			
			if(compositionFixedSize > 0  && fixSize) {
				View fragmentView = view.findViewById(R.id.fragment_B);				
				switch(getOrientation()) {
					case Configuration.ORIENTATION_LANDSCAPE: {
						int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, compositionFixedSize, getResources().getDisplayMetrics());
						fragmentView.setLayoutParams(new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT, 0));
						break;
					}
					case Configuration.ORIENTATION_PORTRAIT:
					default: {
						int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, compositionFixedSize, getResources().getDisplayMetrics());
						fragmentView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height, 0));
						break;
					}
				}
			}
			break;		
		// Any style not matched above falls back to the horizontal layout with no fixed slot.
		case HORIZONTAL: default:
			view = inflater.inflate(R.layout.li_composed_horizontal_layout, null);			
			break;
		}
		
		// Customize separator if needed.... only if both views are not empty
		View separator = view.findViewById(R.id.separator);				
		// The image is set after the colour, so when both are set the drawable replaces the colour
		// background.
		if(separator != null && fixSize) {				
			if (compositionSeparatorColor != 0) {
				separator.setBackgroundColor(compositionSeparatorColor);
			}
			if (compositionSeparatorImage != null) {
				separator.setBackgroundDrawable(compositionSeparatorImage);
			}
			// The cast requires the separator's parent to be a LinearLayout, which is true for
			// every layout inflated above only if they are built that way.
			if(compositionSeparatorTopMargin != 0) {
				((LinearLayout.LayoutParams) separator.getLayoutParams()).topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, compositionSeparatorTopMargin, getResources().getDisplayMetrics());
			}
			// When a colour or image is set, the separator is forced to 1 dp wide, for example 2
			// px at density 2.
			if(compositionSeparatorColor != 0 || compositionSeparatorImage != null) {
				separator.getLayoutParams().width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
			}
		}
		
		return view;
	}
	
	/**
	 * Subclasses can override this to return another layout. It must contain fragment_A,
	 * fragment_B and, for separator styling, an optional separator view.
	 */
	protected int getRotatingLayout() {
		return R.layout.li_composed_rotating_layout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Children are only opened when onCreateView produced a view, because showFrameLayout and
		// hideFrameLayout look up views in it.
		if(getView() != null) {
			prepareFragments(viewControllers);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Works recursively. Each child first adds its own nested children to the same transaction,
	 * then is detached unless it already is. The tag list is cleared afterwards, and the caller
	 * commits ft.
	 */
	@Override
	public void detachNestedFragments(FragmentTransaction ft) {
		if(getAttachedFragments() != null && !getAttachedFragments().isEmpty()) {
			for(String tag : getAttachedFragments()) {
				Log.d(CLASSTAG,"deatchNestedFragments: "+tag);
				LIFragment f = (LIFragment) getFragmentManager().findFragmentByTag(tag);
				if(f != null) {
					f.detachNestedFragments(ft);
					if(!f.isDetached()) {
						Log.d(CLASSTAG,"DETEACH: "+f.getViewDefinition().getName());
						ft.detach(f);
					} else {
						Log.d(CLASSTAG,"FRAGMENT HAD BEEN DETEACHED: "+f.getViewDefinition().getName());
					}
				}
			}
			getAttachedFragments().clear();
		}
	}
	
	/**
	 * Does nothing with fewer than two entries. For example, ["list","detail","true"] opens tags
	 * comp_list and comp_detail, points each at the other's tag and makes them each other's
	 * listener. An empty name hides that slot and removes any fragment in it.
	 */
	protected void prepareFragments(List<String> viewControllers) {

		// VIEW FRAGMENT COMPOSED
		if(viewControllers != null && !viewControllers.isEmpty()) {
			if(viewControllers.size()>=2) {
				
				LIFragment fA = null;
				LIFragment fB = null;
				
				String viewFragment_A = viewControllers.get(0);
				String viewFragment_B = viewControllers.get(1);
				// Only the exact string "true" in entry 2 connects the children.
				boolean connect = viewControllers.size()>2 && viewControllers.get(2)!= null && viewControllers.get(2).equals("true") ? true : false;

				String viewFragmentTag_A = "comp_" + viewFragment_A;
				String viewFragmentTag_B = "comp_" + viewFragment_B;
				
				viewTagControllers = new ArrayList<String>();
				viewTagControllers.add(viewFragmentTag_A);
				viewTagControllers.add(viewFragmentTag_B);
				
				boolean fAIsHidden = getInitiallyHidden() != null && !getInitiallyHidden().isEmpty() && isInitiallyHidden(0) ? true : false;
				boolean fBIsHidden = getInitiallyHidden() != null && !getInitiallyHidden().isEmpty() && isInitiallyHidden(1) ? true : false;
				
				// FIRST FRAGMENT A
				if (viewFragment_A != null && !viewFragment_A.equals("")) {
					
					showFrameLayout(R.id.fragment_A);
					
					// Each child gets its own array copy of itemList, or null, together with the
					// selected position, this fragment's tag and getCustomArguments().
					fA = openViewFragment(viewFragment_A, R.id.fragment_A, viewFragmentTag_A, itemList != null ? itemList.toArray(new LIListItem[itemList.size()]) : null, itemSelected, false, false, fAIsHidden, getTag(), getCustomArguments());
					if(fA != null) {
						// A target tag is set only when the other slot has a name. Otherwise it is
						// cleared, so a reused child does not keep an old target.
						if(connect && LIUtils.hasValue(viewFragment_B)) {
							fA.setViewFragmentTargetTag(viewFragmentTag_B);
						} else {
							fA.setViewFragmentTargetTag(null);
						}
						
						addAttachedFragment(viewFragmentTag_A);
						
						fA.setTargetView(R.id.fragment_A);
					}					
				} else {
					hideFrameLayout(R.id.fragment_A);
					removeViewFragment(R.id.fragment_A);
				}

				// THEN FRAGMENT B
				if (viewFragment_B != null && !viewFragment_B.equals("")) {
					
					showFrameLayout(R.id.fragment_B);
					
					fB = openViewFragment(viewFragment_B, R.id.fragment_B, viewFragmentTag_B, itemList != null ? itemList.toArray(new LIListItem[itemList.size()]) : null, itemSelected, false, false, fBIsHidden, getTag(), getCustomArguments());
					
					if(fB != null) {
						if(connect && LIUtils.hasValue(viewFragment_A)) {
							fB.setViewFragmentTargetTag(viewFragmentTag_A);
						} else {
							fB.setViewFragmentTargetTag(null);
						}
						
						addAttachedFragment(viewFragmentTag_B);
						
						fB.setTargetView(R.id.fragment_B);
					}
					
				} else {
					hideFrameLayout(R.id.fragment_B);
					removeViewFragment(R.id.fragment_B);
				}
				
				// Listeners are set both ways, and only when both children opened and connection
				// was requested.
				if(fA != null && fB != null && connect) {
					fB.setListener(fA);
					fA.setListener(fB);
				}
			}
		}
	}

	/**
	 * Forwards the refresh only to children whose refresh button is enabled or shown as an action.
	 */
	@Override
	public void refresh() {
		super.refresh();
		if(getAttachedFragments() != null && !getAttachedFragments().isEmpty()) {
			for(String tag : getAttachedFragments()) {
				Log.d(CLASSTAG,"refresh NestedFragments: "+tag);
				LIFragment f = (LIFragment) getFragmentManager().findFragmentByTag(tag);
				if(f != null && (f.isRefreshButtonEnabled() || f.isRefreshButtonAsAction())) {
					f.refresh();
				}
			}
		}
	}
	
	/**
	 * Forwards the share to children by the same refresh-button check that refresh uses.
	 */
	@Override
	public void share() {
		super.share();
		if(getAttachedFragments() != null && !getAttachedFragments().isEmpty()) {
			for(String tag : getAttachedFragments()) {
				Log.d(CLASSTAG,"share NestedFragments: "+tag);
				LIFragment f = (LIFragment) getFragmentManager().findFragmentByTag(tag);
				if(f != null && (f.isRefreshButtonEnabled() || f.isRefreshButtonAsAction())) {
					f.share();
				}
			}
		}
	}
	
	/**
	 * Hook that lets subclasses change what both children receive. By default they get this
	 * fragment's own arguments.
	 */
	protected Bundle getCustomArguments()  {
		return getArguments();
	}

	/*
	 * Helpers
	 */

	public void showFrameLayout(int targetView) {
		// Needs the view from onCreateView, since getView() must be non-null.
		getView().findViewById(targetView).setVisibility(View.VISIBLE);
	}

	public void hideFrameLayout(int targetView) {
		// GONE takes the slot out of layout entirely, unlike INVISIBLE, which keeps its space.
		getView().findViewById(targetView).setVisibility(View.GONE);
	}

	/*
	 * Getter & Setters
	 */

	public List<String> getViewControllers() {
		return viewControllers;
	}

	public void setViewControllers(List<String> viewControllers) {
		this.viewControllers = viewControllers;
	}

	public List<String> getViewTagControllers() {
		return viewTagControllers;
	}

	public void setViewTagControllers(List<String> viewTagControllers) {
		this.viewTagControllers = viewTagControllers;
	}

	public CompositionStyle getCompositionStyle() {
		return compositionStyle;
	}

	public void setCompositionStyle(CompositionStyle compositionStyle) {
		this.compositionStyle = compositionStyle;
	}

	public int getCompositionFixedSize() {
		return compositionFixedSize;
	}

	public void setCompositionFixedSize(int compositionFixedSize) {
		this.compositionFixedSize = compositionFixedSize;
	}

	public Drawable getCompositionSeparatorImage() {
		return compositionSeparatorImage;
	}

	public void setCompositionSeparatorImage(Drawable compositionSeparatorImage) {
		this.compositionSeparatorImage = compositionSeparatorImage;
	}

	public int getCompositionSeparatorColor() {
		return compositionSeparatorColor;
	}

	public void setCompositionSeparatorColor(int compositionSeparatorColor) {
		this.compositionSeparatorColor = compositionSeparatorColor;
	}

	public void setCompositionSeparatorTopMargin(int compositionSeparatorTopMargin) {
		this.compositionSeparatorTopMargin = compositionSeparatorTopMargin;
	}

	public int getCompositionSeparatorTopMargin() {
		return compositionSeparatorTopMargin;
	}

	public ArrayList<String> getAttachedFragments() {
		return attachedFragments;
	}

	/**
	 * Replaces the list that addAttachedFragment, refresh, share and detach all work on.
	 */
	public void setAttachedFragments(ArrayList<String> fragments) {
		this.attachedFragments = fragments;
	}

	/**
	 * Skipping duplicates keeps the list from growing when prepareFragments runs again for the
	 * same tags.
	 */
	public void addAttachedFragment(String attachedFragmentTag) {
		if(!existsAttachedFragment(attachedFragmentTag)) {
			attachedFragments.add(attachedFragmentTag);
		}
	}
	
	/**
	 * Linear scan using equals, so cost grows with the number of tags.
	 */
	public boolean existsAttachedFragment(String attachedFragmentTag) {
		for (String tag : attachedFragments) {
			if (tag.equals(attachedFragmentTag)) {
				return true;
			}
		}
		return false;
	}
	
	public void setInitiallyHidden(List<String> initiallyHidden) {
		this.initiallyHidden = initiallyHidden;
	}
	
	public List<String> getInitiallyHidden() {
		return initiallyHidden;
	}
	
	/**
	 * True only for an entry equal to "true". The index must exist in the list.
	 */
	public boolean isInitiallyHidden(int which) {
		return getInitiallyHidden().get(which).equals("true") ? true : false;
	}

	public boolean isFixSize() {
		return fixSize;
	}

	public void setFixSize(boolean fixSize) {
		this.fixSize = fixSize;
	}

	public List<LIListItem> getItemList() {
		return itemList;
	}

	public void setItemList(List<LIListItem> itemList) {
		this.itemList = itemList;
	}
	
	public int getItemSelected() {
		return itemSelected;
	}

	public void setItemSelected(int itemSelected) {
		this.itemSelected = itemSelected;
	}

}
