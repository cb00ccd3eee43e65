package com.dormedor.aam.model.config;

import com.dormedor.aam.model.list.LIListItem;
import com.dormedor.aam.util.LIUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A view described by string attributes (name, source, title, type) and, for composed views, a
 * list of items.
 */
public class  LIViewDefinition implements Serializable {

	/** The serial version UID */
	private static final long serialVersionUID = -1640253748093004641L;
	
	/** The String constant for the view's source */
	private static final String SOURCE = "source";
	
	/** The String constant for the view's type */
	private static final String TYPE = "type";
	
	/** The String constant for the view's name */
	private static final String NAME = "name";
	
	/** The String constant for the view's title */
	private static final String TITLE = "title";
	

	/** The HashMap containing the atributes of the view */
	private Map<String, String> attributes;
	
	/** The list items (LIListItem) of the view */
	private List<LIListItem> listItems;
	
	/** The view is for tablet */
	private boolean isTablet;

	/** The screen density set for the view */
	private int dp;

	/**
	 * The default map keeps attributes in insertion order.
	 */
	public LIViewDefinition() {
		this(new LinkedHashMap<String, String>());
	}
	
	/**
	 * @param attributes a Map of attributes (as Map<String, String>)
	 */
	public LIViewDefinition(Map<String, String> attributes) {
		// The map is stored as given, not copied, and the setters write straight into it, so it
		// must be mutable. Changes made by the caller are visible here.
		this.attributes = attributes;
		listItems = new ArrayList<LIListItem>();
	}
	
	/**
	 * 
	 * @return the view name
	 */
	public String getName() {
		return getAttribute(NAME);
	}

	/**
	 * Sets the view name
	 * 
	 * @param name the view name
	 */
	public void setName(String name) {
		this.attributes.put(NAME, name);
	}

	/**
	 * 
	 * @return the view source
	 */
	public String getSource() {
		return getAttribute(SOURCE);
	}

	/**
	 * Sets the view source
	 * 
	 * @param source the view source
	 */
	public void setSource(String source) {
		this.attributes.put(SOURCE, source);
	}
	
	/**
	 * @return the title of the view
	 */
	public String getTitle() {
		return getAttribute(TITLE);
	}

	/**
	 * @param title the title of the view
	 */
	public void setTitle(String title) {
		this.attributes.put(TITLE, title);
	}
	
	/**
	 * @return the type of the view 
	 */
	public String getType() {
		return getAttribute(TYPE);
	}

	/**
	 * @param type the type of the view
	 */
	public void setType(String type) {
		this.attributes.put(TYPE, type);
	}
	
	/**
	 * 
	 * @return the HashMap containing the attributes of the view.
	 */
	public Map<String, String> getAttributes() {
		return attributes;
	}
	
	/**
	 * 
	 * @param attributeName the attribute name 
	 * @return the attribute value as String
	 */
	public String getAttribute(String attributeName) {
	    String value = null;
		if (getAttributes() != null){
	        // Resolution order: "name-android" if non-empty, otherwise "name". On tablets,
	        // "name-tablet" replaces both whenever present. Unlike LITabDefinition, there is no
	        // -mobile variant.
	        value = getAttributes().get(attributeName + "-android");
            if (!LIUtils.hasValue(value)) {
        	    value = getAttributes().get(attributeName);
    	    }
            // isTablet starts false, so tablet overrides are ignored until setTablet(true) is
            // called.
            if (isTablet) {
        		if (getAttributes().get(attributeName + "-tablet") != null) {
        	        value = getAttributes().get(attributeName + "-tablet");
        	    }
        	}
		}
		return value;
	}

	/**
	 * @param attributes the attributes to set
	 */
	public void setAttributes(LinkedHashMap<String, String> attributes) {
		// Accepts only a LinkedHashMap, while the constructor accepts any Map.
		this.attributes = attributes;
	}
	
	/**
	 * @return the list items of this ViewDefinition if the view is composed
	 */
	public List<LIListItem> getListItems() {
		return listItems;
	}

	/**
	 * @param listItems the list items to set
	 */
	public void setListItems(List<LIListItem> listItems) {
		this.listItems = listItems;
	}

    public boolean isTablet() {
        return isTablet;
    }

    public void setTablet(boolean isTablet) {
        this.isTablet = isTablet;
    }

    public void setDensity(int dp) {
        this.dp = dp;
    }

	
}
