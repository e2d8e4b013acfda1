package agent.task;

import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.UserManager;
import android.util.Log;

import androidx.appcompat.widget.TargetHolder;
import androidx.appcompat.widget.HeartbeatManager;

import app.dpc.work.TaskRunnable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Installs a downloaded Play Store with a PackageInstaller session. The session's result
 * (PLAY_STORE_UPDATE_COMPLETE) or the store's PACKAGE_REPLACED broadcast ends the install
 * (TaskRunnable kind 7), which then reports to the callback once.
 */
public final class PlayStoreInstaller extends BroadcastReceiver {
    public final Context context;
    public final ComponentName admin;
    public final UserManager userManager;
    public final DevicePolicyManager devicePolicyManager;
    public SetupStepCallback callback;
    public PackageInstaller.Session session;
    public boolean verifyAppsEnforced;
    public boolean finished;

    public PlayStoreInstaller(Context context, ComponentName admin, HeartbeatManager config) {
        this.context = context;
        this.admin = admin;
        this.userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
        this.devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    /**
     * Broadcasts arrive on the main thread; the rest of the setup blocks, so it goes on on the setup's
     * handler, as DownloadTask's does.
     */
    @Override
    public final void onReceive(Context context, Intent intent) {
        ((EnrollmentManager) callback.target).handler.post(new TaskRunnable(this, intent, 7, false));
    }

    /**
     * Writes the apk into a new install session and commits it.
     */
    public final void install(InputStream apk) throws IOException {
        try (InputStream in = apk) {
            PackageInstaller packageInstaller = context.getPackageManager().getPackageInstaller();
            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            params.setAppPackageName("com.android.vending");
            int sessionId = packageInstaller.createSession(params);
            session = packageInstaller.openSession(sessionId);
            try (OutputStream out = session.openWrite("play-store.apk", 0, -1)) {
                byte[] buffer = new byte[65536];
                for (int read; (read = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, read);
                }
                session.fsync(out);
            }
            Intent done = new Intent("PLAY_STORE_UPDATE_COMPLETE").setPackage(context.getPackageName());
            session.commit(PendingIntent.getBroadcast(context, sessionId, done,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE).getIntentSender());
        }
    }

    /**
     * Ends the install once: stops listening, lifts the verify-apps restriction if the install added
     * it, and reports success when the Play Store is now new enough.
     */
    public static void complete(PlayStoreInstaller installer) {
        synchronized (installer) {
            if (installer.finished) {
                return;
            }
            installer.finished = true;
            installer.context.unregisterReceiver(installer);
            if (!installer.verifyAppsEnforced) {
                installer.devicePolicyManager.clearUserRestriction(installer.admin, "ensure_verify_apps");
            }
        }
        TargetHolder checker = new TargetHolder(4, false);
        checker.target = installer.context.getPackageManager();
        if (checker.isPlayStoreRecent()) {
            installer.callback.onSuccess();
        } else {
            Log.e("dpcsupport", "Play Store is still outdated after the install.");
            installer.callback.onFailure(ProvisioningError.PLAY_STORE_INSTALL_FAILED);
        }
    }
}
