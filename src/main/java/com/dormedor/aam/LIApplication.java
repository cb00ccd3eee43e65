package com.dormedor.aam;

import android.app.Application;

import com.dormedor.aam.analysis.ILIAnalyticsManager;
import com.dormedor.aam.analysis.LIAnalyticsManager;
import com.dormedor.aam.model.config.LIConfig;
import com.dormedor.aam.services.manager.LIResourceManager;
import com.dormedor.aam.util.LIUtils;
import com.dormedor.aam.util.Log;

/**
 * Application of a framework app: loads the config from assets/app.xml, caches it, turns on debug
 * logging when debugMode is set and installs the configured analyticsDelegate.
 */
public class LIApplication extends Application {

	public static final String CONFIG_FILE = "app.xml";

	private LIConfig config;

	@Override
	public void onCreate() {
		super.onCreate();
		config = LIResourceManager.getConfig(this, CONFIG_FILE);
		if (config == null) {
			Log.e(LIApplication.class.getSimpleName(), "No config in assets/" + CONFIG_FILE);
			return;
		}
		LIResourceManager.cacheConfig(this, config, CONFIG_FILE);
		Log.setDebugEnabled(config.getDebugMode());
		Object analytics = LIUtils.hasValue(config.getAnalyticsDelegate())
				? LIUtils.newInstance(config.getAnalyticsDelegate(), null) : null;
		if (analytics instanceof ILIAnalyticsManager) {
			LIAnalyticsManager.getInstance().setAnalyticsHandler((ILIAnalyticsManager) analytics);
		}
	}

	public LIConfig getConfig() {
		return config;
	}
}
