package wipe;

import android.app.admin.DevicePolicyManager;

/**
 * The wipe of a device owner on API 34 and later, where wipeDevice replaces wipeData for it.
 */
public final class DeviceWiper {
    public static void wipeDevice(DevicePolicyManager dpm) {
        dpm.wipeDevice(0);
    }
}
