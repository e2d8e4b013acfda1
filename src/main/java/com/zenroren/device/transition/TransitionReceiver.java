/*
 * Switches distracted-driving restrictions on and off in response to Google Play services
 * activity-transition broadcasts. requestTransitionUpdates registers a broadcast PendingIntent for
 * entering and leaving a vehicle. onReceive then calls applyPolicies on entry and removePolicies
 * on exit, and posts a notification for each event. Both policy methods read the "Distracted
 * Driving" section of a freshly loaded PolicyStore and, when the device admin is active, add or
 * clear the outgoing-call and SMS user restrictions and suspend or unsuspend the listed packages.
 * A "TransitionEntered" flag in the default SharedPreferences links them: applyPolicies sets it,
 * and removePolicies acts only while it is set and then clears it.
 */
package com.zenroren.device.transition;

import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.UserManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.zenroren.device.admin.DeviceAdminPolicy;
import admin.DeviceAdminHelper;
import agent.task.AgentTask;
import agent.task.PolicyEnforcer;
import app.agentutil.DeviceUtils3;
import app.common.PolicyStore;
import com.zenroren.device.utils.UIUTils;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionRequest;
import com.google.android.gms.location.ActivityTransitionResult;
import com.google.android.gms.location.DetectedActivity;

import java.util.Arrays;

/**
 * A custom BroadcastReceiver capable of capturing user-activity detection
 * events from the Google Play Services.
 */
public class TransitionReceiver extends BroadcastReceiver 
{
	private static final String logTag = TransitionReceiver.class.getSimpleName();
	
	/**
	 * Undoes applyPolicies only when the stored flag records an entry, so a repeated exit, or an
	 * exit with no prior entry, does nothing. The policy is read again at exit time, so a
	 * restriction is cleared only if its setting is true now. The flag is cleared even when the
	 * admin is not active.
	 */
	public static void removePolicies(Context context)
	{
		android.content.SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean isEntered = sharedPrefs.getBoolean("TransitionEntered", false);
		if(isEntered)
		{
			if(DeviceAdminHelper.isAdminActive(context))
			{
				PolicyStore policySettings = new PolicyStore(context);
				policySettings.load();
				boolean disalowCalls = policySettings.getBoolean("Distracted Driving", "DisablePhone", false);
				boolean disalowSMS = policySettings.getBoolean("Distracted Driving", "DisableSMS", false);
				String suspendAppList = policySettings.getString("Distracted Driving", "suspendAppList");
			
				DevicePolicyManager mDevicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
	    		ComponentName mDeviceAdmin = new ComponentName(context, DeviceAdminPolicy.class);
	    		if(disalowCalls)
	    			mDevicePolicyManager.clearUserRestriction(mDeviceAdmin, UserManager.DISALLOW_OUTGOING_CALLS);
	    		if(disalowSMS)
	    			mDevicePolicyManager.clearUserRestriction(mDeviceAdmin, UserManager.DISALLOW_SMS);
	    		
	    		// entries are separated by '|', each entry is "<name>;<package>"
	    		if(suspendAppList != null && suspendAppList.length() > 0)
	    		{
		    		// For "A;p.one|B;p.two" this yields two entries, and the second field of each,
		    		// the package name, is unsuspended one at a time.
		    		String[] appList = suspendAppList.split("\\|");
		    		for(String app: appList)
		    		{
		    			String[] appObj = app.split(";");
		    			// An entry without exactly one ';', such as "p.one" or "A;p;x", is logged
		    			// and skipped, and the loop goes on to the next entry.
		    			if(appObj.length == 2)
		    			{
		    				// setPackagesSuspended exists only from API 24 (N); on older releases
		    				// the package is left as it is and only a warning is logged.
		    				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
		    					mDevicePolicyManager.setPackagesSuspended(mDeviceAdmin, new String[]{appObj[1]}, false);
		    				else
		    					Log.w(logTag, "setPackagesSuspended API is not available: " + appObj[1]);
		    			}
		    			else
		    			{
		    				Log.e(logTag, "invalid policy: " + app);
		    			}
		    		}
	    		}
		    	
		    }
			
			setTransitionEntered(context,false);
		}
	}
	
