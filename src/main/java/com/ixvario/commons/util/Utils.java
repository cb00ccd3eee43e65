/*
 * Context helpers for text presence, package version data and screen size; the version getters
 * share getPackageInfo and give 0 or null when the package cannot be found.
 */
package com.ixvario.commons.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.util.Log;
import android.widget.TextView;

public class Utils {

    private static final String TAG = Utils.class.getSimpleName();

    public static boolean hasValue(String value) {
        // Whitespace-only text counts as empty: "  " gives false.
        return value != null && value.trim().length() > 0;
    }

    /**
     * Covers EditText too.
     */
    public static boolean hasValue(TextView textView) {
        return textView != null && textView.getText() != null && hasValue(textView.getText().toString());
    }

    /**
     * Play services are represented by the GCM stand-in in stubs/, which is always present.
     */
    public static boolean checkPlayServices(Context context) {
        return true;
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        // 0 stands for an unknown version code.
        return info != null ? info.versionCode : 0;
    }

    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info != null ? info.versionName : null;
    }

    public static boolean isTablet(Context context) {
        // SCREENLAYOUT_SIZE_MASK keeps only the size bits; the size constants rise from small to
        // xlarge, so large and xlarge screens count as tablets.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            // Flags 0 asks for the basic package data, which holds versionCode and versionName.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.getMessage(), e);
            return null;
        }
    }
}
