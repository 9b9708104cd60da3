/*
 * Builds a plain-text diagnostic report of the device and the running app. buildDeviceInfo joins
 * these lines: the model string from getDeviceModel, the OS release, the app version name and code
 * read from the package manager, and the network operator name when one is known. A separator line
 * closes the report. Each lookup helper catches its own failure and returns an empty string or
 * null instead of throwing.
 */
package com.selletor.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

public class DeviceInfo {

    /**
     * Joins manufacturer and model with a space and falls back to whichever one is non-empty. For
     * example, "Acme" and "X1" give "Acme X1", and an empty model gives just "Acme".
     */
    public static String getDeviceModel() {
        final String deviceManufacturer = Build.MANUFACTURER;

        if (TextUtils.isEmpty(Build.MODEL)) {
            return deviceManufacturer;
        } else {
            if (TextUtils.isEmpty(deviceManufacturer)) {
                return Build.MODEL;
            } else {
                return deviceManufacturer + " " + Build.MODEL;
            }
        }
    }

    /**
     * Generate a string containing a diagnostic snapshot of the current state
     * of the device.
     */
    public static String buildDeviceInfo(Context context) {

        StringBuilder result = new StringBuilder();

        result.append(String.format("Device: %s\n", getDeviceModel()));
        result.append(String.format("OS: %s\n", Build.VERSION.RELEASE));
        result.append(String.format("AppVersion: %1$s / App Version Code: %2$s\n", getAppVersionName(context), getAppVersionCode(context)));
        // The operator line is left out when the name is empty, which includes the case where the
        // lookup failed.
        if (!TextUtils.isEmpty(getNetworkOperator(context))) {
            result.append(String.format("Network Provider: %1$s\n", getNetworkOperator(context)));
        }
        result.append(String.format("==============================\n"));

        return result.toString();
    }

    public static String getAppVersionName(Context context) {
        String appVersion = "";

        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVersion = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            appVersion = "";
        }

        return appVersion;
    }

    /**
     * Returns null instead of a number when the package lookup fails, so the report then prints
     * "null" for the version code.
     */
    public static Integer getAppVersionCode(Context context) {
        Integer appVersionCode = null;

        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVersionCode = new Integer(pi.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            appVersionCode = null;
        }

        return appVersionCode;
    }

    /**
     * Any failure, such as a null telephony service, yields an empty string, which buildDeviceInfo
     * treats as having no operator.
     */
    public static String getNetworkOperator(Context context) {
        try {
            return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();
        } catch (Exception e) {
            return "";
        }
    }
}
