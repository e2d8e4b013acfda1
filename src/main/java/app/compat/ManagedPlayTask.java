package app.compat;

import android.content.Context;
import android.os.AsyncTask;

import agent.task.AgentTask;
import agent.task.PolicyEnforcer;
import app.integrity.AgentLogger;

/**
 * Managed Play for the device's work account, which the server carries out: mode 1 sends the
 * policy's product set ("allApproved", "includeAll" or "whitelist") with the whitelisted apps,
 * mode 0 asks for the policy's apps to be installed. The owner is the PolicyEnforcer whose context
 * it runs in.
 */
public final class ManagedPlayTask extends AsyncTask {
    public final Object owner;
    public final int mode;

    public ManagedPlayTask(Object owner, int mode) {
        this.owner = owner;
        this.mode = mode;
    }

    @Override
    public final Object doInBackground(Object[] params) {
        Context context = ((PolicyEnforcer) owner).context;
        String result = mode == 1
                ? AgentTask.call(context, "afwSetProductSet", "productset", params[0], "whitelist", params[1])
                : AgentTask.call(context, "afwAutoInstallApps");
        AgentLogger.logDebug(context, (mode == 1 ? "afwSetProductSet: " : "afwAutoInstallApps: ") + result);
        return result;
    }
}
