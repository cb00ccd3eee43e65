package com.ixvario.commons.util;

import android.content.Context;

public class ResourceUtils {

    /**
     * The string resource with the given name in the app's package, or null when there is none.
     */
    public static String getString(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id != 0 ? context.getString(id) : null;
    }
}
