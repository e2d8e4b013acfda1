/*
 * Final setup screen that checks settings the agent relies on and prompts for each one that is
 * missing. These are battery optimization exemption, app usage access, location services when
 * tracking is enabled, and automatic date and time. For a device owner it first tries to enforce
 * automatic time itself and prompts only if the setting is still off. It then resets the password
 * token, starts SetupCompleteTask and wires the continue button. None of the prompts wait for one
 * another, so several can appear together.
 */
package com.zenroren.device.admin;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ScreenButtonListener;
import androidx.appcompat.widget.TargetHolder;

import admin.DeviceAdminHelper;

import app.agentutil.PasswordTokenUtils;

import location.LocationHelper;

import agent.task.PolicyEnforcer;

import app.device.setup.MdmActionListener;
import app.device.setup.SetupCompleteClickListener;

import tasks.SetupCompleteTask;

import com.zenroren.device.agent.PolicyHelper;
import com.zenroren.device.security.R;

public class SetupComplete extends AppCompatActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setupcomplete);

		try
		{
			// The request screen opens only when the app is not yet exempt; any failure, such as
			// no activity handling the action, is printed and setup continues.
			Intent intent = new Intent();
			String packageName = this.getPackageName();

			PowerManager pwrMgr = (PowerManager) getSystemService(POWER_SERVICE);
			if (pwrMgr != null && !pwrMgr.isIgnoringBatteryOptimizations(packageName))
			{
				intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
				intent.setData(Uri.parse("package:" + packageName));
				this.startActivity(intent);
			}
		}
		catch(Throwable ex)
		{
			ex.printStackTrace();
		}

		//Check for app usage access permission
		AppOpsManager appOpsManager = (AppOpsManager)getSystemService(APP_OPS_SERVICE);
		// checkOpNoThrow returns a mode instead of throwing, and any mode other than MODE_ALLOWED,
		// including MODE_DEFAULT, shows the dialog.
		int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), this.getPackageName());
		if (mode != AppOpsManager.MODE_ALLOWED) 
		{
			AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
			dlgBuilder.setMessage("In the next Settings screen, select Zentara Android MDM and turn ON [App Usage Access] permission. Then press Back key.");
			// Not cancelable, so the dialog can only be left through Continue.
			dlgBuilder.setCancelable(false).setTitle("Zentara MDM Setup").setNegativeButton("Continue", new SetupCompleteClickListener(this, 0));
			AlertDialog alert = dlgBuilder.create();
			alert.show();
		}

		// Tracking counts as enabled when the preference was never written.
		boolean enableLocationTracking = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("EnableLocationTracking", true);

		if (enableLocationTracking)
		{
			if (!LocationHelper.isLocationServiceEnabled(this))
			{
				AlertDialog.Builder locationDialog = new AlertDialog.Builder(this);
				locationDialog.setTitle("Location Tracking");
				locationDialog.setMessage("Location tracking is currently disabled. Do you want to enable it?.");
				locationDialog.setPositiveButton(android.R.string.yes, new SetupCompleteClickListener(this, 1));
				// A null listener means No just closes the dialog.
				locationDialog.setNegativeButton(android.R.string.no, null);
				locationDialog.show();
			}
		}

		PasswordTokenUtils.resetPasswordToken(this);

		// Used only by the date-and-time dialog below.
		TargetHolder settingsHelper = new TargetHolder(28, false);
		settingsHelper.target = this;

		// A missing AUTO_TIME setting reads as 0 and is treated as manual.
		if(Settings.Global.getInt(this.getContentResolver(), Settings.Global.AUTO_TIME, 0) == 1)
		{
			//Date Time is automatic
			Log.d("DateTimeUtils", "system datetime is automatic");
		}
		else
		{
			try 
			{
				if (DeviceAdminHelper.isDeviceOwner(this))
				{
					//For device owner mode, try setting AutoTimeRequired property to true
					DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
					ComponentName componentName = new ComponentName(this, DeviceAdminPolicy.class);

					// setAutoTimeRequired is deprecated from API 30, so from that level the helper
					// is used instead.
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) 
					{
						PolicyHelper.enableAutoTime(dpm, componentName);				
					}
					else
					{
						dpm.setAutoTimeRequired(componentName, true);
					}
				}
			}
			catch (Throwable t)	
			{
				// A failure here, for example when the app is not device owner, is only logged,
				// and the re-check below still runs.
				Log.e("DatetimeUtils", t.toString());
			}

			// Read again because the owner call above may have turned automatic time on, in which
			// case no prompt is shown.
			if(Settings.Global.getInt(this.getContentResolver(), Settings.Global.AUTO_TIME, 0) != 1)
			{
				// Prompt the user to enable automatic date and time
				AlertDialog.Builder dateTimeDlg = new AlertDialog.Builder(this);
				dateTimeDlg.setTitle("Date and Time");
				dateTimeDlg.setMessage("Your device's date and time is set to manual. Please make sure it is up-to-date");
				dateTimeDlg.setPositiveButton("Open Settings", new MdmActionListener(settingsHelper, 4));
				dateTimeDlg.setCancelable(false);
				dateTimeDlg.create().show();
			}
		}

		SetupCompleteTask setupTask = new SetupCompleteTask(new PolicyEnforcer(this, false), 0);
		setupTask.execute();

		Button btnContinue = (Button)findViewById(R.id.setupcomplete);
		btnContinue.setOnClickListener(new ScreenButtonListener(this, 7)); 
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch(requestCode)
		{
			case 1972 :
			{
				// On success a fresh SetupComplete starts, so all of the checks run again.
				if(resultCode == RESULT_OK) 
				{
					Log.i("AppUsage", "Permission granted for Zentara");
					Intent intent = new Intent(this, SetupComplete.class);
					startActivity(intent);

				}
				else
				{
					Log.w("AppUsage", "Permission is not granted for Zentara. Some features may not work properly");
				}

				break;
			}

			default : 
			{
				// Any other request code goes to the superclass.
				super.onActivityResult(requestCode, resultCode, data);
			}
		}
	}
}
