/*
 * Turns an RSS document into an LIFeed with a namespace-aware DOM parse, matching elements by
 * local name so prefixed names like content:encoded and media:content are found by their bare
 * names. getFeed walks each channel under the root for title, pubDate and item; getFeedItem fills
 * one item, routing enclosures and media elements through addMediaElement and addMedia. Those
 * record every media URL as a group and promote the first URL of each kind to the item's image,
 * video, audio or media field. The children helper, used throughout, lists only direct element
 * children.
 */
package com.dormedor.aam.services.provider.xml;

import com.dormedor.aam.model.config.LIXMLNode;
import com.dormedor.aam.model.list.feed.LIFeed;
import com.dormedor.aam.model.list.feed.LIFeedItem;
import com.dormedor.aam.model.list.feed.LIFeedMediaGroup;
import com.dormedor.aam.util.LIUtils;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Parses an RSS 2.0 feed into an LIFeed: per item title, link, guid, description,
 * content:encoded, pubDate, category, enclosures, media:group / media:content / media:thumbnail,
 * itunes:duration, and a customitem element as the item's LIXMLNode.
 */
public class LIFeedParser {

	public LIFeed getFeed(InputSource source) throws SAXException, ParserConfigurationException, IOException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Without namespace awareness getLocalName returns null for every element, and no name
		// below would match.
		factory.setNamespaceAware(true);
		Element root = factory.newDocumentBuilder().parse(source).getDocumentElement();

		LIFeed feed = new LIFeed();
		// Only channel elements directly under the root are read; items from several channels all
		// land in one feed, and a later channel's title or pubDate overwrites an earlier one.
		for (Element channel : children(root)) {
			if ("channel".equals(channel.getLocalName())) {
				for (Element child : children(channel)) {
					String name = child.getLocalName();
					if ("title".equals(name)) {
						feed.setTitle(child.getTextContent().trim());
					} else if ("pubDate".equals(name)) {
						feed.setPubDate(LIUtils.parseRSSDate(child.getTextContent()));
					} else if ("item".equals(name)) {
						feed.getFeedItems().add(getFeedItem(child));
					}
				}
			}
		}
		return feed;
	}

	private LIFeedItem getFeedItem(Element element) {
		LIFeedItem item = new LIFeedItem();
		for (Element child : children(element)) {
			String name = child.getLocalName();
			// Text is taken and trimmed for every child, even those whose attributes are all that
			// is used.
			String value = child.getTextContent().trim();
			if ("title".equals(name)) {
				item.setTitle(value);
			} else if ("link".equals(name)) {
				item.setLinkURL(value);
			} else if ("guid".equals(name)) {
				item.setGuid(value);
			} else if ("description".equals(name)) {
				item.setDescription(value);
			} else if ("encoded".equals(name)) {
				item.setContent(value);
			} else if ("pubDate".equals(name)) {
				item.setPubDate(LIUtils.parseRSSDate(value));
			} else if ("category".equals(name)) {
				if (item.getCategory() == null) {
					item.setCategory(value);
				}
			} else if ("enclosure".equals(name)) {
				// The medium comes from the MIME type: "audio/mpeg" gives "audio", while a missing
				// or unknown type gives null, so the URL goes to the media field.
				addMedia(item, medium(child.getAttribute("type")), child.getAttribute("url"));
			} else if ("group".equals(name)) {
				// Each child of a media:group is handled as a content or thumbnail element.
				for (Element media : children(child)) {
					addMediaElement(item, media);
				}
			} else if ("duration".equals(name)) {
				item.setDurationString(value);
			} else if ("customitem".equals(name)) {
				item.setCustomItem(toNode(child));
			} else {
				// Every child not matched above lands here, including media:content and
				// media:thumbnail outside a group; addMediaElement ignores any other name.
				addMediaElement(item, child);
			}
		}
		// Items without a guid fall back to their link, which may itself be null.
		if (item.getGuid() == null) {
			item.setGuid(item.getLinkURL());
		}
		return item;
	}

	/** A media:content (with its duration and media:thumbnail) or a media:thumbnail element. */
	private void addMediaElement(LIFeedItem item, Element element) {
		String url = element.getAttribute("url");
		// A thumbnail always sets the item's thumbnail, to "" when it has no url, and the last one
		// wins.
		if ("thumbnail".equals(element.getLocalName())) {
			item.setThumbnail(url);
		} else if ("content".equals(element.getLocalName()) && url.length() > 0) {
			String medium = element.getAttribute("medium");
			// An explicit medium attribute wins over the one derived from type, so medium "image"
			// with type "video/mp4" counts as an image.
			LIFeedMediaGroup group = addMedia(item, medium.length() > 0 ? medium : medium(element.getAttribute("type")), url);
			// Each later content that carries a duration overwrites the item's duration.
			if (element.getAttribute("duration").length() > 0) {
				item.setDuration(element.getAttribute("duration"));
			}
			for (Element thumbnail : children(element)) {
				if ("thumbnail".equals(thumbnail.getLocalName())) {
					// Only thumbnails nested in this content reach its group, and the last such
					// thumbnail wins.
					group.setThumbnailURL(thumbnail.getAttribute("url"));
				}
			}
		}
	}

	/** Adds a media group; the first image, video, audio or other media also fills the item's field. */
	private LIFeedMediaGroup addMedia(LIFeedItem item, String medium, String url) {
		LIFeedMediaGroup group = new LIFeedMediaGroup();
		group.setContentMedium(medium);
		group.setContentURL(url);
		item.getMediaGroups().add(group);
		// Each kind keeps its first URL; the exception is a video URL containing either host
		// string, which goes to the YouTube field every time, so the last one wins, and never to
		// the video field.
		if ("image".equals(medium)) {
			if (item.getImage() == null) {
				item.setImage(url);
			}
		} else if ("video".equals(medium)) {
			if (url.contains("youtube.com/") || url.contains("youtu.be/")) {
				item.setYoutubeVideo(url);
			} else if (item.getVideo() == null) {
				item.setVideo(url);
			}
		} else if ("audio".equals(medium)) {
			if (item.getAudio() == null) {
				item.setAudio(url);
			}
		} else if (item.getMedia() == null) {
			item.setMedia(url);
		}
		return group;
	}

	/** "image", "video" or "audio" from a MIME type, else null. */
	private static String medium(String type) {
		// slash > 0 rejects both a missing slash and a leading one; "video/mp4" gives "video",
		// "application/pdf" gives null.
		int slash = type.indexOf('/');
		String kind = slash > 0 ? type.substring(0, slash) : "";
		return kind.equals("image") || kind.equals("video") || kind.equals("audio") ? kind : null;
	}

	private static LIXMLNode toNode(Element element) {
		List<Element> children = children(element);
		// A leaf keeps its trimmed text; an element with child elements gets null text, so any
		// text between its children is dropped.
		LIXMLNode node = new LIXMLNode(element.getLocalName(), children.isEmpty() ? element.getTextContent().trim() : null);
		for (Element child : children) {
			node.addChild(toNode(child));
		}
		return node;
	}

	private static List<Element> children(Element element) {
		List<Element> children = new ArrayList<Element>();
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element) {
				children.add((Element) node);
			}
		}
		return children;
	}
}
