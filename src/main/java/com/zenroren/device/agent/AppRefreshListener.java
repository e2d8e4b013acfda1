package com.zenroren.device.agent;

import android.app.admin.DevicePolicyManager;

import androidx.concurrent.futures.ErrorLogger;

/**
 * On the callback, sets the command result to a message naming appName, e.g. "App [Mail]
 * refreshed successfully", or, when Android could not clear the data, "App [Mail] refresh failed"
 * with the extra "Failed".
 */
public final class AppRefreshListener
        implements DevicePolicyManager.OnClearApplicationUserDataListener {
    public final CommandRecord record;
    public final String appName;

    public AppRefreshListener(CommandRecord record, String str) {
        this.record = record;
        appName = str;
    }

    @Override
    public final void onApplicationUserDataCleared(String pkg, boolean wasSuccess) {
        record.result = ErrorLogger.concat("App [", appName, wasSuccess ? "] refreshed successfully" : "] refresh failed");
        if (!wasSuccess) record.extra = "Failed";
    }
}
