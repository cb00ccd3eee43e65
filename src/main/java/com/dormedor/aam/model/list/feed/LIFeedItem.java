/*
 * This class adds the fields of a parsed feed entry, its media groups, a category and a download
 * status to LIListItem. Every field is a plain property with no checks, and each is null until set
 * except mediaGroups and status. It is Serializable through LIListItem, so whole items can travel
 * as Intent extras.
 */
package com.dormedor.aam.model.list.feed;

import com.dormedor.aam.model.config.LIXMLNode;
import com.dormedor.aam.model.list.LIListItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A feed entry. The app also uses it as its own list item, with a category.
 */
public class LIFeedItem extends LIListItem {

	/**
	 * Serialized items, such as those in Intent extras, are read back only while this value
	 * matches.
	 */
	private static final long serialVersionUID = 1L;

	/** Download state of the item's media while it is kept as a favourite. */
	public enum Status { NONE, DOWNLOADING }

	private String category;
	private String guid;
	private String description;
	private String content;
	private String linkURL;
	private Date pubDate;
	/**
	 * These four media fields and mediaGroups are filled independently; no method here derives one
	 * from another.
	 */
	private String video;
	private String youtubeVideo;
	private String audio;
	private String media;
	/** Seconds, as text. */
	private String duration;
	/**
	 * Not computed from duration here; each is set on its own.
	 */
	private String durationString;
	/**
	 * Created with the item and has no setter, so groups are added through getMediaGroups.
	 */
	private List<LIFeedMediaGroup> mediaGroups = new ArrayList<LIFeedMediaGroup>();
	/**
	 * The item's raw XML element, kept for attributes that the fixed fields don't cover.
	 */
	private LIXMLNode customItem;
	/**
	 * Starts as NONE for each new item and changes only through setStatus.
	 */
	private Status status = Status.NONE;

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getLinkURL() {
		return linkURL;
	}

	public void setLinkURL(String linkURL) {
		this.linkURL = linkURL;
	}

	public Date getPubDate() {
		return pubDate;
	}

	public void setPubDate(Date pubDate) {
		this.pubDate = pubDate;
	}

	public String getVideo() {
		return video;
	}

	public void setVideo(String video) {
		this.video = video;
	}

	public String getYoutubeVideo() {
		return youtubeVideo;
	}

	public void setYoutubeVideo(String youtubeVideo) {
		this.youtubeVideo = youtubeVideo;
	}

	public String getAudio() {
		return audio;
	}

	public void setAudio(String audio) {
		this.audio = audio;
	}

	public String getMedia() {
		return media;
	}

	public void setMedia(String media) {
		this.media = media;
	}

	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public String getDurationString() {
		return durationString;
	}

	public void setDurationString(String durationString) {
		this.durationString = durationString;
	}

	/** Never null. */
	public List<LIFeedMediaGroup> getMediaGroups() {
		return mediaGroups;
	}

	public LIXMLNode getCustomItem() {
		return customItem;
	}

	public void setCustomItem(LIXMLNode customItem) {
		this.customItem = customItem;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

}
