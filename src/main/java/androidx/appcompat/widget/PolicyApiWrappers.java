package androidx.appcompat.widget;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.provider.Settings;
import android.telephony.data.ApnSetting;

/**
 * The app's wrappers of API 28 calls for the APN and settings policies; callers check the SDK
 * version first.
 */
public final class PolicyApiWrappers {
    /** An override APN is switched on for the carrier. */
    public static ApnSetting.Builder enableCarrier(ApnSetting.Builder builder) {
        return builder.setCarrierEnabled(true);
    }

    public static ApnSetting.Builder setMmsProxyPort(ApnSetting.Builder builder, int port) {
        return builder.setMmsProxyPort(port);
    }

    /** The APN policy is off: the device goes back to its carrier's APNs. */
    public static void disableOverrideApns(DevicePolicyManager dpm, ComponentName admin) {
        dpm.setOverrideApnsEnabled(admin, false);
    }

    public static void setScreenOffTimeout(DevicePolicyManager dpm, ComponentName admin, String value) {
        dpm.setSystemSetting(admin, Settings.System.SCREEN_OFF_TIMEOUT, value);
    }

    public static void setScreenBrightnessMode(DevicePolicyManager dpm, ComponentName admin, String value) {
        dpm.setSystemSetting(admin, Settings.System.SCREEN_BRIGHTNESS_MODE, value);
    }
}
