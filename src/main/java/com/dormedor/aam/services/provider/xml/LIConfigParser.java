/*
 * Builds an LIConfig from the app XML with a DOM parse: the root's attributes become the config's
 * attributes, and each direct child element of the root is sorted by tag into tab, default view,
 * search view or named view definitions. The tablet flag and screen density are read once per
 * parse and given to every definition built here, views getting both and tabs only the flag. Views
 * keep document order in a LinkedHashMap keyed by name, and tabs keep it in a list.
 */
package com.dormedor.aam.services.provider.xml;

import android.content.Context;

import com.dormedor.aam.model.config.LIConfig;
import com.dormedor.aam.model.config.LITabDefinition;
import com.dormedor.aam.model.config.LIViewDefinition;
import com.dormedor.aam.model.list.LIListItem;
import com.dormedor.aam.util.LIUtils;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Reads the application config (assets/app.xml):
 * <pre>
 * &lt;config activityViewClass=".." analyticsDelegate=".." splashTime=".." ...&gt;   application attributes
 *   &lt;defaultView screenOrientation=".." .../&gt;        attributes every view inherits
 *   &lt;searchView name=".." type=".." .../&gt;           optional
 *   &lt;view name="HomeView" type=".fragment.HomeView" title=".." ...&gt;   in order
 *     &lt;item title=".." subtitle=".." image=".." thumbnail=".." .../&gt;  list items of the view
 *   &lt;/view&gt;
 *   &lt;tab title=".." view="TodayView" icon=".." titleTextSize=".."/&gt;   in order
 * &lt;/config&gt;
 * </pre>
 * Any attribute may carry a -android, -tablet (or, on tabs, -mobile) variant.
 */
public class LIConfigParser {

	public LIConfig getConfig(Context context, InputSource source)
			throws SAXException, ParserConfigurationException, IOException {
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(source).getDocumentElement();
		boolean tablet = LIUtils.isHoneycombTablet(context);
		int density = context.getResources().getDisplayMetrics().densityDpi;

		LIConfig config = new LIConfig();
		config.setAttributes(attributes(root));
		// A fresh definition is the fallback when the file has no defaultView element; a later
		// defaultView replaces it.
		config.setDefaultViewDiefinition(new LIViewDefinition());
		// LinkedHashMap keeps views in document order; a second view with the same name replaces
		// the first one's value but keeps its position.
		HashMap<String, LIViewDefinition> views = new LinkedHashMap<String, LIViewDefinition>();
		List<LITabDefinition> tabs = new ArrayList<LITabDefinition>();

		NodeList nodes = root.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			// Text, whitespace and comment nodes between elements are skipped; only direct
			// children of the root are read, and other tags are ignored.
			if (nodes.item(i).getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			Element element = (Element) nodes.item(i);
			String tag = element.getTagName();
			if ("tab".equals(tag)) {
				LITabDefinition tab = new LITabDefinition();
				tab.setAttributes(attributes(element));
				tab.setTablet(tablet);
				tabs.add(tab);
			} else if ("view".equals(tag) || "defaultView".equals(tag) || "searchView".equals(tag)) {
				LIViewDefinition view = new LIViewDefinition(attributes(element));
				view.setTablet(tablet);
				view.setDensity(density);
				// defaultView and searchView elements also get their item descendants read, the
				// same as named views.
				view.setListItems(items(element));
				if ("defaultView".equals(tag)) {
					config.setDefaultViewDiefinition(view);
				} else if ("searchView".equals(tag)) {
					config.setSearchViewDiefinition(view);
				} else {
					views.put(view.getName(), view);
				}
			}
		}
		config.setViewDiefinitions(views);
		config.setTabDefinitions(tabs);
		return config;
	}

	private static List<LIListItem> items(Element view) {
		List<LIListItem> items = new ArrayList<LIListItem>();
		// getElementsByTagName searches all descendants, not just children, so item elements
		// nested at any depth under the view are collected, in document order.
		NodeList nodes = view.getElementsByTagName("item");
		for (int i = 0; i < nodes.getLength(); i++) {
			LinkedHashMap<String, String> attributes = attributes((Element) nodes.item(i));
			LIListItem item = new LIListItem();
			item.setTitle(attributes.get("title"));
			item.setSubtitle(attributes.get("subtitle"));
			item.setImage(attributes.get("image"));
			item.setThumbnail(attributes.get("thumbnail"));
			// Every attribute, including the four copied above, also goes into the item's map, so
			// variant keys such as title-tablet stay reachable there.
			item.getAttributes().putAll(attributes);
			items.add(item);
		}
		return items;
	}

	/**
	 * No variant suffix is resolved here; keys keep names such as title-android, and values are
	 * the raw attribute text.
	 */
	private static LinkedHashMap<String, String> attributes(Element element) {
		LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
		NamedNodeMap attrs = element.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			map.put(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
		}
		return map;
	}
}
