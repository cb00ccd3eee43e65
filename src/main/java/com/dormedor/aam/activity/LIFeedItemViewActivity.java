/*
 * Renders one feed item into an HTML template by replacing ${...} placeholders with the item's
 * fields and by writing CSS rules that hide the blocks whose data is empty. The inherited template
 * pipeline calls replaceStyleHTMLInTemplate and replaceBodyHTMLInTemplate with a list position.
 * Each override resolves the feed item at that position, rewrites the text, then passes it to the
 * superclass, so inherited placeholders are handled afterwards. The video, audio and media getters
 * map paths to local file Uris through LIResourceManager. handleIAMRequest catches a handleMedia
 * link from the page and opens the item's images in a view activity.
 */
package com.dormedor.aam.activity;

import android.net.Uri;
import android.text.TextUtils;

import com.dormedor.aam.model.config.LIXMLNode;
import com.dormedor.aam.model.list.LIListItem;
import com.dormedor.aam.model.list.feed.LIFeedItem;
import com.dormedor.aam.model.list.feed.LIFeedMediaGroup;
import com.dormedor.aam.services.manager.LIResourceManager;
import com.dormedor.aam.util.LIUtils;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Activity which renders a feed item into an HTML template
 */
public class LIFeedItemViewActivity extends LIListItemViewActivity {
	
	public static final String TYPE = ".activity.LIFeedItemViewActivity";
	
	/**
	 * CSS class names that templates put on elements tied to one field; when that field is empty,
	 * replaceStyleHTMLInTemplate hides the class with display:none.
	 */
	protected static final String CATEGORY_CLASS = "category";
	protected static final String DESCRIPTION_CLASS = "description";
	protected static final String CONTENT_CLASS = "content";
	protected static final String PUBDATE_CLASS = "pubdate";
	protected static final String LINKURL_CLASS = "linkurl";
	protected static final String GUID_CLASS = "guid";
	protected static final String VIDEO_CLASS = "video";
	protected static final String YOUTUBE_CLASS = "youtube";
	protected static final String AUDIO_CLASS = "audio";
	protected static final String MEDIA_CLASS = "media";
	protected static final String DURATION_CLASS = "duration";
	protected static final String SLIDESHOW_CLASS = "slideshow";
	protected static final String CUSTOM_ITEM_CLASS = "customitem";
	
	/**
	 * Counterpart classes, made display:block only when the matching field is empty, so templates
	 * can show fallback content.
	 */
	protected static final String CATEGORY_NOT_CLASS = "not-category";
	protected static final String DESCRIPTION_NOT_CLASS = "not-description";
	protected static final String CONTENT_NOT_CLASS = "not-content";
	protected static final String PUBDATE_NOT_CLASS = "not-pubdate";
	protected static final String LINKURL_NOT_CLASS = "not-linkurl";
	protected static final String GUID_NOT_CLASS = "not-guid";
	protected static final String VIDEO_NOT_CLASS = "not-video";
	protected static final String YOUTUBE_NOT_CLASS = "not-youtube";
	protected static final String AUDIO_NOT_CLASS = "not-audio";
	protected static final String MEDIA_NOT_CLASS = "not-media";
	protected static final String DURATION_NOT_CLASS = "not-duration";
	protected static final String SLIDESHOW_NOT_CLASS = "not-slideshow";
	protected static final String CUSTOM_ITEM_NOT_CLASS = "not-customitem";
	
