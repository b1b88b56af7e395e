package com.zalrevio.core.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zalrevio.core.utils.SystemHelper;

/**
 * The state of the active network.
 */
public class NetWorkUtils {

    /**
     * True when no network is connected.
     */
    public static boolean noNetwork(Context context) {
        return !SystemHelper.isNetworkValid(context);
    }

    /**
     * True when the active, connected network is a mobile (cellular) one.
     */
    @SuppressWarnings("deprecation")
    public static boolean isMobile(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

}
