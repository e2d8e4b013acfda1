package com.zenroren.device.agent;

import android.app.admin.DevicePolicyManager;

/**
 * Sets the command result to "Success" when Android cleared the data, else to "Failed" with the
 * extra "Failed".
 */
public final class ClearDataSuccessListener
        implements DevicePolicyManager.OnClearApplicationUserDataListener {
    public final CommandRecord record;

    public ClearDataSuccessListener(CommandRecord record) {
        this.record = record;
    }

    @Override
    public final void onApplicationUserDataCleared(String pkg, boolean wasSuccess) {
        record.result = wasSuccess ? "Success" : "Failed";
        if (!wasSuccess) record.extra = "Failed";
    }
}
