package com.zenroren.device.agent;

import android.app.admin.DevicePolicyManager;

/**
 * Sets the command result to "Success" when Android cleared the data, else to "Failed" with the
 * extra "Failed".
 */
public final class ClearDataSuccessListener
        implements DevicePolicyManager.OnClearApplicationUserDataListener {
    public final CommandRecord listener;

    public ClearDataSuccessListener(CommandRecord record) {
        listener = record;
    }

    @Override
    public final void onApplicationUserDataCleared(String pkg, boolean wasSuccess) {
        listener.result = wasSuccess ? "Success" : "Failed";
        if (!wasSuccess) listener.extra = "Failed";
    }
}
