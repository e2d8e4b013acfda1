package agent.task;

import android.accounts.Account;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.auth.account.WorkAccount;
import com.google.android.gms.auth.account.WorkAccountClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * The managed work account calls of Google Play services. They block, so they run off the main thread.
 */
public final class WorkAccountHelper {
    /**
     * Waited between two attempts to enable the work authenticator.
     */
    public static final long RETRY_DELAY_MILLIS = TimeUnit.SECONDS.toMillis(1);

    public final WorkAccountClient client;

    public WorkAccountHelper(Context context) {
        this.client = WorkAccount.getClient(context);
    }

    /**
     * Waits up to the given seconds for the task; a failure or timeout is only logged, and the
     * caller reads the task's state.
     */
    public static void awaitTask(Task<?> task, int seconds) {
        try {
            Tasks.await(task, seconds, TimeUnit.SECONDS);
        } catch (ExecutionException | TimeoutException e) {
            Log.w("dpcsupport", "Work account call did not succeed", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Adds the managed work account that the token stands for; throws when that fails.
     */
    public final Account addAccount(String token) throws Exception {
        return Tasks.await(client.addWorkAccount(token), 2, TimeUnit.MINUTES);
    }
}
