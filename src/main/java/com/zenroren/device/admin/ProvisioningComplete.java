/*
 * Completes provisioning once the app owns the device or a profile. It copies the admin extras
 * bundle forwarded by ProvisioningSuccess into preferences and into a map of enrollment fields,
 * and on Android 12 and later sets the organization id and name. It then self-grants permissions
 * and picks the next screen by ownership mode. When login data is stored it opens UserTerms with
 * LoginPage as the target, tagged "CorpEnrollment" for a device owner or "UserEnrollment" for a
 * profile owner. The static instance is used as the Context throughout.
 */
package com.zenroren.device.admin;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import admin.DeviceAdminHelper;

import app.agentutil.DeviceUtils3;

import app.policy.PolicyEnforcer;

import app.integrity.AgentLogger;

import com.zenroren.device.security.LoginPage;
import com.zenroren.device.security.R;

import java.util.HashMap;

public class ProvisioningComplete extends Activity 
{
	/**
	 * Set in onCreate and never cleared, so it holds the most recently created activity.
	 */
	public static ProvisioningComplete instance;
	public TextView statusText;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		instance = this;
		setContentView(R.layout.provisioningcomplete);
		String provtype = DeviceAdminHelper.getProvisioningType(instance);
		Log.d("Provisioning", "ProvisioningComplete Activity called, Provisioning type: " + provtype);
		statusText = (TextView)findViewById(R.id.provisioningstatus);
		// ProvisioningSuccess forwards this extra. Without it only the warning branch below runs.
		PersistableBundle extrasBundle = this.getIntent().getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);

		if ( extrasBundle != null )
		{
			AgentLogger.logAndUpload(instance, "Provisioning complete callback - Provisioning type: " + provtype);
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
			StringBuilder bundle_extra = new StringBuilder();
			for (String key : extrasBundle.keySet()) 
			{
				bundle_extra.append(key).
					append(": ").
					append(extrasBundle.get(key)).
					append(", ");
			}

			// The trim runs only when something was appended: for a single key "a" with value 1
			// the builder holds "a: 1, " (6 characters) and becomes "a: 1".
			if (bundle_extra.length() > 2) 
			{
				bundle_extra.setLength(bundle_extra.length() - 2); // Remove trailing comma and space
			}
			// Whenever the bundle exists the key is written, with an empty string when the bundle
			// has no entries.
			editor.putString("enrollment-blob", !extrasBundle.isEmpty() ? bundle_extra.toString() : "").apply();

			// Each field defaults to "" when absent, except agentid, which uses the no-default
			// overload and so maps to null when missing.
			HashMap<String,String> enrollInfoMap = new HashMap<>();			   
			enrollInfoMap.put("enrollment-type", extrasBundle.getString("enrollment-type", ""));
			enrollInfoMap.put("enrollment-method", extrasBundle.getString("enrollment-method", ""));
			enrollInfoMap.put("custid", extrasBundle.getString("custid", ""));
			enrollInfoMap.put("nodeid", extrasBundle.getString("nodeid", ""));
			enrollInfoMap.put("agentid", extrasBundle.getString("agentid"));
			enrollInfoMap.put("groupname",	extrasBundle.getString("groupname", ""));
			enrollInfoMap.put("displaynametype",	extrasBundle.getString("displaynametype", ""));
			enrollInfoMap.put("loginid", extrasBundle.getString("loginid", ""));
			enrollInfoMap.put("password", extrasBundle.getString("password", ""));
			enrollInfoMap.put("serverurl", extrasBundle.getString("serverurl", ""));
			enrollInfoMap.put("useremail", extrasBundle.getString("useremail", ""));
			enrollInfoMap.put("username", extrasBundle.getString("username", ""));
			enrollInfoMap.put("platform", extrasBundle.getString("platform", ""));
			enrollInfoMap.put("timestamp", extrasBundle.getString("timestamp", ""));
			enrollInfoMap.put("generatedby", extrasBundle.getString("generatedby", ""));
			enrollInfoMap.put("notes", extrasBundle.getString("notes", ""));
			enrollInfoMap.put("orgname", extrasBundle.getString("orgname", ""));

			// Saved before the organization calls below, so the fields are stored even if those
			// calls throw.
			PolicyEnforcer.saveProvisioningExtras(instance, enrollInfoMap, "CorpEnrollment");

			String custId = enrollInfoMap.getOrDefault("custid", "");
			String orgName = enrollInfoMap.getOrDefault("orgname", "");
			try
			{
				// setOrganizationId exists only from API 31, so both organization calls are
				// limited to that level.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
				{
					DevicePolicyManager dpm = (DevicePolicyManager)getSystemService(Context.DEVICE_POLICY_SERVICE);
					ComponentName adminComponent = new ComponentName(this, DeviceAdminPolicy.class);
					// An empty value skips the call rather than setting a blank organization id or
					// name.
					if (!custId.isEmpty())
					{
						dpm.setOrganizationId(custId);
					}
					if (!orgName.isEmpty())
					{
						dpm.setOrganizationName(adminComponent, orgName);
					}
				}
			}
			catch (Throwable t)
			{
				// Any failure, such as a SecurityException from a caller lacking ownership, is
				// only logged and provisioning continues.
				Log.e("AdminUtils", "setOrganization info exception: " + t.getMessage());
			}
		}
		else
		{
			AgentLogger.logAndUpload(instance, "PROVISIONING_ADMIN_EXTRAS payload not received, Provisioning type: "  + provtype);
		}	

		AgentLogger.logAndUpload(instance,"Self granting required permissions");
		// Runs whether or not the extras bundle arrived.
		DeviceUtils3.autoGrantPermissions(instance, instance.getPackageName());
		if(DeviceAdminHelper.isDeviceOwner(instance))
		{
			statusText.setText("Device Owner provisioning is success, continuing with the EULA.");
			AgentLogger.logAndUpload(this, "Device Owner provisioning is success, continuing with the EULA.");
			// Without stored login data this device-owner branch leaves the screen open with its
			// status text, so the continue button becomes the only way out; the profile-owner
			// branch instead finishes either way.
			if(isLoginDataPresent(instance))
			{
				Intent nextIntent = new Intent(instance,	UserTerms.class);
				nextIntent.putExtra("targetClass", LoginPage.class);
				nextIntent.putExtra("enrollType", "CorpEnrollment");
				startActivity(nextIntent);
				ProvisioningComplete.this.setResult(RESULT_OK);
				ProvisioningComplete.this.finish();
			}
			else
			{
				Log.e("ProvisioningComplete",	"Login data doesn't exist - device owner");
			}
		}
		else if(DeviceAdminHelper.isProfileOwner(instance))
		{
			statusText.setText("The workspace container created, continuing with EULA.");
			AgentLogger.logAndUpload(this, "The workspace container created, continuing with EULA.");
			if (isLoginDataPresent(instance))
			{
				Log.d("ProvisioningComplete", "The account data exists, continuing with the EULA.");
				Intent nextIntent = new Intent(instance, UserTerms.class);
				nextIntent.putExtra("targetClass", LoginPage.class);
				nextIntent.putExtra("enrollType", "UserEnrollment");
				startActivity(nextIntent);
			}
			else
			{
				Log.e("ProvisioningComplete", "Login data doesn't exist - profile owner");
			}

			// Finishes whether or not UserTerms was launched.
			ProvisioningComplete.this.setResult(RESULT_OK);
			ProvisioningComplete.this.finish();
		}
		else
		{
			// Neither owner mode applies, so the screen stays open showing the error until the
			// continue button is pressed.
			statusText.setText("Error: Unknown MDM Enrollment Type");
			AgentLogger.logAndUpload(this, "Error: Unknown MDM Enrollment Type");
		}

		// Attached after every branch, so the button works in each case where the screen stays
		// open.
		Button continue_button = (Button)findViewById(R.id.provisioningcontinue);
		continue_button.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				ProvisioningComplete.this.setResult(RESULT_OK);
				ProvisioningComplete.this.finish();
			}
		});
	}

	/**
	 * Has the single-View signature that a layout onClick attribute requires, and does the same as
	 * the continue button.
	 */
	public void onNavigateNext(View v) 
	{
		ProvisioningComplete.this.setResult(RESULT_OK);
		ProvisioningComplete.this.finish();
	}
	
	/**
	 * The login id falls back to "userid" when "loginid" is absent, and both the id and the
	 * password must be non-empty; for example, an id with an empty password returns false.
	 */
	public static boolean isLoginDataPresent(ProvisioningComplete instance)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(instance);
		String loginId = prefs.getString("loginid", prefs.getString("userid", ""));
		String password = prefs.getString("password", "");
		return (!loginId.isEmpty() && !password.isEmpty());
	}
}
