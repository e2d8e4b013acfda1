package com.google.firebase.messaging;

import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;

import java.util.concurrent.TimeUnit;

/**
 * The app's process and install-session helpers that PackageUtils calls.
 */
public final class PackageUtilsCompat {
    /** Waits up to timeoutSeconds for the process to end; true when it ended. */
    public static boolean waitFor(Process process, int timeoutSeconds) throws InterruptedException {
        return process.waitFor(timeoutSeconds, TimeUnit.SECONDS);
    }

    /** Gives a destroyed process one more second to end; true when it ended. */
    public static boolean waitAfterDestroy(Process process) throws InterruptedException {
        return process.waitFor(1, TimeUnit.SECONDS);
    }

    /** Marks an install session as made by the device policy (API 26). */
    public static void setPolicyInstallReason(PackageInstaller.SessionParams params) {
        params.setInstallReason(PackageManager.INSTALL_REASON_POLICY);
    }
}
