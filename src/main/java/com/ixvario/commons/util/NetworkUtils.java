/*
 * Reports whether the active network is connected; a null ConnectivityManager or no active network
 * gives false.
 */
package com.ixvario.commons.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

    public static boolean isNetworkAvailable(Context context) {
        // getSystemService can give null, which the overload below turns into false.
        return isNetworkAvailable((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
    }

    public static boolean isNetworkAvailable(ConnectivityManager cm) {
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
