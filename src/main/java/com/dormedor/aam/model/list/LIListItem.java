package com.dormedor.aam.model.list;

import android.content.Context;

import com.dormedor.aam.util.LIUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * An entry of a list view: title, subtitle, image, thumbnail and free string attributes.
 */
public class LIListItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private String title;
	private String subtitle;
	private String image;
	private String thumbnail;
	private Map<String, String> attributes = new HashMap<String, String>();

	/** The attribute's value, or null when it is not set. */
	public String getAttribute(String name) {
		return attributes.get(name);
	}

	/** The live attribute map; changes to it change the item. */
	public Map<String, String> getAttributes() {
		return attributes;
	}

	public String getTitle() {
		return title;
	}

	/** The title, translated when it names a string resource. */
	public String getTitle(Context context) {
		return LIUtils.getI18NString(context, title);
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}

}
