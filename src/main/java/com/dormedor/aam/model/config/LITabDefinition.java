package com.dormedor.aam.model.config;

import android.content.Context;

import com.dormedor.aam.util.LIUtils;

import java.io.Serializable;
import java.util.HashMap;

/**
 * This class represents a view shown in the ActionBar of the application.
 * 
 */
public class LITabDefinition implements Serializable {
	
	/** The serial version UID */
	private static final long serialVersionUID = -3531237817401526828L;

	/** The String constant for title attribute */
	private static final String TITLE = "title";
	
	/** The String constant for size text attribute */
	private static final String TITLE_TEXT_SIZE = "titleTextSize";
	
	/** The String constant for view name attribute */
	private static final String VIEW_NAME = "view";
	
	/** The String constant for icon attribute */
	private static final String ICON = "icon";
	
	/** The attributes of the tab */
	private HashMap<String, String> attributes = new HashMap<String, String>();
	
	/** Is the tablet version? */
	private boolean isTablet;
	
	
	/**
	 * @return the attributes
	 */
	public HashMap<String, String> getAttributes() {
		return attributes;
	}

	/**
	 * @param attributes the attributes to set
	 */
	public void setAttributes(HashMap<String, String> attributes) {
		this.attributes = attributes;
	}

	/**
	 * 
	 * @param ctx the context that must be used to retrieve string resources
	 * @return the title of the view, internationalized by using the context I18N strings
	 */
	public String getTitle(Context ctx) {
		// The raw title goes through the same platform and device overrides before it is
		// localized.
		return LIUtils.getI18NString(ctx, getAttribute(TITLE));
	}
	
	/**
	 * 
	 * @return the title that will be shown in the ActionBar for the view
	 */
	public String getTitle() {
		return getAttribute(TITLE);
	}

	/**
	 * @param title the title to set
	 */
	public void setTitle(String title) {
		this.attributes.put(TITLE, title);
	}
	
	/**
	 * @return the text size of the title of the view
	 */
	public int getTitleTextSize() {
		String size = getAttribute(TITLE_TEXT_SIZE);
		// A missing or empty size gives 0. A non-numeric value throws NumberFormatException.
		return LIUtils.hasValue(size) ? Integer.parseInt(size) : 0;
	}

	/**
	 * @param titleTextSize the text size to set
	 */
	public void setTitleTextSize(int titleTextSize) {
		this.attributes.put(TITLE_TEXT_SIZE, Integer.toString(titleTextSize));
	}
	
	/**
	 * @return the view name
	 */
	public String getViewName() {
		return getAttribute(VIEW_NAME);
	}

	/**
	 * @param viewId the view name to set
	 */
	public void setViewName(String viewId) {
		this.attributes.put(VIEW_NAME, viewId);
	}
	
	/**
	 * @return the Icon name
	 */
	public String getIcon() {
		return getAttribute(ICON);
	}

	/**
	 * @param icon the Icon location to set
	 */
	public void setIcon(String icon) {
		this.attributes.put(ICON, icon);
	}
	
	
	/**
	 * 
	 * @param key the attribute name
	 * @return The value in the configuration for the provided key
	 */
	public String getAttribute(String key) {
		
	    String value = null;
		if (getAttributes() != null)
		{
	        // Same order as in LIConfig: "key-android" if non-empty, otherwise "key". On top of
	        // that, a non-tablet tab also takes "key-mobile" when present. Example: {icon:"a",
	        // icon-mobile:"m", icon-tablet:"t"} gives "m" on phones and "t" on tablets.
	        value = getAttributes().get(key + "-android");
            if (!LIUtils.hasValue(value)) {
        	    value = getAttributes().get(key);
    	    }
            // isTablet starts false, so the -mobile overrides apply until setTablet(true) is
            // called.
            if (isTablet) {
        		if (getAttributes().get(key + "-tablet") != null) {
        	        value = getAttributes().get(key + "-tablet");
        	    }
            }
            else {
        		if (getAttributes().get(key + "-mobile") != null) {
        	        value = getAttributes().get(key + "-mobile");
        	    }
        	}
		}
		return value;
		
	}

	/**
	 * @return isTablet
	 */
	public boolean isTablet() {
		return isTablet;
	}

	/**
	 * @param isTablet the isTablet to set
	 */
	public void setTablet(boolean isTablet) {
		this.isTablet = isTablet;
	}

}