	/**
	 * Regex forms of the body placeholders, escaped so they match the literal text such as
	 * ${CATEGORY}; they are passed to replaceAll.
	 */
	private static final String CATEGORY_MARK = "\\$\\{CATEGORY\\}";
	private static final String DESCRIPTION_MARK = "\\$\\{DESCRIPTION\\}";
	/**
	 * Literal forms of some marks, used with String.contains so a replacement runs only when the
	 * template holds the mark.
	 */
	private static final String DESCRIPTION_MARK_NOT_REGEX = "${DESCRIPTION}";
	private static final String CONTENT_MARK = "\\$\\{CONTENT\\}";
	private static final String CONTENT_MARK_NOT_REGEX = "${CONTENT}";
	private static final String PUBDATE_MARK = "\\$\\{PUBDATE\\}";
	/**
	 * Matches ${PUBDATE:(pattern)} and captures the date pattern in group 1; for example
	 * ${PUBDATE:(dd/MM/yyyy)} captures dd/MM/yyyy.
	 */
	private static final String PUBDATE_DATEFORMAT_MARK = "\\$\\{PUBDATE:\\((.*)\\)\\}";
	private static final String LINKURL_MARK = "\\$\\{LINKURL\\}";
	private static final String GUID_MARK = "\\$\\{GUID\\}";
	private static final String VIDEO_MARK = "\\$\\{VIDEO\\}";
	private static final String VIDEO_MARK_NOT_REGEX = "${VIDEO}";
	private static final String YOUTUBE_MARK = "\\$\\{YOUTUBE\\}";
	private static final String YOUTUBE_MARK_NOT_REGEX = "${YOUTUBE}";
	private static final String AUDIO_MARK = "\\$\\{AUDIO\\}";
	private static final String AUDIO_MARK_NOT_REGEX = "${AUDIO}";
	private static final String MEDIA_MARK = "\\$\\{MEDIA\\}";
	private static final String MEDIA_MARK_NOT_REGEX = "${MEDIA}";
	private static final String DURATION_MARK = "\\$\\{DURATION\\}";
	private static final String DURATION_STRING_MARK = "\\$\\{DURATION_STRING\\}";
	/**
	 * Matches ${CUSTOM_ITEM:(field)} or ${CUSTOM_ITEM:(field:Date[...])}; the lazy group keeps two
	 * marks on one line apart, and replaceCustomItem swaps the .*? for a quoted field name to
	 * target a single mark.
	 */
	protected static final String CUSTOM_ITEM_MARK = "\\$\\{CUSTOM_ITEM:\\((.*?)\\)\\}";
	
	/**
	 * Escaped variants take URL-encoded values for use inside links, except the two duration
	 * marks, which take the same values as their plain forms.
	 */
	private static final String CATEGORY_ESCAPED_MARK = "\\$\\{CATEGORY_ESCAPED\\}";
	private static final String DESCRIPTION_ESCAPED_MARK = "\\$\\{DESCR_ESCAPED\\}";
	private static final String DESCRIPTION_ESCAPED_MARK_NOT_REGEX = "${DESCR_ESCAPED}";
	private static final String CONTENT_ESCAPED_MARK = "\\$\\{CONTENT_ESCAPED\\}";
	private static final String CONTENT_ESCAPED_MARK_NOT_REGEX = "${CONTENT_ESCAPED}";
	private static final String PUBDATE_ESCAPED_MARK = "\\$\\{PUBDATE_ESCAPED\\}";
	private static final String LINKURL_ESCAPED_MARK = "\\$\\{LINKURL_ESCAPED\\}";
	private static final String GUID_ESCAPED_MARK = "\\$\\{GUID_ESCAPED\\}";
	private static final String VIDEO_ESCAPED_MARK = "\\$\\{VIDEO_ESCAPED\\}";
	private static final String AUDIO_ESCAPED_MARK = "\\$\\{AUDIO_ESCAPED\\}";
	private static final String MEDIA_ESCAPED_MARK = "\\$\\{MEDIA_ESCAPED\\}";
	private static final String DURATION_ESCAPED_MARK = "\\$\\{DURATION_ESCAPED\\}";
	private static final String DURATION_STRING_ESCAPED_MARK = "\\$\\{DURATION_STRING_ESCAPED\\}";
	
	/**
	 * Insertion point for generated CSS; new rules are written in front of it and the mark itself
	 * is kept for the superclass.
	 */
	protected static final String STYLE_MARK = "\\$\\{STYLE\\}";
	
	/**
	 * Format spec inside a custom item mark, such as Date[yyyy-MM-dd;dd/MM], with the text between
	 * the brackets in group 1.
	 */
	protected static final String CUSTOMITEM_DATE_MARK = "Date\\[(.*)\\]";
	
	private static final String HTML_FUNC_HANDLE_MEDIA = "handleMedia";
	
