package com.dormedor.aam.analysis;

import android.content.Context;

import com.dormedor.aam.activity.LIComposedViewActivity;
import com.dormedor.aam.activity.LIFragment;
import com.dormedor.aam.activity.LIGalleryViewActivity;
import com.dormedor.aam.activity.LIHTMLViewActivity;
import com.dormedor.aam.activity.LIListViewActivity;
import com.dormedor.aam.activity.LIMediaViewActivity;
import com.dormedor.aam.activity.LISegmentedViewActivity;
import com.dormedor.aam.util.LIUtils;
import com.dormedor.aam.util.Log;

/**
 * This class may be used to track pageviews and user events in the application
 */
public class LIAnalyticsManager {
	
	/** Default Tracking view type for an article **/
	public static final String EVENT_ARTICLE 	= "Article";
	
	/** Default Tracking view type for an video **/
	public static final String EVENT_VIDEO 		= "Video";
	
	/** Default Tracking view type for an list **/
	public static final String EVENT_LIST 		= "List";
	
	/** Default Tracking view type for an gallery **/
	public static final String EVENT_GALLERY 	= "Gallery";
	
	/** TAG costant for activity */
	private static final String TAG = LIAnalyticsManager.class.getName();
	

	/**
	 * Returns the singleton instance of this object.
	 * 
	 * @return The unique instance of this object
	 */
	public synchronized static LIAnalyticsManager getInstance() {
		
		// Created lazily on first use. The method is synchronized, so concurrent first calls still
		// share a single instance.
		if(INSTANCE == null) {
			INSTANCE = createInstance();
		}
		return INSTANCE;
	}

	
	/**
	 * Creates a new instance of the object.
	 * 
	 * @return a newInstance 
	 */
	private synchronized static LIAnalyticsManager createInstance() {
		return new LIAnalyticsManager();
	}
	
	
	/**
	 * To be called when the activity which views the passed parameter is created.
	 * 
	 * @param frag an LIFragment
	 */
	public void startEvent(LIFragment frag) {
		// Every trackEvent overload repeats this guard, so a direct call to any of them is
		// filtered the same way. With no handler set, or tracking disabled on the fragment, the
		// event is dropped silently.
		if (frag != null && frag.isTrackEnabled() && this.getAnalyticsHandler() != null && isfragmentSupported(frag)) {
			Log.d(TAG, "startEvent");
			// The fragment's activity is what the handler receives as its context.
			analyticsHandler.startEvent(frag.getActivity());	
		}
	}
	
	
	/**
	 * To be called when the activity using the passed frag is exited.
	 * 
	 * @param frag an LIFragment
	 */
	public void endEvent(LIFragment frag) {
		if (frag != null && frag.isTrackEnabled() && this.getAnalyticsHandler() != null && isfragmentSupported(frag)) {
			Log.d(TAG, "endEvent");
			analyticsHandler.endEvent(frag.getActivity());	
		}
	}



	/**
	 * To be called when the activity which views the passed parameter is created. According to what frag contains,
	 * the category of the event will be one of the 4 possible LIAnalyticsManager$EVENT_XXXXXX, or the title 
	 * of the LIViewDefinition instance of the fragment (if exists).
	 * 
	 * @param context the context
	 * @param frag an LIFragment
	 */
	public void trackEvent(Context context, LIFragment frag) {
		
		if (frag != null && frag.isTrackEnabled() && this.getAnalyticsHandler() != null && isfragmentSupported(frag)) {
			
			String category = null;
			
			if(!LIUtils.hasValue(category)){
				// The first matching type wins, so the order of these checks decides the category
				// when several could match.
				if (frag instanceof LIHTMLViewActivity) {
					category = EVENT_ARTICLE;
				}
				else if (frag instanceof LIListViewActivity) {
					category = EVENT_LIST;
				}
				else if (frag instanceof LIGalleryViewActivity) {
					category = EVENT_GALLERY;
				}
				else if (frag instanceof LIMediaViewActivity) {
					category = EVENT_VIDEO;
				}
				else {
					// Falls back to the view definition title, or to an empty string when the
					// fragment has no definition.
					category = frag.getViewDefinition() != null ? frag.getViewDefinition().getTitle() : "";
				}
			}
			
			// The string chosen above is passed on as the category, not as the title.
			this.trackEvent(context, frag, category);
		}
	}
	
	
	/**
	 * To be called when the activity which views the passed parameter is created. The category is passed
	 * as parameter; the title is built from the parent tab label and the title of the LIViewDefinition 
	 * instance of the fragment (if exists).
	 * 
	 * @param context the context
	 * @param frag an LIFragment
	 * @param category the category you want to pass
	 */
	public void trackEvent(Context context, LIFragment frag, String category) {
		if (frag != null && frag.isTrackEnabled() && this.getAnalyticsHandler() != null && isfragmentSupported(frag)) {
			
			String title = "";
			
			// The label combines the tab label and the view title. For example, tab "News" and
			// view title "Sports" give "News - Sports". Either part alone is used as is, and the
			// label stays "" when both are empty.
			if(LIUtils.hasValue(frag.getParentTabLabel())){				
				title = frag.getParentTabLabel();	
			}
			
			if (frag.getViewDefinition() != null) {
				if(LIUtils.hasValue(frag.getViewDefinition().getTitle())){
					if(LIUtils.hasValue(title)){
						title = title.concat(" - " + frag.getViewDefinition().getTitle());
					}
					else{
						title = frag.getViewDefinition().getTitle();
					}
				}
			}
			
			this.trackEvent(context, frag, category, title);
		}
	}
	
