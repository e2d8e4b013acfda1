package helpers;

import android.content.Context;

import admin.DeviceAdminHelper;

/**
 * Holds what a screen or a setup step works with: a database and its helper (the log screens), or
 * the context and its DevicePolicyManager, which answers whether this app is the device owner.
 */
public final class DeviceDbHolder {
    public Object context;
    public Object devicePolicyManager;
    public Object helper;
    public Object database;

    public DeviceDbHolder() {
    }

    public DeviceDbHolder(Context context, int kind) {
        this.context = context;
        this.devicePolicyManager = context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    public final boolean isDeviceOwner() {
        return DeviceAdminHelper.isDeviceOwner((Context) context);
    }
}
