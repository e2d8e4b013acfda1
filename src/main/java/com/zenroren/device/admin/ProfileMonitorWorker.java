package com.zenroren.device.admin;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Watches the managed profile once it exists. Android sends ACTION_MANAGED_PROFILE_ADDED and
 * ACTION_MANAGED_PROFILE_REMOVED only to receivers registered at run time, so ManagedProfileReceiver
 * is registered on the application context, once per process.
 */
public final class ProfileMonitorWorker {
    public static ManagedProfileReceiver receiver;

    public static synchronized void startMonitoring(Context context) {
        if (receiver != null) {
            return;
        }
        IntentFilter filter = new IntentFilter(Intent.ACTION_MANAGED_PROFILE_REMOVED);
        filter.addAction(Intent.ACTION_MANAGED_PROFILE_ADDED);
        receiver = new ManagedProfileReceiver();
        context.getApplicationContext().registerReceiver(receiver, filter);
    }
}