	/**
	 * Handles links whose host is handleMedia, ignoring case. It collects each media group whose
	 * medium is exactly "image" into a new list item that carries only the image URL, then opens a
	 * view activity named by the link's name query parameter, starting at index 0. It returns true
	 * for this host even when nothing opened, so the superclass never sees it; any other host goes
	 * to the superclass.
	 */
	@Override
	protected boolean handleIAMRequest(Uri uri) {
		
		if (HTML_FUNC_HANDLE_MEDIA.equalsIgnoreCase(uri.getHost())){
			List<LIListItem> images = new ArrayList<LIListItem>();
			
			LIFeedItem feedItem = getCurrentItem() != null ? (LIFeedItem)getCurrentItem() : null;
			
			if (feedItem != null){
				for (LIFeedMediaGroup mediaGroup : feedItem.getMediaGroups()) {
					if (LIUtils.hasValue(mediaGroup.getContentMedium()) && mediaGroup.getContentMedium().equals("image")){
						LIListItem item = new LIListItem();
						item.setImage(mediaGroup.getContentURL());
						images.add(item);
					}
				}
				
				// Opens the viewer only when at least one image was found and a container is
				// attached.
				if (images.isEmpty() == false && getActivityContainer() != null){
					getActivityContainer().openViewActivity(uri.getQueryParameter("name"), null, null, images.toArray(new LIListItem[images.size()]), 0);
				}
			}
			
			return true;
		}
		else{
			return super.handleIAMRequest(uri);
		}
	}
	
	/**
	 * Builds a CSS string and inserts it before ${STYLE}. It starts from the rule
	 * .%@{display:block;}, whose selector is left as written, then for each empty field appends a
	 * pair that hides the field class and shows its not- class. For example, an item without
	 * category and guid gives
	 * .%@{display:block;}.category{display:none;}.not-category{display:block;}.guid{display:none;}.not-guid{display:block;}.
	 * The result then goes through the superclass step.
	 */
	@Override
	protected String replaceStyleHTMLInTemplate(String text, int position) {
		
		// An item that is not a feed item counts as null here, so no rules are inserted for it.
		LIFeedItem item = getItem(position) != null && getItem(position) instanceof LIFeedItem ? (LIFeedItem)getItem(position) : null;
		
		String styleDefs = ".%@{display:block;}";
		String ret = text;
		
		if(item!=null && !LIUtils.hasValue(item.getCategory())){
            styleDefs += ".%@{display:none;}".replaceFirst("%@", CATEGORY_CLASS);
            styleDefs += ".%@{display:block;}".replaceFirst("%@", CATEGORY_NOT_CLASS);
        }
		
        if(item!=null && !LIUtils.hasValue(item.getDescription())){
            styleDefs += ".%@{display:none;}".replaceFirst("%@", DESCRIPTION_CLASS);
            styleDefs += ".%@{display:block;}".replaceFirst("%@", DESCRIPTION_NOT_CLASS);
        }
        
        // Goes through getContent so subclasses can supply the content; this check also runs for a
        // null item, but the final guard drops the rules in that case.
        if(!LIUtils.hasValue(getContent(item))){
            styleDefs += ".%@{display:none;}".replaceFirst("%@", CONTENT_CLASS);
            styleDefs += ".%@{display:block;}".replaceFirst("%@", CONTENT_NOT_CLASS);
        }
        
        if(item!=null && !LIUtils.hasValue(item.getPubDate())){
            styleDefs += ".%@{display:none;}".replaceFirst("%@", PUBDATE_CLASS);
            styleDefs += ".%@{display:block;}".replaceFirst("%@", PUBDATE_NOT_CLASS);
        }
        
        if(item!=null && !LIUtils.hasValue(item.getLinkURL())){
            styleDefs += ".%@{display:none;}".replaceFirst("%@", LINKURL_CLASS);
            styleDefs += ".%@{display:block;}".replaceFirst("%@", LINKURL_NOT_CLASS);
        }
        
        if(item!=null && !LIUtils.hasValue(item.getGuid())){
            styleDefs += ".%@{display:none;}".replaceFirst("%@", GUID_CLASS);
            styleDefs += ".%@{display:block;}".replaceFirst("%@", GUID_NOT_CLASS);
        }
        
        // Video and YouTube rules go through overridable hooks so subclasses can change when those
        // blocks are hidden.
        styleDefs = videoStyle(item, styleDefs);
        
        styleDefs = youtubeStyle(item, styleDefs);
        
        if(item!=null && !LIUtils.hasValue(item.getAudio())){
            styleDefs += ".%@{display:none;}".replaceFirst("%@", AUDIO_CLASS);
            styleDefs += ".%@{display:block;}".replaceFirst("%@", AUDIO_NOT_CLASS);
        }
        
        if(item!=null && !LIUtils.hasValue(item.getMedia())){
            styleDefs += ".%@{display:none;}".replaceFirst("%@", MEDIA_CLASS);
            styleDefs += ".%@{display:block;}".replaceFirst("%@", MEDIA_NOT_CLASS);
        }
        
        if(item!=null && !LIUtils.hasValue(item.getDuration())){
            styleDefs += ".%@{display:none;}".replaceFirst("%@", DURATION_CLASS);
            styleDefs += ".%@{display:block;}".replaceFirst("%@", DURATION_NOT_CLASS);
        }
        
        if(item!=null && !LIUtils.hasValue(item.getDurationString())){
            styleDefs += ".%@{display:none;}".replaceFirst("%@", DURATION_CLASS);
            styleDefs += ".%@{display:block;}".replaceFirst("%@", DURATION_NOT_CLASS);
        }
        
        // The slideshow block stays visible only when more than one media group is an image; a
        // null list leaves it visible.
        if(item!=null && item.getMediaGroups() != null && !showSlideShow(item.getMediaGroups())){
        	styleDefs += ".%@{display:none;}".replaceFirst("%@", SLIDESHOW_CLASS);
            styleDefs += ".%@{display:block;}".replaceFirst("%@", SLIDESHOW_NOT_CLASS);
        }
        
        if (item != null && !LIUtils.hasValue(item.getCustomItem())){
        	styleDefs += ".%@{display:none;}".replaceFirst("%@", CUSTOM_ITEM_CLASS);
        	styleDefs += ".%@{display:block;}".replaceFirst("%@", CUSTOM_ITEM_NOT_CLASS);
        }
        
        // styleDefs always holds at least the starting rule, so this guard in effect checks only
        // the item. In the replacement, the regex escapes of STYLE_MARK turn back into the literal
        // ${STYLE}, so the mark survives for the superclass.
        if (item != null && LIUtils.hasValue(styleDefs)){
            ret = ret.replaceAll(STYLE_MARK, styleDefs + STYLE_MARK);
        }
        
		return super.replaceStyleHTMLInTemplate(ret, position);
	}
	
