package agent.task;

import android.os.Handler;

import app.enrollment.WorkAccountCallback;
import admin.DeviceAdminHelper;

/**
 * Delivers work account results to the client on the handler's thread, not on the caller's thread.
 */
public final class ResultCallback extends DeviceAdminHelper {
	public final WorkAccountCallback client;
	public final Handler handler;
	public ResultCallback(Handler handler, WorkAccountCallback client) {

		this.handler = handler;
		this.client = client;
	}

	public final void postResult(WorkAccountResult result) {
		ResultPoster resultPoster = new ResultPoster(this, result);
		handler.post(resultPoster);
	}

	public final void postError(WorkAccountResult result, Throwable cause) {
		ResultPoster resultPoster = new ResultPoster(this, result, cause);
		handler.post(resultPoster);
	}
}
