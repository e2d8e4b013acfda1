package agent.task;

import android.util.Log;

/**
 * Hands a setup failure and its cause to the callback, on the thread it is posted to.
 */
public final class FailureNotifier implements Runnable {
    public final EnrollmentCallback callback;
    public final ProvisioningError error;
    public final Throwable cause;

    public FailureNotifier(EnrollmentCallback callback, ProvisioningError error, Throwable cause) {
        this.callback = callback;
        this.error = error;
        this.cause = cause;
    }

    @Override
    public final void run() {
        Log.e("dpcsupport", "Setup failed: " + error, cause);
        callback.onFailure(error);
    }
}
