package ui;

import android.view.View;

import agent.task.PolicyEnforcer;
import app.compat.ManagedPlayTask;

import com.zenroren.device.agent.HeartbeatTask;
import com.zenroren.device.security.UpdateNow;

/**
 * The buttons of the UpdateNow screen: 0 installs the apps the server assigns to the device, 1
 * runs a full heartbeat with the server now (HeartbeatTask type 1), unless one is running.
 */
public final class UpdateNowClickListener implements View.OnClickListener {
    public final UpdateNow activity;
    public final int mode;

    public UpdateNowClickListener(UpdateNow activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public void onClick(View view) {
        if (mode == 0) {
            UpdateNow.updateStatusText.setText("Installing the apps assigned to this device...");
            new ManagedPlayTask(new PolicyEnforcer(activity, false), 0).execute();
        } else if (!UpdateNow.updateInProgress) {
            new HeartbeatTask(activity, 1).execute(activity, true, true, "UpdateNow");
        }
    }
}
