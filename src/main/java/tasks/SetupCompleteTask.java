package tasks;

import android.os.AsyncTask;
import android.util.Log;

import agent.task.PolicyEnforcer;

/**
 * The background work of the last setup screen; mode 0 reports to the server, as a SetupComplete
 * event, that the device finished its setup.
 */
public final class SetupCompleteTask extends AsyncTask {
    public final PolicyEnforcer reporter;
    public final int mode;

    public SetupCompleteTask(PolicyEnforcer reporter, int mode) {
        this.reporter = reporter;
        this.mode = mode;
    }

    @Override
    public final Object doInBackground(Object[] params) {
        Log.i("SetupComplete", "Reporting the device setup as complete.");
        return reporter.uploadEvent("SetupComplete", "4", "Device setup completed.");
    }
}
