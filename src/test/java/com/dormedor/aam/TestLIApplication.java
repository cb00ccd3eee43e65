package com.dormedor.aam;

import com.dormedor.aam.model.config.LIConfig;
import com.dormedor.aam.model.config.LIViewDefinition;

import java.util.LinkedHashMap;

/** LIApplication whose config the test writes. */
public class TestLIApplication extends LIApplication {

	private final LIConfig config = new LIConfig();

	@Override
	public void onCreate() {
		super.onCreate();
		config.setDefaultViewDiefinition(new LIViewDefinition());
	}

	@Override
	public LIConfig getConfig() {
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
		config.getViewDefinitions().put(name, view);
		return view;
	}
}