	/**
	 * Asks Google Play services to send this receiver the vehicle entries and exits. The
	 * PendingIntent is mutable because Play services adds the result to it.
	 */
	public static void requestTransitionUpdates(Context context)
	{
		// setPackage makes the broadcast explicit to this app, and the action string must match
		// the check in onReceive.
		Intent intent = new Intent("com.zenroren.device.transition.action.PROCESS_UPDATES").setPackage(context.getPackageName());
		// From API 31 (S) mutability must be declared explicitly. FLAG_UPDATE_CURRENT lets a
		// repeated call with request code 0 update the existing PendingIntent's extras instead of
		// creating another.
		int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
		ActivityRecognition.getClient(context).requestActivityTransitionUpdates(new ActivityTransitionRequest(Arrays.asList(
				new ActivityTransition.Builder().setActivityType(DetectedActivity.IN_VEHICLE).setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER).build(),
				new ActivityTransition.Builder().setActivityType(DetectedActivity.IN_VEHICLE).setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT).build())),
				PendingIntent.getBroadcast(context, 0, intent, flags));
	}

	private static void setTransitionEntered(Context context, boolean isEntered)
	{
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putBoolean("TransitionEntered", isEntered);
		// commit writes synchronously, so the flag is stored before the receiver returns and its
		// process can be stopped.
		editor.commit();
	}
	
	/**
	 * The flag is set to true even when the admin is not active, so a later exit still reaches
	 * removePolicies, which then only clears the flag.
	 */
	private static void applyPolicies(Context context)
	{
		if(DeviceAdminHelper.isAdminActive(context))
		{
			PolicyStore policySettings = new PolicyStore(context);
			policySettings.load();
			boolean disalowCalls = policySettings.getBoolean("Distracted Driving", "DisablePhone", false);
			boolean disalowSMS = policySettings.getBoolean("Distracted Driving", "DisableSMS", false);
			String suspendAppList = policySettings.getString("Distracted Driving", "suspendAppList");
			
			DevicePolicyManager mDevicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		    ComponentName mDeviceAdmin = new ComponentName(context, DeviceAdminPolicy.class);
		    // Restrictions are added only for settings that are true; a false setting leaves any
		    // existing restriction unchanged.
		    if(disalowCalls)
		    			mDevicePolicyManager.addUserRestriction(mDeviceAdmin, UserManager.DISALLOW_OUTGOING_CALLS);
			if(disalowSMS)
			{
			    	mDevicePolicyManager.addUserRestriction(mDeviceAdmin, UserManager.DISALLOW_SMS);
			}
			// entries are separated by '|', each entry is "<name>;<package>"
			if(suspendAppList != null && suspendAppList.length() > 0)
		    {
		    	String[] appList = suspendAppList.split("\\|");
		    	for(String app: appList)
		    	{
		    		String[] appObj = app.split(";");
		    		if(appObj.length == 2)
		    		{
		    			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
		    				mDevicePolicyManager.setPackagesSuspended(mDeviceAdmin, new String[]{appObj[1]}, true);
		    			else
		    				Log.w(logTag, "setPackagesSuspended API is not available: " + appObj[1]);
		    		}
		    		else
		    		{
		    			Log.e(logTag, "invalid policy: " + app);
		    		}
		    	}
		    }
		}
		setTransitionEntered(context,true);
	}
	
    @Override
    public void onReceive(Context context, Intent intent) 
    {
    	try
    	{
    		// Intents with any other action, or a null intent, are ignored without a notification.
    		if (intent != null && "com.zenroren.device.transition.action.PROCESS_UPDATES".equals(intent.getAction()))
    		{
    			Log.d(logTag, "Transition event received");
    			if (ActivityTransitionResult.hasResult(intent)) 
    			{
			        ActivityTransitionResult result = ActivityTransitionResult.extractResult(intent);
			        // One broadcast can carry several events, and they are handled in order. An
			        // entry followed by an exit in the same batch applies the restrictions and
			        // then removes them.
			        for (ActivityTransitionEvent event : result.getTransitionEvents()) 
			        {
			        	Log.d(logTag, "Activity Type: " + event.getActivityType() + ", Transition Type: " + event.getTransitionType());
			        	String notifyMsg;
			    		if(event.getActivityType() == DetectedActivity.IN_VEHICLE && event.getTransitionType() == ActivityTransition.ACTIVITY_TRANSITION_ENTER) 
			    		{
			    			applyPolicies(context);
			    			notifyMsg = "Entering vehicle - enforcing distracted driving policies.";
			    		} 
			    		else if (event.getActivityType() == DetectedActivity.IN_VEHICLE && event.getTransitionType() == ActivityTransition.ACTIVITY_TRANSITION_EXIT) 
			    		{
			    			removePolicies(context);
			    			notifyMsg = "Exiting vehicle - removing distracted driving policies.";
			    		}
			    		else
			    		{
			    			// Only vehicle transitions are requested, so this branch covers any
			    			// other event that arrives and just reports its codes.
			    			notifyMsg = "Unknown Activity Type: " + event.getActivityType() + ", Transition Type: " + event.getTransitionType();
			    		}
			    		// A notification is posted for each event, the unknown ones included.
			    		UIUTils.notify(context, notifyMsg);
			        }
			    }
    		}
    	}
    	catch(Throwable t)
    	{
    		Log.e(logTag, "Error handling transition event : " + t.toString());
    		// Any Throwable, including one from the policy calls, is caught here so that onReceive
    		// returns normally. The message and the stack trace are passed as two strings to an
    		// AgentTask built around PolicyEnforcer.
    		new AgentTask(new PolicyEnforcer(context, false), 1).execute(new String[] {"Error handling transition event : " + t.toString(),DeviceUtils3.stackTraceToString(t)}); 
    	}
    }
}
