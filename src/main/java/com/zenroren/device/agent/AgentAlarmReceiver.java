/*
 * When the scheduled alarm broadcast arrives, logs it and starts an agent heartbeat through a
 * fresh HeartbeatManager, passing Interval where other callers pass the request's source label.
 */
package com.zenroren.device.agent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.appcompat.widget.HeartbeatManager;

public class AgentAlarmReceiver extends BroadcastReceiver
{
	@Override
	public final void onReceive(Context context, Intent intent)
	{
		Log.d("AgentAlarmReceiver", "Agent heartbeat alarm started");
		HeartbeatManager heartBeatMgr = new HeartbeatManager(4);
		// Start the agent heartbeat when the alarm fires
		heartBeatMgr.startHeartbeat(context, "Interval", false, true);
	}
}
