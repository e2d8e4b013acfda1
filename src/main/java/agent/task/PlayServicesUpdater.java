package agent.task;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import androidx.appcompat.widget.HeartbeatManager;

import update.ipc.PackageUpdateApi;

import java.util.concurrent.TimeUnit;

/**
 * Has the Play Store update Google Play services: binds the store's package update service
 * (UpdateServiceConnection, then AccountTask kind 1 asks for the update), then checks the installed
 * version every STATUS_CHECK_DELAY_MILLIS (UpdaterRunnable kind 1) until it is new enough or
 * TIMEOUT_MILLIS passed. The callback hears one result.
 */
public final class PlayServicesUpdater {
    public static final long STATUS_CHECK_DELAY_MILLIS = TimeUnit.SECONDS.toMillis(10);
    public static final long TIMEOUT_MILLIS = TimeUnit.MINUTES.toMillis(10);

    public final Context context;
    public final Handler handler;
    public final String packageName = "com.google.android.gms";
    public final HeartbeatManager playStoreHelper;
    public final androidx.appcompat.widget.TargetHolder checker;
    public final int minVersion;
    public final SetupStepCallback callback;
    public boolean updateRequested;
    public boolean finished;
    public long deadline;

    public PlayServicesUpdater(EnrollmentManager manager, SetupStepCallback callback) {
        this.context = manager.context;
        this.handler = manager.handler;
        this.playStoreHelper = manager.playStoreHelper;
        this.checker = manager.playServicesChecker;
        this.minVersion = Math.max(12800000, manager.minVersion);
        this.callback = callback;
    }

    public final void start() {
        Log.i("dpcsupport", "Updating Play Services.");
        deadline = SystemClock.uptimeMillis() + TIMEOUT_MILLIS;
        // The update service is bound by its interface name (AccountTask's queryLocalInterface).
        Intent intent = new Intent(PackageUpdateApi.DESCRIPTOR).setPackage("com.android.vending");
        if (!context.bindService(intent, new UpdateServiceConnection(this), Context.BIND_AUTO_CREATE)) {
            Log.e("dpcsupport", "Could not bind the Play Store's package update service.");
            reportError(ProvisioningError.PLAY_SERVICES_UPDATE_CONNECTION_FAILED);
        }
    }

    public final synchronized void reportError(ProvisioningError error) {
        if (!finished) {
            finished = true;
            callback.onFailure(error);
        }
    }

    /**
     * One status check: success once Play Services is new enough, the timeout error after the
     * deadline, else another check later.
     */
    public final synchronized void checkStatus() {
        if (finished) {
            return;
        }
        if (checker.isPlayServicesAtLeast(minVersion)) {
            Log.i("dpcsupport", "Play Services is up to date.");
            finished = true;
            callback.onSuccess();
        } else if (SystemClock.uptimeMillis() >= deadline) {
            Log.e("dpcsupport", "Timeout waiting for the Play Services update.");
            reportError(ProvisioningError.PLAY_SERVICES_UPDATE_TIMEOUT);
        } else {
            handler.postDelayed(new UpdaterRunnable(this, 1), STATUS_CHECK_DELAY_MILLIS);
        }
    }
}