	/**
	 * Hides the image block and shows not-image whenever a feed item has a direct video or a
	 * YouTube video, so the video takes the picture's place; otherwise the superclass decides.
	 */
	@Override
	protected String imageStyle(LIListItem item, String styleDefs){
		
		if (item != null && item instanceof LIFeedItem && (LIUtils.hasValue(((LIFeedItem)item).getVideo()) || LIUtils.hasValue(((LIFeedItem)item).getYoutubeVideo()))){
			styleDefs += ".%@{display:none;}".replaceFirst("%@", "image");
            styleDefs += ".%@{display:block;}".replaceFirst("%@", "not-image");
		}
		else{
			styleDefs = super.imageStyle(item, styleDefs);
		}
		
		return styleDefs;
	}
	
	/**
	 * Appends the hide and show pair for video only when a non-null item has no video; otherwise
	 * styleDefs comes back unchanged.
	 */
	protected String videoStyle(LIFeedItem item, String styleDefs){
		
		if(item!=null && !LIUtils.hasValue(item.getVideo())){
            styleDefs += ".%@{display:none;}".replaceFirst("%@", VIDEO_CLASS);
            styleDefs += ".%@{display:block;}".replaceFirst("%@", VIDEO_NOT_CLASS);
        }
		
		return styleDefs;
	}
	
	/**
	 * Same pattern as videoStyle, keyed on the YouTube value.
	 */
	protected String youtubeStyle(LIFeedItem item, String styleDefs){
		
		if(item!=null && !LIUtils.hasValue(item.getYoutubeVideo())){
            styleDefs += ".%@{display:none;}".replaceFirst("%@", YOUTUBE_CLASS);
            styleDefs += ".%@{display:block;}".replaceFirst("%@", YOUTUBE_NOT_CLASS);
        }
		
		return styleDefs;
	}
	
	/**
	 * Counts media groups whose medium equals "image" ignoring case, and is true only for two or
	 * more; three images and one video give 3 > 1. The literal is the receiver of
	 * equalsIgnoreCase, so a null medium counts as no match.
	 */
	private boolean showSlideShow(List<LIFeedMediaGroup> mediaGroups){
		int cont = 0;
		
		for (LIFeedMediaGroup mediaGroup : mediaGroups){
			if ("image".equalsIgnoreCase(mediaGroup.getContentMedium())){
				cont++;
			}
		}
		
		return cont > 1;
	}

