package com.zenroren.device.agent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.appcompat.widget.o_2;

public class AgentAlarmReceiver extends BroadcastReceiver
{
	@Override
	public final void onReceive(Context context, Intent intent)
	{
		Log.d("AgentAlarmReceiver", "Agent heartbeat alarm started");
		o_2 heartBeatMgr = new o_2(4);
		// Start the agent heartbeat when the alarm fires
		heartBeatMgr.d(context, "Interval", false, true);
	}
}
