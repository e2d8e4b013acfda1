/*
 * Static wrappers around platform calls, each passing its arguments straight to one API: SDK
 * extension versions, device policy switches for auto time and location, factory reset protection
 * builders, and this app's past process exit reasons. Callers must check the API level first,
 * since each wrapped method exists only on newer Android releases.
 */
package com.zenroren.device.agent;

import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.app.admin.FactoryResetProtectionPolicy;
import android.content.ComponentName;
import android.os.Build;
import android.os.ext.SdkExtensions;

import java.util.List;

public abstract class PolicyHelper {

    public static int getAdServicesExtensionVersion() {
        return SdkExtensions.getExtensionVersion(SdkExtensions.AD_SERVICES);
    }

    public static int getAndroid11ExtensionVersion() {
        return SdkExtensions.getExtensionVersion(Build.VERSION_CODES.R);
    }

    public static int getAndroid12ExtensionVersion() {
        return SdkExtensions.getExtensionVersion(Build.VERSION_CODES.S);
    }

    public static void noOp() {}

    public static void enableAutoTime(DevicePolicyManager manager, ComponentName admin) {
        manager.setAutoTimeEnabled(admin, true);
    }

    public static void enableLocation(DevicePolicyManager manager, ComponentName admin) {
        manager.setLocationEnabled(admin, true);
    }

    public static FactoryResetProtectionPolicy.Builder enableResetProtection(FactoryResetProtectionPolicy.Builder builder) {
        return builder.setFactoryResetProtectionEnabled(true);
    }

    public static FactoryResetProtectionPolicy.Builder newResetProtectionBuilder() {
        return new FactoryResetProtectionPolicy.Builder();
    }

    public static FactoryResetProtectionPolicy.Builder disableResetProtection(FactoryResetProtectionPolicy.Builder builder) {
        return builder.setFactoryResetProtectionEnabled(false);
    }

    public static List getHistoricalProcessExitReasons(ActivityManager manager) {
        // A null package means the calling app, pid 0 matches every process, and a maximum of 0
        // returns all records that are kept.
        return manager.getHistoricalProcessExitReasons(null, 0, 0);
    }
}