	/**
	 * Fills the body placeholders in a fixed order, then hands the text to the superclass. Plain
	 * marks take HTML-encoded text for category, link and guid, but the raw text for description
	 * and content, so those may carry markup. Escaped marks take URL-encoded values. Marks whose
	 * field is empty mostly stay in the text for the superclass; content, plain pubdate and
	 * duration string marks are blanked instead.
	 */
	@Override
	protected String replaceBodyHTMLInTemplate(String text, int position) {
		
		LIFeedItem item = getItem(position) != null && getItem(position) instanceof LIFeedItem ? (LIFeedItem)getItem(position) : null;
		
		String ret = text;
		
		//Text part
		if (item != null && LIUtils.hasValue(item.getCategory())){
			// quoteReplacement keeps any $ or backslash in the value literal; replaceAll would
			// otherwise read $1 as a group reference.
			ret = ret.replaceAll(CATEGORY_MARK, Matcher.quoteReplacement(TextUtils.htmlEncode(item.getCategory())));
		}
		
		if (item != null && LIUtils.hasValue(item.getDescription()) && ret.contains(DESCRIPTION_MARK_NOT_REGEX)){
			ret = ret.replaceAll(DESCRIPTION_MARK, Matcher.quoteReplacement(item.getDescription()));
		}
		
		if (LIUtils.hasValue(getContent(item)) && ret.contains(CONTENT_MARK_NOT_REGEX)){
			String content = getContent(item);
			content = Matcher.quoteReplacement(content);
			ret = ret.replaceAll(CONTENT_MARK, content);
		}
		else{
			// Runs when the content is empty or the mark is absent, so no ${CONTENT} is left in
			// the text.
			ret = ret.replaceAll(CONTENT_MARK, "");
		}
		
		if (item != null && LIUtils.hasValue(item.getPubDate())){
			
			// A ${PUBDATE:(pattern)} mark takes priority. The pattern of the first such mark
			// formats every format mark in the text, and plain ${PUBDATE} is replaced only when no
			// format mark exists.
			Pattern pattern = Pattern.compile(PUBDATE_DATEFORMAT_MARK);
			Matcher matcher = pattern.matcher(ret);
					
			if (matcher.find()){
				String dateFormat = matcher.group(1);
				ret = matcher.replaceAll(LIUtils.stringFromDate(item.getPubDate(), dateFormat));
			}
			else{
				ret = ret.replaceAll(PUBDATE_MARK, LIUtils.stringFromDate(item.getPubDate()));
			}
		}
		else{
			// Without a date only the plain mark is cleared; format marks stay in the text.
			ret = ret.replaceAll(PUBDATE_MARK, "");
		}
		
		if (item != null && LIUtils.hasValue(item.getLinkURL())){
			ret = ret.replaceAll(LINKURL_MARK, Matcher.quoteReplacement(TextUtils.htmlEncode(item.getLinkURL())));
		}
		
		if (item != null && LIUtils.hasValue(item.getGuid())){
			ret = ret.replaceAll(GUID_MARK, Matcher.quoteReplacement(TextUtils.htmlEncode(item.getGuid())));
		}
		
		if (item != null && LIUtils.hasValue(item.getVideo()) && ret.contains(VIDEO_MARK_NOT_REGEX)){
			// getVideo percent-encodes the path and may map it to a local file Uri before it is
			// inserted.
			ret = ret.replaceAll(VIDEO_MARK, getVideo(item));
		}
		
		if (item != null && LIUtils.hasValue(item.getYoutubeVideo()) && ret.contains(YOUTUBE_MARK_NOT_REGEX)){
			ret = ret.replaceAll(YOUTUBE_MARK, item.getYoutubeVideo());
		}
		
		if (item != null && LIUtils.hasValue(item.getAudio()) && ret.contains(AUDIO_MARK_NOT_REGEX)){
			ret = ret.replaceAll(AUDIO_MARK, getAudio(item));
		}
		
		if (item != null && LIUtils.hasValue(item.getMedia()) && ret.contains(MEDIA_MARK_NOT_REGEX)){
			ret = ret.replaceAll(MEDIA_MARK, getMedia(item));
		}
		
		if (item != null && LIUtils.hasValue(item.getDuration())){
			// The duration is turned into display text by LIUtils.getTimeString.
			ret = ret.replaceAll(DURATION_MARK, LIUtils.getTimeString(item.getDuration()));
		}
		
		if (item != null && LIUtils.hasValue(item.getDurationString())){
			ret = ret.replaceAll(DURATION_STRING_MARK, item.getDurationString());
		}
		else{
			ret = ret.replaceAll(DURATION_STRING_MARK, "");
		}
		
		if (item != null && LIUtils.hasValue(item.getCustomItem())){
			// The caller's check ensures the custom node is present, which replaceCustomItem
			// relies on.
			ret = replaceCustomItem(ret, item);
		}
		
		if (item != null && LIUtils.hasValue(item.getCategory())){
			// URLEncoder uses form encoding, so a space becomes + and & becomes %26.
			ret = ret.replaceAll(CATEGORY_ESCAPED_MARK, URLEncoder.encode(item.getCategory()));
		}
		
		if (item != null && LIUtils.hasValue(item.getDescription()) && ret.contains(DESCRIPTION_ESCAPED_MARK_NOT_REGEX)){
			ret = ret.replaceAll(DESCRIPTION_ESCAPED_MARK, URLEncoder.encode(item.getDescription()));
		}
		
		if (LIUtils.hasValue(getContent(item)) && ret.contains(CONTENT_ESCAPED_MARK_NOT_REGEX)){
			ret = ret.replaceAll(CONTENT_ESCAPED_MARK, URLEncoder.encode(getContent(item)));
		}
		
		if (item != null && LIUtils.hasValue(item.getPubDate())){
			// This date comes from its locale-dependent text, not from any template pattern.
			ret = ret.replaceAll(PUBDATE_ESCAPED_MARK, URLEncoder.encode(item.getPubDate().toLocaleString()));
		}
		
		if (item != null && LIUtils.hasValue(item.getLinkURL())){
			ret = ret.replaceAll(LINKURL_ESCAPED_MARK, URLEncoder.encode(item.getLinkURL()));
		}
		
		if (item != null && LIUtils.hasValue(item.getGuid())){
			ret = ret.replaceAll(GUID_ESCAPED_MARK, URLEncoder.encode(item.getGuid()));
		}
		
		if (item != null && LIUtils.hasValue(item.getVideo())){
			ret = ret.replaceAll(VIDEO_ESCAPED_MARK, URLEncoder.encode(item.getVideo()));
		}
		
		if (item != null && LIUtils.hasValue(item.getAudio())){
			ret = ret.replaceAll(AUDIO_ESCAPED_MARK, URLEncoder.encode(item.getAudio()));
		}
		
		if (item != null && LIUtils.hasValue(item.getMedia())){
			ret = ret.replaceAll(MEDIA_ESCAPED_MARK, URLEncoder.encode(item.getMedia()));
		}
		
		if (item != null && LIUtils.hasValue(item.getDuration())){
			ret = ret.replaceAll(DURATION_ESCAPED_MARK, LIUtils.getTimeString(item.getDuration()));
		}
		
		if (item != null && LIUtils.hasValue(item.getDurationString())){
			ret = ret.replaceAll(DURATION_STRING_ESCAPED_MARK, item.getDurationString());
		}
		
		return super.replaceBodyHTMLInTemplate(ret, position);
	}
	
