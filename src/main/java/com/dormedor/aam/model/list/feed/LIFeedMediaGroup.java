/*
 * Serializable holder of one media entry's three strings, with plain accessors, no checks, and
 * every field null until set.
 */
package com.dormedor.aam.model.list.feed;

import java.io.Serializable;

/**
 * One media:content of a feed item: its medium ("image", "video", "audio"), URL and thumbnail.
 */
public class LIFeedMediaGroup implements Serializable {

	/**
	 * Part of the serialized form of every LIFeedItem that holds it, so it must stay compatible
	 * with theirs.
	 */
	private static final long serialVersionUID = 1L;

	private String contentMedium;
	private String contentURL;
	private String thumbnailURL;

	public String getContentMedium() {
		return contentMedium;
	}

	public void setContentMedium(String contentMedium) {
		this.contentMedium = contentMedium;
	}

	public String getContentURL() {
		return contentURL;
	}

	public void setContentURL(String contentURL) {
		this.contentURL = contentURL;
	}

	public String getThumbnailURL() {
		return thumbnailURL;
	}

	public void setThumbnailURL(String thumbnailURL) {
		this.thumbnailURL = thumbnailURL;
	}

}
