/*
 * Static helpers that hide a view with GONE, so it takes no layout space, or make it visible.
 */
package com.ixvario.commons.util;

import android.view.View;

public class ViewUtils {

    public static void hideView(View view) {
        view.setVisibility(View.GONE);
    }

    public static void showView(View view) {
        view.setVisibility(View.VISIBLE);
    }
}
