package app.agentutil;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

import admin.DeviceAdminHelper;

import com.zenroren.device.admin.DeviceAdminPolicy;

import java.security.SecureRandom;

public abstract class PasswordTokenUtils {
    /**
     * A device or profile owner sets a fresh random reset-password token; failures are only logged.
     */
    public static void resetPasswordToken(final Context context) {
        if (!DeviceAdminHelper.isDeviceOrProfileOwner(context)) {
            return;
        }
        final byte[] token = new byte[32];
        new SecureRandom().nextBytes(token);
        try {
            setResetPasswordToken(DeviceAdminHelper.getManager(context), DeviceAdminPolicy.getComponentName(context), token);
        } catch (Throwable t) {
            Log.e("PasswordTokenUtils", "resetPasswordToken: " + t);
        }
    }

    public static void setResetPasswordToken(final DevicePolicyManager dpm, final ComponentName componentName, final byte[] array) {
        dpm.setResetPasswordToken(componentName, array);
    }
    public static boolean resetPasswordWithToken(final DevicePolicyManager dpm, final ComponentName componentName, final String s, final byte[] array) {
        // Flag 2 is RESET_PASSWORD_DO_NOT_ASK_CREDENTIALS_ON_BOOT. Returns false when the token is
        // not active.
        return dpm.resetPasswordWithToken(componentName, s, array, 2);
    }

    public static void killProcess(Process process) {
        // Returns without waiting for the process to exit.
        process.destroyForcibly();
    }
}
