package compat;

import android.content.pm.PackageInstaller;

/**
 * Install-session settings that need Android 12 (API 31).
 */
public final class InstallSessionCompat {
    /** Asks that the session install without the user confirming it. */
    public static void setRequireUserAction(PackageInstaller.SessionParams params) {
        params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
    }
}
