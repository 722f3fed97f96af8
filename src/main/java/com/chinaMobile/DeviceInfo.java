/*
 * Static helpers that read the app key and channel from the manifest's meta-data, the version from
 * the package info, and the device's identifiers from the telephony and Wi-Fi services. Most read
 * failures become null, "" or 0 instead of an exception. getCid joins the device id and the MAC
 * address into one MD5 hex string, and getAccessPoint hands off to NetUtil.
 */
package com.chinaMobile;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

// The app's and the device's identity, read from the app's manifest and Android's services.
final class DeviceInfo {

    static String getAppKey(Context context)
    {
        // This is null when the manifest has no meta-data or no MOBILE_APPKEY entry.
        return getMetaData(context, "MOBILE_APPKEY");
    }

    static String getChannel(Context context)
    {
        String channel = getMetaData(context, "MOBILE_CHANNEL");
        // Unlike the app key, a missing channel becomes "", so callers can send it with no null
        // check.
        return channel == null ? "" : channel;
    }

    private static String getMetaData(Context context, String name)
    {
        try {
            Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            // Bundle.getString gives null for a key that is absent or that holds a value that
            // isn't a string.
            return metaData == null ? null : metaData.getString(name);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
            return null;
        }
    }

    static String hash(String text)
    {
        try {
            StringBuilder sb = new StringBuilder();
            // Each digest byte becomes two lower-case hex digits, so the result always has 32
            // characters; & 0xff keeps a negative byte such as -1 as ff. getBytes uses the
            // platform's default charset.
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes())) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
            // Every Java platform must provide MD5, so this branch is not expected to run.
            return "";
        }
    }

    // Both need READ_PHONE_STATE; without it the device gives no identity here.
    static String getDeviceId(Context context)
    {
        try {
            // The catch turns a denied permission into "", and
            // sessionStartsWithoutThePhoneStatePermission depends on that.
            return ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        }
        catch (SecurityException e)
        {
            e.printStackTrace();
            return "";
        }
    }

    static String getImsi(Context context)
    {
        try {
            return ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
        }
        catch (SecurityException e)
        {
            e.printStackTrace();
            return "";
        }
    }

    static String getMacAddress(Context context)
    {
        // Unlike the telephony calls, this call catches nothing.
        return ((WifiManager)context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress();
    }

    static String getCid(Context context)
    {
        // The two ids are joined with no separator before hashing, so the result changes if either
        // id changes; without the permission, the device id part is "".
        return hash(getDeviceId(context) + getMacAddress(context));
    }

    static int getVersionCode(Context context)
    {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
            // The "" and 0 fallbacks mean an unknown version; with the test manifest, the system
            // log carries versionCode 1 and versionName "1.0".
            return 0;
        }
    }

    static String getVersionName(Context context)
    {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
            return "";
        }
    }

    static String getAccessPoint(Context context)
    {
        return NetUtil.getNetworkType(context);
    }
}
