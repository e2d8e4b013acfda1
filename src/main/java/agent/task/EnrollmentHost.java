package agent.task;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * The app's Handler for an activity's background work: mode 2 is the scan screen, mode 3 the login
 * screen. The owning activity is in activity.
 */
public final class EnrollmentHost extends Handler {
    public final Object activity;
    public final int mode;

    public EnrollmentHost(Object activity, int mode) {
        super(Looper.getMainLooper());
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public final void handleMessage(Message msg) {
        switch (mode) {
            default:
                break;
        }
    }
}
