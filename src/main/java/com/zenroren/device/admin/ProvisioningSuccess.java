/*
 * Runs once after provisioning: a flag in "post_prov_prefs" makes every later launch finish
 * immediately. On the first run it self-grants permissions. If this package is profile owner or
 * device owner, it names and enables the managed profile (profile owner only) and starts
 * ProvisioningComplete with the admin extras bundle. The activity finishes itself on every path.
 */
package com.zenroren.device.admin;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.util.Log;
import android.widget.Toast;

import admin.DeviceAdminHelper;

import app.agentutil.DeviceUtils3;

import app.integrity.AgentLogger;

import com.zenroren.device.security.R;

public class ProvisioningSuccess extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.d("Provisioning", "ProvisioningSuccess called");
		Intent launchIntent = getIntent();
		DevicePolicyManager dpm = (DevicePolicyManager)getSystemService(DEVICE_POLICY_SERVICE);

		SharedPreferences postProvPrefs = getSharedPreferences("post_prov_prefs", MODE_PRIVATE);
		boolean postProvDone = postProvPrefs.getBoolean("key_post_prov_done", false);
		if(postProvDone)
		{
			finish();
			return;
		}

		// commit() writes synchronously, so the flag is stored before the rest of setup runs and a
		// repeated launch is skipped even if this run fails later.
		postProvPrefs.edit().putBoolean("key_post_prov_done", true).commit();
		AgentLogger.logAndUpload(this,"Self granting required permissions");
		DeviceUtils3.autoGrantPermissions(this, getPackageName());

		PersistableBundle provisioningExtras = launchIntent.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);
		String packageName = getPackageName();
		boolean postProvInvoked = (dpm.isProfileOwnerApp(packageName) || dpm.isDeviceOwnerApp(packageName));
		Intent initiateAgent = null;

		if (postProvInvoked) 
		{
			// Naming and enabling the profile applies only to a managed profile, which a profile
			// owner controls.
			if(DeviceAdminHelper.isProfileOwner(this))
			{
				DevicePolicyManager dpmiface = (DevicePolicyManager)this.getSystemService(DEVICE_POLICY_SERVICE);
				ComponentName admin =	DeviceAdminPolicy.getComponentName(this);
				dpmiface.setProfileName(admin, this.getString(R.string.mdm_profile_name));
				dpmiface.setProfileEnabled(admin);
			}

			initiateAgent = new Intent(this, ProvisioningComplete.class);
			// The bundle may be null and is forwarded as is; ProvisioningComplete then takes its
			// payload-missing branch.
			initiateAgent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, provisioningExtras);
			initiateAgent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}

		// Still null only when the package is neither profile owner nor device owner.
		if (initiateAgent != null) 
		{
			startActivity(initiateAgent);
		}
		else 
		{
			Log.e("ProvisioningSuccess", "ProvisioningSuccessActivity.onCreate() invoked, but ownership not assigned");
			Toast.makeText(this, "Could not get the post provisioning launch intent", Toast.LENGTH_LONG).show();
		}

		finish();
	}
}
