package com.dormedor.aam.model.config;

import android.content.Context;

import com.dormedor.aam.util.LIUtils;
import com.dormedor.aam.util.Log;

import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * Application configuration held as string attributes, plus the view and tab definitions. The
 * insertion-ordered maps keep entries in the order they were added.
 */
public class LIConfig implements Serializable {

	/** The serial version UID */
	private static final long serialVersionUID = -1199890813142117109L;
	
	private static final String TAG = "LIConfig";
	
	/** String constant for mainView attribute name */
	private static final String MAIN_VIEW = "mainView";
	
	/** String constant for activityViewClass attribute name */
	private static final String ACTIVITY_VIEW_CLASS = "activityViewClass";
	
	/** String constant for activityMainViewClass attribute name */
	private static final String ACTIVITY_MAIN_VIEW_CLASS = "activityMainViewClass";
	
	/** String constant for debugMode attribute name */
	private static final String DEBUG_MODE = "debugMode";
	
	/** String constant for versionCode attribute name */
	private static final String VERSION_CODE = "versionCode";
	
	/** String constant for acceptedLocales attribute name */
	private static final String ACCEPTED_LOCALES = "acceptedLocales";
	
	/** String constant for updateURL attribute name */
	private static final String UPDATE_URL = "updateURL";
	
	/** String constant for authDelegate attribute name */
	private static final String AUTH_DELEGATE = "authDelegate";
	
	/** String constant for analyticsDelegate attribute name */
	private static final String ANALYTICS_DELEGATE = "analyticsDelegate";
	
	/** String constant for infoView attribute name */
	private static final String INFO_VIEW = "infoView";
	
	/** String constant for preferencesView attribute name */
	private static final String PREFERENCES_VIEW = "preferencesView";
	
	/** String constant for defaultLocale attribute name */
	private static final String DEFAULT_LOCALE = "defaultLocale";
	
	/** String constant for genericTextFont attribute name */
	private static final String GENERIC_TEXT_FONT = "genericTextFont";
	
	/** String constant for notificationService attribute name */
	private static final String NOTIFICATION_SERVICE = "notificationService";
	
	/** String constant for animation in splash view attribute name */
	private static final String SPLASH_ANIMATION_IN = "splashViewAnimationIn";
	
	/** String constant for animation out splash view attribute name */
	private static final String SPLASH_ANIMATION_OUT = "splashViewAnimationOut";
	
	/** String constant for splash view orientation attribute name */
	private static final String SPLASH_SCREEN_ORIENTATION = "splashScreenOrientation";
	
	/** String constant for splashTime attribute name */
	private static final String SPLASH_TIME = "splashTime";
	
	/** The configuration attributes */
	private HashMap<String, String> attributes = new LinkedHashMap<String, String>();
	
	/** The view to load when application starts */
	private LIViewDefinition defaultViewDefinition;
	
	/** The search view */
	private LIViewDefinition searchViewDefinition;
	
	/** The HashMap of views definitions */
	private HashMap<String, LIViewDefinition> viewDefinitions = new LinkedHashMap<String, LIViewDefinition>();
	
	/** A collection of tab definitions */
	private List<LITabDefinition> tabDefinitions = new ArrayList<LITabDefinition>();
	
	
	//********** GETTERS ************//
	
	/** Getter for mainView attribute 
	 * @return The mainView identifier */
	public String getMainView() {
		// An empty value counts as absent and gives null. This reads the plain key only, unlike
		// getMainView(Context), which applies the -android and -tablet overrides.
		return LIUtils.hasValue(attributes.get(MAIN_VIEW)) ? attributes.get(MAIN_VIEW) : null;
	}
	
	/** Getter for mainView attribute 
	 * @param ctx the context
	 * @return The mainView identifier */
	public String getMainView(Context ctx) {
		// Tablet-aware lookup, so a "mainView-tablet" entry replaces the plain value on tablets.
		return getAttribute(MAIN_VIEW, LIUtils.isHoneycombTablet(ctx));
	}
	
	/** Getter for activityViewClass attribute 
	 * @return The activityViewClass identifier */
	public String getActivityViewClass() {
		return LIUtils.hasValue(attributes.get(ACTIVITY_VIEW_CLASS)) ? attributes.get(ACTIVITY_VIEW_CLASS) : null;
	}
	
	/** Getter for activityMainViewClass attribute 
	 * @return The activityMainViewClass identifier */
	public String getActivityMainViewClass() {
		return LIUtils.hasValue(attributes.get(ACTIVITY_MAIN_VIEW_CLASS)) ? attributes.get(ACTIVITY_MAIN_VIEW_CLASS) : null;
	}
	
	/** Getter for debugMode attribute 
	 * @return The debug mode */
	public boolean getDebugMode() {
		// A missing or empty value gives false. Boolean.parseBoolean also gives false for anything
		// other than "true", ignoring case.
		return LIUtils.hasValue(attributes.get(DEBUG_MODE)) ? Boolean.parseBoolean(attributes.get(DEBUG_MODE)) : false;
	}
	
