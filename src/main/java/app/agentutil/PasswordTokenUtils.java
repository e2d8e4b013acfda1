package app.agentutil;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;

public abstract class PasswordTokenUtils {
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