	/**
	 * To be called when the activity which views the passed parameter is created. The source 
	 * will be taken from the fragment.
	 * 
	 * @param context the context
	 * @param frag an LIFragment
	 * @param category the category you want to pass
	 * @param label  the title you want to pass
	 */
	public void trackEvent(Context context, LIFragment frag, String category, String label) {
		if (frag != null && frag.isTrackEnabled() && this.getAnalyticsHandler() != null && isfragmentSupported(frag)) {
			
			// The source always comes from the fragment itself.
			trackEvent(context, frag, category, label, frag.getSource());
		}
	}

	/**
	 * To be called when the activity which views the passed parameter is created. The name 
	 * will be taken from the LIViewDefinition instance of the fragment (if exists).
	 * 
	 * @param context the context
	 * @param frag an LIFragment
	 * @param category the category you want to pass
	 * @param label  the title you want to pass
	 * @param source the source you want to pass
	 */
	public void trackEvent(Context context, LIFragment frag, String category, String label, String source) {
		if (frag != null && frag.isTrackEnabled() && this.getAnalyticsHandler() != null && isfragmentSupported(frag)) {
			// The name stays null when the fragment has no view definition.
			String name = null;
			if (frag.getViewDefinition() != null) {
				name = frag.getViewDefinition().getName();
			}
			this.trackEvent(context, frag, category, label, source, name);
		}
	}

	/**
	 * To be called when an user enters in a new view. All the values to track are passed as parameters.
	 * 
	 * @param context the context
	 * @param frag an LIFragment
	 * @param category  the category you want send
	 * @param label  the title you want to pass
	 * @param source the source you want to pass
	 * @param name the name of the view
	 */
	public void trackEvent(Context context, LIFragment frag, String category, String label, String source, String name) {
		if (frag != null && frag.isTrackEnabled() && this.getAnalyticsHandler() != null && isfragmentSupported(frag)) {
			analyticsHandler.trackEvent(context, category, label, source, name);	
		}
	}
	
	
	/**
	 * Some fragments are not trackable for sure and should not be send to the LIAnalyticsHandlers
	 * 
	 * @param frag a generic LIFragment
	 * @return whether the fragment is supported or not
	 */
	private boolean isfragmentSupported(LIFragment frag) {
		// Fragments are tracked by default. Segmented views decide for themselves through
		// isTrackable(), and composed views are never tracked.
		boolean support = true;
		
		if (frag instanceof LISegmentedViewActivity) {
			support = ((LISegmentedViewActivity)frag).isTrackable();
		}
		else if (frag instanceof LIComposedViewActivity) {
			support = false;
		}
		
		return support;
	}
	
	/** The singleton instance of this object */
	private static LIAnalyticsManager INSTANCE = null;
	
	/** The analytics handler */
	private ILIAnalyticsManager analyticsHandler;

	/**
	 * @return The analytics handler
	 */
	public ILIAnalyticsManager getAnalyticsHandler() {
		return analyticsHandler;
	}

	/**
	 * @param analyticsHandler The analytics handler to set
	 */
	public void setAnalyticsHandler(ILIAnalyticsManager analyticsHandler) {
		this.analyticsHandler = analyticsHandler;
	}

	
}
