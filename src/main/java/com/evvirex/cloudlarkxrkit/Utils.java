package com.evvirex.cloudlarkxrkit;

import android.app.ActivityManager;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;

/**
 * Device facts that XrSystem hands to the native side.
 */
public final class Utils {
    private Utils() {
    }

    /**
     * The model name, which XrSystem.init compares with the headset names it knows.
     */
    public static String getDeviceName() {
        return Build.MODEL;
    }

    public static String getLocalMacAddress(Context context) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifi.getConnectionInfo().getMacAddress();
    }

    public static String getSupportedCloudLarkServerVersion() {
        return "3.2.2.0";
    }

    public static long getTotalInternalMemorySize() {
        return getRomMemroy()[0];
    }

    /**
     * Total and available bytes of the internal storage.
     */
    public static long[] getRomMemroy() {
        return getStorage(Environment.getDataDirectory());
    }

    /**
     * Total and available bytes of the external storage.
     */
    public static long[] getSDCardMemory() {
        return getStorage(Environment.getExternalStorageDirectory());
    }

    private static long[] getStorage(File path) {
        StatFs stat = new StatFs(path.getPath());
        return new long[]{stat.getTotalBytes(), stat.getAvailableBytes()};
    }

    public static ActivityManager.MemoryInfo getMemoryInfo(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        return mi;
    }
}
