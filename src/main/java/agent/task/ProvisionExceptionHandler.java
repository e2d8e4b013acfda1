package agent.task;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import app.agentutil.DeviceUtils3;

import support.Callback;

/**
 * The uncaught-exception handler. Made with a Context (mode 1) it reports the crash to the server
 * through AgentTask mode 1; made with a Handler and a Callback (mode 0) it hands the crash of a
 * setup thread to the callback, as EXCEPTION, on the handler's thread.
 */
public final class ProvisionExceptionHandler implements Thread.UncaughtExceptionHandler {
    public final Object owner;
    public final Callback callback;
    public final int mode;

    public ProvisionExceptionHandler(Context context) {
        this.owner = context.getApplicationContext();
        this.callback = null;
        this.mode = 1;
    }

    public ProvisionExceptionHandler(Handler handler, Callback callback, int mode) {
        this.owner = handler;
        this.callback = callback;
        this.mode = mode;
    }

    @Override
    public final void uncaughtException(Thread thread, final Throwable throwable) {
        Log.e("ProvisionExceptionHandler", "Uncaught exception in thread " + thread.getName(), throwable);
        switch (mode) {
            case 0:
                ((Handler) owner).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailure(ProvisioningError.EXCEPTION);
                    }
                });
                return;
            default:
                new AgentTask(new PolicyEnforcer((Context) owner, false), 1).execute(new String[]{
                        "Uncaught exception in thread " + thread.getName() + ": " + throwable,
                        DeviceUtils3.stackTraceToString(throwable)});
        }
    }
}
