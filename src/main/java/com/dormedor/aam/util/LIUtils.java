package com.dormedor.aam.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * Static helpers of the framework.
 */
public class LIUtils {

	private static final String CLASSTAG = LIUtils.class.getSimpleName();

	/** Kinds of resource looked up by name. */
	public enum LIResourceType { DRAWABLE, ANIMATION }

	private static final String RSS_DATE_FORMAT = "EEE, dd MMM yyyy HH:mm:ss Z";
	private static final String DEFAULT_DATE_FORMAT = "dd/MM/yyyy";

	/* values */

	/** Null, empty and "0" are no value. */
	public static boolean hasValue(String value) {
		return hasValueOr0(value) && !"0".equals(value);
	}

	/** Null, empty strings and empty collections or maps are no value. */
	public static boolean hasValue(Object value) {
		if (value instanceof String) {
			return hasValue((String) value);
		}
		if (value instanceof Collection) {
			return !((Collection<?>) value).isEmpty();
		}
		if (value instanceof Map) {
			return !((Map<?, ?>) value).isEmpty();
		}
		return value != null;
	}

	/** Null and empty are no value; "0" is one. */
	public static boolean hasValueOr0(String value) {
		return value != null && value.trim().length() > 0;
	}

	public static String capitalize(String value) {
		if (!hasValueOr0(value)) {
			return value;
		}
		return Character.toUpperCase(value.charAt(0)) + value.substring(1);
	}

	/**
	 * Resolves a "key-suffix" attribute name for this device: "-android" always, "-tablet" on
	 * tablets and "-mobile" elsewhere give the bare key; any other key is returned unchanged.
	 */
	public static String handleKey(Context context, String key) {
		int index = key.lastIndexOf('-');
		if (index < 0) {
			return key;
		}
		String suffix = key.substring(index + 1);
		boolean tablet = isHoneycombTablet(context);
		if ("android".equals(suffix) || ("tablet".equals(suffix) && tablet) || ("mobile".equals(suffix) && !tablet)) {
			return key.substring(0, index);
		}
		return key;
	}

	/* device */

	public static boolean isHoneycomb() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	public static boolean isHoneycombTablet(Context context) {
		return isHoneycomb() && (context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static String getAndroidID(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/** Platform and screen density bucket, e.g. "android_xhdpi". */
	public static String getDensityPlatform(Context context) {
		int dpi = context.getResources().getDisplayMetrics().densityDpi;
		String density;
		if (dpi <= DisplayMetrics.DENSITY_LOW) {
			density = "ldpi";
		} else if (dpi <= DisplayMetrics.DENSITY_MEDIUM) {
			density = "mdpi";
		} else if (dpi <= DisplayMetrics.DENSITY_HIGH) {
			density = "hdpi";
		} else if (dpi <= DisplayMetrics.DENSITY_XHIGH) {
			density = "xhdpi";
		} else if (dpi <= DisplayMetrics.DENSITY_XXHIGH) {
			density = "xxhdpi";
		} else {
			density = "xxxhdpi";
		}
		return "android_" + density;
	}

	/** Starts a picker for mimeType from the activity, so the result reaches the activity. */
	public static void openGallery(Activity activity, String mimeType, String action, int requestCode) {
		Intent intent = new Intent(action);
		intent.setType(mimeType);
		activity.startActivityForResult(intent, requestCode);
	}

	/* resources */

	public static int getResourceID(Context context, String name, LIResourceType type) {
		if (!hasValue(name)) {
			return 0;
		}
		String defType = type == LIResourceType.ANIMATION ? "anim" : "drawable";
		return context.getResources().getIdentifier(name, defType, context.getPackageName());
	}

	/** The drawable resource called name (an extension is ignored), or null. */
	public static Drawable getDrawable(Context context, String name) {
		if (!hasValue(name)) {
			return null;
		}
		if (name.contains(".")) {
			name = name.substring(0, name.lastIndexOf('.'));
		}
		int id = getResourceID(context, name, LIResourceType.DRAWABLE);
		return id != 0 ? context.getResources().getDrawable(id) : null;
	}

	/** The string resource called key, or key itself when there is none. */
	public static String getI18NString(Context context, String key) {
		if (!hasValue(key)) {
			return key;
		}
		int id = context.getResources().getIdentifier(key, "string", context.getPackageName());
		return id != 0 ? context.getString(id) : key;
	}

	public static Bitmap getBitmap(Context context, InputStream in) {
		return BitmapFactory.decodeStream(in);
	}

	public static String readStream(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
		return out.toString("UTF-8");
	}

	/** MD5 of value as hex, used as a file name. */
	public static String hash(String value) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(value.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			return Integer.toHexString(value.hashCode());
		}
	}

	/* classes */

	public static Class<?> getClass(String className) {
		try {
			return Class.forName(className);
		} catch (Throwable e) {
			return null;
		}
	}

	public static boolean classExists(String className) {
		return getClass(className) != null;
	}

	/**
	 * New instance of className: with args null its no-arg constructor, else the public
	 * constructor whose parameters accept args. Null when that fails.
	 */
	public static Object newInstance(String className, Object[] args) {
		Class<?> clss = getClass(className);
		if (clss == null) {
			return null;
		}
		try {
			if (args == null || args.length == 0) {
				return clss.newInstance();
			}
			for (Constructor<?> ctor : clss.getConstructors()) {
				Class<?>[] types = ctor.getParameterTypes();
				if (types.length != args.length) {
					continue;
				}
				boolean match = true;
				for (int i = 0; i < types.length; i++) {
					if (args[i] != null && !types[i].isInstance(args[i])) {
						match = false;
					}
				}
				if (match) {
					return ctor.newInstance(args);
				}
			}
		} catch (Exception e) {
			Log.e(CLASSTAG, e.getMessage(), e);
		}
		return null;
	}

	/* dates */

	public static String stringFromDate(Date date) {
		return stringFromDate(date, DEFAULT_DATE_FORMAT);
	}

	public static String stringFromDate(Date date, String format) {
		if (date == null) {
			return "";
		}
		return new SimpleDateFormat(format, Locale.getDefault()).format(date);
	}

	/** Parses an RSS (RFC 822) date; null if it doesn't parse. */
	public static Date parseRSSDate(String value) {
		return parseRSSDate(value, new SimpleDateFormat(RSS_DATE_FORMAT, Locale.US));
	}

	public static Date parseRSSDate(String value, SimpleDateFormat format) {
		if (!hasValue(value)) {
			return null;
		}
		try {
			return format.parse(value.trim());
		} catch (ParseException e) {
			return null;
		}
	}

	/** Seconds as "m:ss" or "h:mm:ss"; a value that is not a number is returned as it is. */
	public static String getTimeString(String seconds) {
		try {
			int total = Integer.parseInt(seconds.trim());
			int h = total / 3600, m = (total % 3600) / 60, s = total % 60;
			return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, s) : String.format(Locale.US, "%d:%02d", m, s);
		} catch (NumberFormatException e) {
			return seconds;
		}
	}
}
