package agent.task;

import android.os.Handler;
import android.util.Log;

/**
 * What the setup steps report to. Made with a Handler (kind 0) it hands completion and failure to
 * the SetupStepCallback on that handler's thread. Made with kind 1 it waits for checkin: completion
 * starts the Play Services update of the EnrollmentManager, failure goes to the SetupStepCallback.
 */
public final class EnrollmentCallback {
    public final int kind;
    public final Object handler;
    public final EnrollmentManager manager;
    public final SetupStepCallback target;

    public EnrollmentCallback(Handler handler, SetupStepCallback target) {
        this.kind = 0;
        this.handler = handler;
        this.manager = null;
        this.target = target;
    }

    public EnrollmentCallback(int kind, EnrollmentManager manager, SetupStepCallback target) {
        this.kind = kind;
        this.handler = manager.handler;
        this.manager = manager;
        this.target = target;
    }

    public final void onComplete() {
        switch (kind) {
            case 0:
                ((Handler) handler).post(new Runnable() {
                    @Override
                    public void run() {
                        target.onSuccess();
                    }
                });
                return;
            default:
                new PlayServicesUpdater(manager, target).start();
        }
    }

    public final void onFailure(final ProvisioningError error) {
        switch (kind) {
            case 0:
                ((Handler) handler).post(new Runnable() {
                    @Override
                    public void run() {
                        target.onFailure(error);
                    }
                });
                return;
            default:
                target.onFailure(error);
        }
    }

    public final void onProgress(float progress) {
        Log.i("dpcsupport", "Android Enterprise setup progress: " + Math.round(progress * 100) + "%");
    }
}