	/** 
	 * @return The application versionCode code */
	public String getVersionCode() {
		return LIUtils.hasValue(attributes.get(VERSION_CODE)) ? attributes.get(VERSION_CODE) : null;
	}
	
	/** 
	 * @param versionCode The version code
	 */
	public void setVersionCode(int versionCode) {
		attributes.put(VERSION_CODE, String.valueOf(versionCode));
	}
	
	/** 
	 * @return The defaultLocale
	 */
	public Locale getDefaultLocale() {
		// The whole attribute is used as the language, so "es" gives new Locale("es").
		return LIUtils.hasValue(attributes.get(DEFAULT_LOCALE)) ? new Locale(attributes.get(DEFAULT_LOCALE)) : null;
	}
	
	/**
	 * Verifies if the locale passed as parameter is acceptable by the application
	 * 
	 * @param locale the locale
	 * @return is the locale accepted?
	 */
	public boolean isAcceptedLocale(Locale locale) {
		boolean isAcceptedLocale = false;
		
		if (LIUtils.hasValue(attributes.get(ACCEPTED_LOCALES))) {
			// The attribute is a "|"-separated list. Each token is lowercased before comparing it
			// with locale.getLanguage(), so "es|EN" accepts English. When the list is present,
			// locale must not be null. When it is missing or empty, every locale is rejected.
			StringTokenizer st = new StringTokenizer(attributes.get(ACCEPTED_LOCALES), "|");
			
			// Stops at the first matching token.
			while (st.hasMoreTokens() && !isAcceptedLocale) {
				isAcceptedLocale = st.nextToken().toLowerCase().equals(locale.getLanguage());
			}
		}
		
		return isAcceptedLocale;
	}
	
	/** 
	 * @return The update URL
	 */
	public URL getUpdateURL() {
		URL url = null;
		
		// A malformed URL is logged, and null is returned instead of an exception being thrown.
		try {
			if (LIUtils.hasValue(attributes.get(UPDATE_URL))) {
				url = new URL(attributes.get(UPDATE_URL));
			}
		}
		catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
		
		return url;
	}
	
	/** 
	 * @param url The update URL
	 */
	public void setUpdateURL(URL url) {
		// url must not be null.
		attributes.put(UPDATE_URL, url.toString());
	}
	
	/** Getter for INFO_VIEW attribute 
	 * @return The INFO_VIEW name */
	public String getInfoView() {
		// Raw lookup without the -android and -tablet overrides that getAttribute applies.
		return attributes.get(INFO_VIEW);
	}
	
	/** Setter for INFO_VIEW attribute 
	 * @param infoView The INFO_VIEW name */
	public void setInfoView(String infoView) {
		attributes.put(INFO_VIEW, infoView);
	}
	
	/** Getter for AUTH_DELEGATE attribute 
	 * @return The AUTH_DELEGATE class name */
	public String getAuthDelegate() {
		return getAttribute(AUTH_DELEGATE);
	}
	
	/** Setter for AUTH_DELEGATE attribute 
	 * @param authDelegate The AUTH_DELEGATE class name */
	public void setAuthDelegate(String authDelegate) {
		attributes.put(AUTH_DELEGATE, authDelegate);
	}
	
	/** Getter for ANALYTICS_DELEGATE attribute 
	 * @return The ANALYTICS_DELEGATE class name */
	public String getAnalyticsDelegate() {
		return getAttribute(ANALYTICS_DELEGATE);
	}
	
	/** Setter for ANALYTICS_DELEGATE attribute 
	 * @param analyticsDelegate the analyticsDelegate to set */
	public void setAnalyticsDelegate(String analyticsDelegate) {
		attributes.put(ANALYTICS_DELEGATE, analyticsDelegate);
	}

	/** Getter for PREFERENCES_VIEW attribute 
	 * @return The PREFERENCES_VIEW class name */
	public String getPreferencesView() {
		return getAttribute(PREFERENCES_VIEW);
	}
	
	/** Setter for PREFERENCES_VIEW attribute 
	 * @param preferencesView The PREFERENCES_VIEW class name */
	public void setPreferencesView(String preferencesView) {
		attributes.put(PREFERENCES_VIEW, preferencesView);
	}

	/**
	 * @return the viewDefinitions
	 */
	public HashMap<String, LIViewDefinition> getViewDefinitions() {
		// Returns the live map, so changes made by callers affect this configuration.
		return viewDefinitions;
	}

	/**
	 * @param viewable the identifier
	 * @return the LIViewDefinition instance for the provided identifier
	 */
	public LIViewDefinition getViewDefinition(String viewable) {
		LIViewDefinition viewDefinition = null;
		
		// A null identifier, or an unset map, gives null instead of failing.
		if (viewDefinitions != null && viewable != null) {
			viewDefinition = viewDefinitions.get(viewable);
		}
		
		return viewDefinition;
	}

	/**
	 * @param viewDefinitions the viewDefinitions to set
	 */
	public void setViewDiefinitions(HashMap<String, LIViewDefinition> viewDefinitions) {
		this.viewDefinitions = viewDefinitions;
	}

