/*
 * Builds the User-Agent from the SDK version and the device's Android release and model, and names
 * the active network for reports.
 */
package com.chinaMobile;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.util.Locale;

final class NetUtil {

    static String getUserAgent()
    {
        return "MobileAgent/" + MobileAgent.SDK_VERSION + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
    }

    // "wifi", the mobile APN's name in lower case ("cmwap", "cmnet", ...), or "" with no network
    static String getNetworkType(Context context)
    {
        // getActiveNetworkInfo is null when there is no connection, which gives "".
        NetworkInfo info = ((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (info == null) {
            return "";
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "wifi";
        }
        // Every type that isn't Wi-Fi, not only mobile, takes the APN name from getExtraInfo.
        String apn = info.getExtraInfo();
        return apn == null ? "" : apn.toLowerCase(Locale.US);
    }
}
