package com.dormedor.aam;

import com.dormedor.aam.model.config.LIConfig;
import com.dormedor.aam.model.config.LIViewDefinition;
import com.dormedor.aam.services.provider.xml.LIConfigParser;

import org.xml.sax.InputSource;

import java.util.LinkedHashMap;

/** LIApplication whose config is the test config test_app.xml, plus the views a test adds. */
public class TestApplication extends LIApplication {

	private LIConfig config;

	@Override
	public LIConfig getConfig() {
		if (config == null) {
			try {
				config = new LIConfigParser().getConfig(this, new InputSource(getClass().getResourceAsStream("test_app.xml")));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return config;
	}

	/** Adds the view name of type with attribute pairs key, value, ... */
	public LIViewDefinition addView(String name, String type, String... attributes) {
		LIViewDefinition view = new LIViewDefinition(new LinkedHashMap<String, String>());
		view.setName(name);
		view.setType(type);
		for (int i = 0; i < attributes.length; i += 2) {
			view.getAttributes().put(attributes[i], attributes[i + 1]);
		}
		getConfig().getViewDefinitions().put(name, view);
		return view;
	}
}
