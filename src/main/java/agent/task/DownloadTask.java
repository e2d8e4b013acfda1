package agent.task;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import androidx.appcompat.widget.TargetHolder;

import app.dpc.work.TaskRunnable;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * Downloads a newer Play Store through the DownloadManager. Each download-complete broadcast is
 * handed to the handler (TaskRunnable kind 6); the listener's EnrollmentManager gets the progress
 * and, through fail, the error.
 */
public final class DownloadTask extends BroadcastReceiver {
    public static final IntentFilter DOWNLOAD_FILTER = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
    /**
     * Where the Play Store is downloaded from, for a store signed with Google's key and for one
     * signed with the platform key. Both are the Play Store's web page, which is no apk, so a real
     * download fails.
     */
    public static final Uri PRIMARY_DOWNLOAD_URI = Uri.parse("https://play.google.com/store/apps/details?id=com.android.vending");
    public static final Uri ALTERNATE_DOWNLOAD_URI = PRIMARY_DOWNLOAD_URI;
    public static final long TIMEOUT_MILLIS = TimeUnit.MINUTES.toMillis(10);

    public final Context context;
    public final Handler handler;
    public final PackageManager packageManager;
    public final DownloadManager downloadManager;
    public TargetHolder listener;
    public Long downloadId;
    public File apkFile;
    public boolean completed;

    public DownloadTask(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        this.packageManager = context.getPackageManager();
        this.downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        handler.post(new TaskRunnable(this, intent, 6, false));
    }

    /**
     * Ends the download with the error; the setup stops with it.
     */
    public final void fail(ProvisioningError error) {
        completed = true;
        cleanUp();
        ((EnrollmentManager) listener.target).fail(error);
    }

    /**
     * Stops listening for downloads and deletes the downloaded file.
     */
    public final void cleanUp() {
        try {
            context.unregisterReceiver(this);
        } catch (IllegalArgumentException e) {
            Log.w("dpcsupport", "Download receiver was not registered.");
        }
        if (apkFile != null && apkFile.exists() && !apkFile.delete()) {
            Log.w("dpcsupport", "Could not delete " + apkFile);
        }
    }
}