	/**
	 * For each ${CUSTOM_ITEM:(...)} mark, looks up the named child of the item's custom XML node
	 * and writes its value into every mark with the same inside text. A suffix after the first
	 * colon marks a date: the field name comes before it, and Date[...] holds one or two patterns
	 * split on ';'. With two, the value is parsed with the first and printed with the second; with
	 * one, it is parsed as an RSS date and printed with that pattern. For example,
	 * pub:Date[yyyy-MM-dd;dd/MM] reads child pub with yyyy-MM-dd and prints it as dd/MM.
	 */
	protected String replaceCustomItem(String ret, LIFeedItem item){
		Pattern pattern = Pattern.compile(CUSTOM_ITEM_MARK);
		Matcher matcher = pattern.matcher(ret);
		
		// The matcher scans the text as it was when created; rewrites of ret inside the loop do
		// not change which marks are found. A repeated mark is found again, but by then its
		// replaceAll matches nothing.
		while (matcher.find()){
			String fieldName = matcher.group(1);
			
			// fieldName keeps the whole inside text, format included, so the mark regex built
			// below matches this exact mark.
			int posFormat = fieldName.indexOf(":");
			String value = "";
			
			if (posFormat != -1){
				//Get format
				String field = fieldName.substring(0, posFormat);
				String format = fieldName.substring(posFormat + 1);
				
				Pattern pDate = Pattern.compile(CUSTOMITEM_DATE_MARK);
				Matcher mDate = pDate.matcher(format);
						
				// A format without Date[...] leaves value empty.
				while (mDate.find()){
					
					String dateFormats = mDate.group(1);
					String[] arrFormats = dateFormats.split(";");
					
					if (item.getCustomItem().getChildWithName(field) != null && LIUtils.hasValue(item.getCustomItem().getChildWithName(field).getValue())){
					
						if (arrFormats.length > 1){
							//We parse date with first format + we show with second
							Date date = LIUtils.parseRSSDate(item.getCustomItem().getChildWithName(field).getValue(), new SimpleDateFormat(arrFormats[0]));
							value = LIUtils.stringFromDate(date, arrFormats[1]);
						}
						else{
							Date date= LIUtils.parseRSSDate(item.getCustomItem().getChildWithName(field).getValue());
							value = LIUtils.stringFromDate(date, arrFormats[0]);
						}
					}
				}
			}
			else{
				//Treat as string
				LIXMLNode childItem = item.getCustomItem().getChildWithName(fieldName);
				// A missing child, or a value that fails hasValueOr0, replaces every copy of this
				// mark with the empty value.
				if (childItem != null && LIUtils.hasValueOr0(childItem.getValue())){
					value = item.getCustomItem().getChildWithName(fieldName).getValue();
				}
				else{
					ret = ret.replaceAll(CUSTOM_ITEM_MARK.replace(".*?", Pattern.quote(fieldName)), value);
				}
			}
			
			if (LIUtils.hasValueOr0(value)){
				// Swapping .*? for the quoted name, for field title, gives
				// \$\{CUSTOM_ITEM:\((\Qtitle\E)\)\}, so only marks that name this field are
				// replaced.
				String markRegex = CUSTOM_ITEM_MARK.replace(".*?", Pattern.quote(fieldName));
				ret = ret.replaceAll(markRegex, Matcher.quoteReplacement(value));
			}
		}
		
		return ret;
	}
	
