package agent.task;

import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.enrollment.WorkAccountCallback;

/**
 * What the Android Enterprise setup works with: the app context, its admin component and the Play
 * Services version it needs.
 */
public final class DpcConfig {
    public Context context;
    public ComponentName adminComponent;
    public int requiredPlayServicesVersion;

    /**
     * Adds the managed work account from the token on a worker thread (AccountTask kind 0); the
     * outcome reaches the callback on the main thread.
     */
    public final void addWorkAccount(String token, WorkAccountCallback callback) {
        new HandlerThreadExecutor().execute(new AccountTask(this, token,
                new ResultCallback(new Handler(Looper.getMainLooper()), callback), 0));
    }
}
