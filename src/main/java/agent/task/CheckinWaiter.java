/*
 * Tracks one wait for checkin; the receiver is created here, but the caller registers it.
 * finishCheckin ends the wait at most once: it unregisters the receiver and reports to the
 * listener depending on whether an android id now exists. A timeout still reports completion if
 * checkin finished late.
 */
package agent.task;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.NonNull;

/**
 * Handles waiting for checkin to complete.
 *
 */
public final class CheckinWaiter
{
    public final AndroidIdChecker checkinChecker;
    public final EnrollmentCallback listener;
    public ActionReceiver checkinReceiver;
    public final Context context;
    public final IntentFilter checkinFilter;
    /**
     * Read and set under the waiter's lock, so a broadcast and a timeout that race produce a
     * single report. Any later call returns at once.
     */
    public boolean finished;

    public CheckinWaiter(
            @NonNull AndroidIdChecker checkinChecker,
            @NonNull Context context,
            @NonNull Handler handler,
            @NonNull IntentFilter checkinFilter,
            long timeoutMillis,
            @NonNull EnrollmentCallback listener)
    {
        this.checkinChecker = checkinChecker;
        this.listener = listener;
        this.context = context;
        this.checkinFilter = checkinFilter;

        this.checkinReceiver = new ActionReceiver(this, handler);
        this.finished = false;
    }

    public static void finishCheckin(CheckinWaiter waiter, boolean timeout) {
        synchronized (waiter) {
            if (waiter.finished) {
                return;
            }

            waiter.finished = true;


            if (waiter.checkinReceiver != null) {
                waiter.context.unregisterReceiver(waiter.checkinReceiver);
                waiter.checkinReceiver = null;
            }

            // With timeout true, a device that has an android id by now is reported complete
            // rather than timed out; only a device without one fails with CHECKIN_TIMEOUT.
            if (timeout) {
                if (waiter.checkinChecker.hasAndroidId()) {
                    Log.w("dpcsupport", "Checkin completed after timeout.");
                    waiter.listener.onComplete();
                } else {
                    Log.e("dpcsupport", "Timeout waiting for checkin.");
                    waiter.listener.onFailure(ProvisioningError.CHECKIN_TIMEOUT);
                }

                return;
            }

            // A non-timeout finish with no android id is a separate failure,
            // CHECKIN_COMPLETE_BUT_NO_ANDROID_ID_FOUND.
            if (waiter.checkinChecker.hasAndroidId()) {
                Log.i("dpcsupport", "Checkin completed successfully.");
                waiter.listener.onComplete();
            } else {
                Log.e("dpcsupport", "Checkin complete but no android id found.");
                waiter.listener.onFailure(ProvisioningError.CHECKIN_COMPLETE_BUT_NO_ANDROID_ID_FOUND);
            }
        }
    }
}