	/**
	 * Percent-encodes every character outside the listed set, leaving URL delimiters and existing
	 * % escapes as they are, so a space becomes %20. Unless the value already points into
	 * android_asset, it asks LIResourceManager for a local file Uri and uses it when one is
	 * returned. The caller has checked that the video value is present.
	 */
	protected String getVideo(LIFeedItem item){
		String value = item.getVideo();
		value = Uri.encode(value, ":/?#[]@&+,;=%");
		
		if (value.contains("file:///android_asset/") == false && getActivityContainer() != null){
			Uri uri = LIResourceManager.getUriFile(getActivityContainer(), value);
			if (uri != null){
				value = uri.toString();
			}
		}
		
		return value;
	}
	
	/**
	 * Same resolution as getVideo but without percent-encoding, so the raw audio path is passed
	 * on.
	 */
	protected String getAudio(LIFeedItem item){
		String value = item.getAudio();
		
		if (item.getAudio().contains("file:///android_asset/") == false && getActivityContainer() != null){
			Uri uri = LIResourceManager.getUriFile(getActivityContainer(), item.getAudio());
			if (uri != null){
				value = uri.toString();
			}
		}
		
		return value;
	}
	
	/**
	 * Same resolution as getAudio, applied to the media value.
	 */
	protected String getMedia(LIFeedItem item){
		String value = item.getMedia();
		
		if (item.getMedia().contains("file:///android_asset/") == false && getActivityContainer() != null){
			Uri uri = LIResourceManager.getUriFile(getActivityContainer(), item.getMedia());
			if (uri != null){
				value = uri.toString();
			}
		}
		
		return value;
	}
	
	/**
	 * Hook shared by the style and body passes so both agree on what the content is; a null item
	 * gives an empty string.
	 */
	protected String getContent(LIFeedItem item){
		return item != null ? item.getContent() : "";
	}
	
}
