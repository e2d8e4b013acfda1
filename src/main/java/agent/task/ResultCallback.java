/*
 * Pairs a WorkAccountCallback with a Handler. Results and errors are posted as ResultPoster
 * runnables, so they reach the client on the handler's thread rather than the caller's.
 */
package agent.task;

import android.os.Handler;

import app.enrollment.WorkAccountCallback;
import admin.DeviceAdminHelper;

public final class ResultCallback extends DeviceAdminHelper {
	public final WorkAccountCallback client;
	public final Handler handler;
	public ResultCallback(Handler handler, WorkAccountCallback client) {

		this.handler = handler;
		this.client = client;
	}

	public final void postResult(WorkAccountResult result) {
		handler.post(new ResultPoster(this, result));
	}

	public final void postError(WorkAccountResult result, Throwable cause) {
		handler.post(new ResultPoster(this, result, cause));
	}
}
