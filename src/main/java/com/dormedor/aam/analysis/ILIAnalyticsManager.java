package com.dormedor.aam.analysis;

import android.content.Context;

/**
 * Implementations of this interface must bridge analytics frameworks, such as Google Analytics, 
 * with the framework.
 * 
 */
public interface ILIAnalyticsManager {
	
	
	/**
	 * Called when the default application entry has been loaded and must be tracked.
	 * 
	 * @param context the context
	 */
	void startEvent(Context context);
	
	

	/**
	 * Called when the default application entry has been exited and must be tracked.
	 * 
	 * @param context the context
	 */
	void endEvent(Context context);
	

	/**
	 * Called when an user exit from a view and enter in another.
	 * 
	 * @param context the context from which this method is called
	 * @param category the category of the view. In this case it should be article, gallery, video or list.
	 * @param action the title of the view.
	 * @param label the source of the view
	 * @param value the name of the view
	 */
	void trackEvent(Context context, String category, String action, String label, String value);

}
