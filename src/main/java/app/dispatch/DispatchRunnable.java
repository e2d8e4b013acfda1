package app.dispatch;

import android.content.Intent;
import android.util.Log;

import agent.task.ActionReceiver;
import agent.task.CheckinWaiter;
import agent.task.DownloadTask;
import agent.task.ProvisioningError;

/**
 * Work posted to a handler of the Android Enterprise setup, picked by kind: 7 hands a checkin
 * broadcast (the Intent) of an ActionReceiver to its CheckinWaiter, 8 is the checkin timeout of a
 * CheckinWaiter, 10 the timeout of a Play Store DownloadTask.
 */
public final class DispatchRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final Object argument;

    public DispatchRunnable(Object target, int kind) {
        this(kind, target, null);
    }

    public DispatchRunnable(int kind, Object target, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 7:
                Log.i("dpcsupport", "Received " + ((Intent) argument).getAction());
                CheckinWaiter.finishCheckin(((ActionReceiver) target).filter, false);
                return;
            case 8:
                CheckinWaiter.finishCheckin((CheckinWaiter) target, true);
                return;
            default:
                DownloadTask downloadTask = (DownloadTask) target;
                // A download that completed or failed meanwhile has nothing left to time out.
                if (!downloadTask.completed) {
                    Log.e("dpcsupport", "Timeout downloading Play Store.");
                    downloadTask.downloadManager.remove(downloadTask.downloadId);
                    downloadTask.fail(ProvisioningError.PLAY_STORE_DOWNLOAD_TIMEOUT);
                }
        }
    }
}
