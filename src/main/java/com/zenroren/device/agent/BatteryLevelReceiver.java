package com.zenroren.device.agent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import app.integrity.AgentLogger;
import app.agentutil.UploadTask;
import agent.task.PolicyEnforcer;

// Listens for low battery and battery ok notifications
public class BatteryLevelReceiver extends BroadcastReceiver
{
	@Override
	public final void onReceive(final Context context, Intent intent) 
	{
		Log.d("BroadcastReceiver", "Battery level notification received: " + intent.getAction());

		// When the battery level is low, log the battery level and upload it to the server
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		
		if (intent.getAction().equals(android.content.Intent.ACTION_BATTERY_LOW))
		{
			// Find the current battery level	        
			Intent batteryIntent = context.registerReceiver(null, new IntentFilter(android.content.Intent.ACTION_BATTERY_CHANGED));
            int currentLevel = batteryIntent.getIntExtra(android.os.BatteryManager.EXTRA_LEVEL, -1);
            int levelScale = batteryIntent.getIntExtra(android.os.BatteryManager.EXTRA_SCALE, -1);
            float batteryLevel = (float) (currentLevel * 100) / levelScale;
            
            // Log the battery level and upload it to the server
            String batteryLevelText = String.valueOf(batteryLevel) + "%";
            AgentLogger.logAndUpload(context, "Battery level is " + batteryLevelText + " on this device.");

            // A low notice ends the okay state that an okay notice recorded, so a low that comes
            // after an okay is reported too
            sharedPreferences.edit().putBoolean("BatteryLevelOk", false).commit();

            // Report the low battery event for this customer unless the battery is reported okay
    		if (sharedPreferences.getBoolean("BatteryLevelOk", false) == false)
    		{
    			if (sharedPreferences.getString("custid", "").equals("136641"))
    			{
	    			PolicyEnforcer policyHandler = new PolicyEnforcer(context, false);
	    			new UploadTask(policyHandler, 0).execute("BatteryLevelLow", "3", "Battery level is "  + batteryLevelText + " on this device.");
    			}
            }
		}
		else if (intent.getAction().equals(android.content.Intent.ACTION_BATTERY_OKAY))
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
    		editor.putBoolean("BatteryLevelOk", true);
    		editor.commit();				
		}
	}
}
