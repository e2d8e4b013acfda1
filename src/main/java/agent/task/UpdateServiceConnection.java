package agent.task;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import androidx.appcompat.widget.HeartbeatManager;

/**
 * The connection to the Play Store's package update service; once bound, the update request runs on
 * the updater's handler (AccountTask kind 1).
 */
public final class UpdateServiceConnection implements ServiceConnection {
    public final PlayServicesUpdater updater;
    public final HeartbeatManager playStoreHelper;

    public UpdateServiceConnection(PlayServicesUpdater updater) {
        this.updater = updater;
        this.playStoreHelper = updater.playStoreHelper;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        updater.handler.post(new AccountTask(this, this, binder, 1));
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        Log.w("dpcsupport", "Package update service disconnected.");
    }
}
