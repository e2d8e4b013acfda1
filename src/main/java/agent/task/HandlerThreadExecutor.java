/*
 * Runs each runnable on its own HandlerThread, named after the runnable's class. quitSafely still
 * lets the already-posted runnable run before the looper stops, so each thread ends after one
 * task.
 */
package agent.task;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.concurrent.Executor;

/**
 * Executor that runs each runnable on a newly started HandlerThread.
 *
 */
public final class HandlerThreadExecutor implements Executor
{
    @Override
    public final void execute(Runnable runnable) {
        if (runnable == null) {
            throw new NullPointerException("Runnable cannot be null");
        }
        final HandlerThread handlerThread = new HandlerThread(runnable.getClass().getName());
        handlerThread.start();
        new Handler(handlerThread.getLooper()).post(runnable);
        handlerThread.quitSafely();
    }
}
