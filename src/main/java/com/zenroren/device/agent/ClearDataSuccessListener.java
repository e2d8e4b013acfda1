package com.zenroren.device.agent;

import android.app.admin.DevicePolicyManager;

/**
 * Sets the command result to "Success" on every callback, whatever the pkg or wasSuccess arguments
 * are.
 */
public final class ClearDataSuccessListener
        implements DevicePolicyManager.OnClearApplicationUserDataListener {
    public final CommandRecord listener;

    public ClearDataSuccessListener(CommandRecord record) {
        listener = record;
    }

    @Override
    public final void onApplicationUserDataCleared(String pkg, boolean wasSuccess) {
        listener.result = "Success";
    }
}
