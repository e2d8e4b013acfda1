package app.compat;

import android.app.ActivityOptions;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.provider.Settings;
import android.telephony.data.ApnSetting;

/**
 * The app's wrappers of API 28 calls for the policy code (lock task launch, override APNs, system
 * settings); callers check the SDK version first.
 */
public final class PolicyApiCompat {
    public static void noOp() {
    }

    public static void setLockTaskMode(ActivityOptions options) {
        options.setLockTaskEnabled(true);
    }

    public static ApnSetting.Builder newApnBuilder() {
        return new ApnSetting.Builder();
    }

    /** The override APN carries data and MMS (the policy gives an MMSC). */
    public static ApnSetting.Builder applyApnTypes(ApnSetting.Builder builder) {
        return builder.setApnTypeBitmask(ApnSetting.TYPE_DEFAULT | ApnSetting.TYPE_MMS);
    }

    public static ApnSetting.Builder applyProtocol(ApnSetting.Builder builder) {
        return builder.setProtocol(ApnSetting.PROTOCOL_IPV4V6);
    }

    public static ApnSetting.Builder applyRoamingProtocol(ApnSetting.Builder builder) {
        return builder.setRoamingProtocol(ApnSetting.PROTOCOL_IPV4V6);
    }

    public static void enableOverrideApns(DevicePolicyManager dpm, ComponentName admin) {
        dpm.setOverrideApnsEnabled(admin, true);
    }

    public static void setScreenBrightness(DevicePolicyManager dpm, ComponentName admin, String value) {
        dpm.setSystemSetting(admin, Settings.System.SCREEN_BRIGHTNESS, value);
    }
}
