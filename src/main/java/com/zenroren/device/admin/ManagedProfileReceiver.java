/*
 * Records managed-profile enrollment state from system broadcasts. It stores "mdmstate" in the
 * default shared preferences: "2" when a profile is removed, and "1" when one is added,
 * provisioned or provisioning succeeds. Before acting on a broadcast it logs the action and each
 * extra. On removal it also starts two upload tasks and shows a toast. On creation it starts
 * ProfileMonitorWorker monitoring, which SetupMDM also does whenever it reads "1".
 */
package com.zenroren.device.admin;

import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.zenroren.device.agent.UploadTask;

import agent.task.PolicyEnforcer;

public class ManagedProfileReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		Log.d("ManagedProfileReceiver", "Received broadcast: " + action);

		// getExtras returns null when the intent carries no extras, so the key loop runs only
		// inside this guard.
		if (intent.getExtras() != null) 
		{
            Bundle extras = intent.getExtras();

            for (String key : extras.keySet()) 
            {
                Object value = extras.get(key);
                Log.d("ManagedProfileReceiver", "Key: " + key + ", Value: " + (value != null ? value.toString() : "null"));
            }
        } 
		else 
        {
            Log.d("ManagedProfileReceiver", "No extras received in the Intent.");
        }

		if (Intent.ACTION_MANAGED_PROFILE_REMOVED.equals(action))
		{
			new UploadTask().execute(context);
			Log.d("ManagedProfileReceiver", "Managed profile removed");
			// SetupMDM checks only for "1", so after this write its setup buttons become visible
			// again.
			PreferenceManager.getDefaultSharedPreferences(context).edit().putString("mdmstate", "2").apply();
			Toast.makeText(context, "ZENTARA: Managed profile removed", Toast.LENGTH_LONG).show();

			PolicyEnforcer enforcer = new PolicyEnforcer(context, false);
			new app.agentutil.UploadTask(enforcer, 0)
			.execute("MdmProfileUninstall", "1",
			"Managed profile has been removed from this device.");
		}
		else if (Intent.ACTION_MANAGED_PROFILE_ADDED.equals(action) ||
			DevicePolicyManager.ACTION_MANAGED_PROFILE_PROVISIONED.equals(action) ||
			DevicePolicyManager.ACTION_PROVISIONING_SUCCESSFUL.equals(action))
		{																		
			// Any of the three actions is treated as the same creation event, so repeated
			// broadcasts for one enrollment simply rewrite "1" and restart monitoring.
			Log.d("ManagedProfileReceiver", "Managed profile created");
			PreferenceManager.getDefaultSharedPreferences(context).edit().putString("mdmstate", "1").apply();
			Toast.makeText(context, "ZENTARA: Managed profile created!", Toast.LENGTH_LONG).show();
			ProfileMonitorWorker.startMonitoring(context);
		}
		else 
		{
			// Any other action only logs and leaves the stored state unchanged.
			Log.w("ManagedProfileReceiver", "Unknown broadcast action: " + action);
		}
	}
}
