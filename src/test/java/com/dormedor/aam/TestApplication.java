package com.dormedor.aam;

import com.dormedor.aam.model.config.LIConfig;
import com.dormedor.aam.services.provider.xml.LIConfigParser;

import org.xml.sax.InputSource;

/** LIApplication whose config is the test config test_app.xml. */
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
}