	/**
	 * @return the defaultViewDefinition
	 */
	public LIViewDefinition getDefaultViewDefinition() {
		return defaultViewDefinition;
	}

	/**
	 * @param defaultViewDefinition the defaultViewDefinition to set
	 */
	public void setDefaultViewDiefinition(LIViewDefinition defaultViewDefinition) {
		this.defaultViewDefinition = defaultViewDefinition;
	}

	/**
	 * @return the searchViewDefinition
	 */
	public LIViewDefinition getSearchViewDefinition() {
		return searchViewDefinition;
	}

	/**
	 * @param searchViewDefinition the searchViewDefinition to set
	 */
	public void setSearchViewDiefinition(LIViewDefinition searchViewDefinition) {
		this.searchViewDefinition = searchViewDefinition;
	}
	
	
	/**
	 * @return the tabDefinitions
	 */
	public List<LITabDefinition> getTabDefinitions() {
		return tabDefinitions;
	}

	/**
	 * @param tabDefinitions the tabDefinitions to set
	 */
	public void setTabDefinitions(List<LITabDefinition> tabDefinitions) {
		this.tabDefinitions = tabDefinitions;
	}
	
	
	//**************** SPLASH SCREEN CONFIGURATION ******************//
	
	/**
	 * @param ctx the activity context
	 * @return The SPLASH_SCREEN_ORIENTATION definition in splashScreenOrientation attribute
	 */
	public String getSplashScreenOrientation(Context ctx) {
		return getAttribute(SPLASH_SCREEN_ORIENTATION, LIUtils.isHoneycombTablet(ctx));
	}
	
	/**
	 * @param orientation the splash screen orientation
	 */
	public void setSplashScreenOrientation(String orientation) {
		attributes.put(SPLASH_SCREEN_ORIENTATION, orientation);
	}
	
	
	/**
	 * @return The SPLASH_TIME definition in splashTime attribute
	 */
	public String getSplashTime() {
		return getAttribute(SPLASH_TIME);
	}
	
	/**
	 * @param splashtime the splash time to set
	 */
	public void setSplashTime(String splashtime) {
		attributes.put(SPLASH_TIME, splashtime);
	}
	
	
	/**
	 * @return The animation that will be used  to show the splash view
	 */
	public String getSplashViewAnimationIn() {
		return getAttribute(SPLASH_ANIMATION_IN);
	}
	
	/**
	 * @return The animation that will be used  to close the splash view
	 */
	public String getSplashViewAnimationOut() {
		return getAttribute(SPLASH_ANIMATION_OUT);
	}
	
	
	
	/**
	 * @return the attributes
	 */
	public HashMap<String, String> getAttributes() {
		return attributes;
	}

	/**
	 * 
	 * @param key the name of the attribute in the configuration
	 * @return The value in the configuration for the provided key
	 */
	public String getAttribute(String key) {
		
		// Never applies the -tablet override.
		return getAttribute(key, false);
		
	}
	
	/**
	 * 
	 * @param key the name of the attribute in the configuration
	 * @param isTablet  if is tablet try get value atribute "key-tablet", else get value attribute "key"
	 * @return The value in the configuration for the provided key
	 */
	public String getAttribute(String key, boolean isTablet) {
		
		String value = null;
		if (getAttributes() != null) {
			// Resolution order: "key-android" if it is non-empty, otherwise "key". On tablets,
			// "key-tablet" replaces both whenever present, even if empty. Example: {title:"A",
			// title-android:"B", title-tablet:"C"} gives "B" on phones and "C" on tablets.
			value = getAttributes().get(key + "-android");
			if (!LIUtils.hasValue(value)) {
				value = getAttributes().get(key);
			}
			if (isTablet) {
				if (getAttributes().get(key + "-tablet") != null) {
					value = getAttributes().get(key + "-tablet");
				}
			}
		}
		return value;
		
	}

	/**
	 * @param attributes the attributes to set
	 */
	public void setAttributes(HashMap<String, String> attributes) {
		// Passing null makes getAttribute return null, but getters that read the map directly,
		// such as getMainView(), then throw NullPointerException.
		this.attributes = attributes;
	}

	/**
	 * @return The GENERIC_TEXT_FONT attribute 
	 */
	public String getGenericTextFont() {
		return getAttribute(GENERIC_TEXT_FONT);
	}
	
	/**
	 * @param genericTextFont The GENERIC_TEXT_FONT name to set
	 */
	public void setGenericTextFont(String genericTextFont) {
		attributes.put(GENERIC_TEXT_FONT, genericTextFont);
	}
	
	/**
	 * @return The NOTIFICATION_SERVICE class name
	 */
	public String getNotificationService() {
		return getAttribute(NOTIFICATION_SERVICE);
	}

	/**
	 * @param notificationService the NOTIFICATION_SERVICE name to set
	 */
	public void setNotificationService(String notificationService) {
		attributes.put(NOTIFICATION_SERVICE, notificationService);
	}
	
}
