/*
 * Device-owner helpers for the reset-password token flow. resetPasswordToken stores a new random
 * token, and resetPasswordWithToken uses a token to set a new password. killProcess ends a Java
 * child process.
 */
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
        // 32 bytes is the minimum token length the platform accepts.
        final byte[] token = new byte[32];
        new SecureRandom().nextBytes(token);
        try {
            // The token is held only in this local array, so after this call only the platform
            // keeps it.
            setResetPasswordToken(DeviceAdminHelper.getManager(context), DeviceAdminPolicy.getComponentName(context), token);
        } catch (Throwable t) {
            Log.e("PasswordTokenUtils", "resetPasswordToken: " + t);
        }
    }

    public static void setResetPasswordToken(final DevicePolicyManager dpm, final ComponentName componentName, final byte[] token) {
        // The boolean result of the platform call is not passed back to the caller.
        dpm.setResetPasswordToken(componentName, token);
    }
    public static boolean resetPasswordWithToken(final DevicePolicyManager dpm, final ComponentName componentName, final String password, final byte[] token) {
        // Returns false when the token is not active.
        return dpm.resetPasswordWithToken(componentName, password, token, DevicePolicyManager.RESET_PASSWORD_DO_NOT_ASK_CREDENTIALS_ON_BOOT);
    }

    public static void killProcess(Process process) {
        // destroyForcibly ends the child process without giving it a chance to clean up.
        process.destroyForcibly();
    }
}
