package com.dormedor.aam.activity;

import android.text.TextUtils;

import com.dormedor.aam.model.list.LIListItem;
import com.dormedor.aam.services.manager.LIResourceManager;
import com.dormedor.aam.util.LIUtils;

import java.util.regex.Matcher;

/**
 * Renders the item at the argument position of the argument items into the HTML template (the
 * asset li_item_template.html). ${STYLE} gets CSS that hides the classes of missing fields;
 * ${TITLE}, ${SUBTITLE}, ${IMAGE} and ${THUMBNAIL} get the item's values. The sections whose
 * ${PUBDATE}, ${DESCRIPTION}, ${CONTENT} or ${LINKURL} is left unfilled are removed.
 */
public class LIListItemViewActivity extends LIHTMLViewActivity {

	public static final String TYPE = ".activity.LIListItemViewActivity";

	private static final String STYLE_MARK = "\\$\\{STYLE\\}";
	private static final String TITLE_MARK = "\\$\\{TITLE\\}";
	private static final String SUBTITLE_MARK = "\\$\\{SUBTITLE\\}";
	private static final String IMAGE_MARK = "\\$\\{IMAGE\\}";
	private static final String THUMBNAIL_MARK = "\\$\\{THUMBNAIL\\}";
	private static final String UNFILLED_SECTION = "<(p|div)\\b[^>]*>.*\\$\\{(PUBDATE|DESCRIPTION|CONTENT|LINKURL)\\}.*</\\1>";

	private LIListItem[] items;
	private int position;
	private static final String TEMPLATE = "li_item_template.html";

	@Override
	protected void handleArguments() {
		super.handleArguments();
		if (getArguments() != null) {
			items = (LIListItem[]) getArguments().getSerializable(ITEMS);
			position = getArguments().getInt(POSITION);
		}
	}

	@Override
	protected String getHTML() {
		String html = LIResourceManager.getContentFile(getActivity(), TEMPLATE);
		if (html == null) {
			return null;
		}
		html = replaceStyleHTMLInTemplate(html, position);
		return replaceBodyHTMLInTemplate(html, position);
	}

	protected String replaceStyleHTMLInTemplate(String text, int position) {
		LIListItem item = getItem(position);
		String styleDefs = "";
		if (item != null) {
			if (!LIUtils.hasValue(item.getTitle())) {
				styleDefs += ".title{display:none;}.not-title{display:block;}";
			}
			if (!LIUtils.hasValue(item.getSubtitle())) {
				styleDefs += ".subtitle{display:none;}.not-subtitle{display:block;}";
			}
			styleDefs = imageStyle(item, styleDefs);
		}
		return text.replaceAll(STYLE_MARK, Matcher.quoteReplacement(styleDefs));
	}

	/** Adds the CSS that hides the image when the item has none. */
	protected String imageStyle(LIListItem item, String styleDefs) {
		if (item != null && !LIUtils.hasValue(item.getImage())) {
			styleDefs += ".image{display:none;}.not-image{display:block;}";
		}
		return styleDefs;
	}

	protected String replaceBodyHTMLInTemplate(String text, int position) {
		LIListItem item = getItem(position);
		if (item == null) {
			return text;
		}
		return text.replaceAll(UNFILLED_SECTION, "").replaceAll(TITLE_MARK, value(item.getTitle(getActivity())))
				.replaceAll(SUBTITLE_MARK, value(item.getSubtitle()))
				.replaceAll(IMAGE_MARK, value(item.getImage()))
				.replaceAll(THUMBNAIL_MARK, value(item.getThumbnail()));
	}

	private static String value(String text) {
		return text != null ? Matcher.quoteReplacement(TextUtils.htmlEncode(text)) : "";
	}

	/** The item at position, or null. */
	public LIListItem getItem(int position) {
		return items != null && position >= 0 && position < items.length ? items[position] : null;
	}

	public LIListItem getCurrentItem() {
		return getItem(position);
	}
}
