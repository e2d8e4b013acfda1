/*
 * Forwards each broadcast whose action the CheckinWaiter's checkin filter accepts to a Handler as
 * DispatchRunnable mode 7, so it is handled on that handler's thread; other actions are dropped.
 */
package agent.task;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import app.dispatch.DispatchRunnable;

public final class ActionReceiver extends BroadcastReceiver {
	public final CheckinWaiter filter;
	public final Handler handler;
	public ActionReceiver(CheckinWaiter filter, Handler handler) {
		super();
		this.filter = filter;
		this.handler = handler;
	}

	public final void onReceive(Context context, Intent intent) {
		if (this.filter.checkinFilter.hasAction(intent.getAction())) {
			this.handler.post(new DispatchRunnable(7, this, intent));
		}
	}
}
