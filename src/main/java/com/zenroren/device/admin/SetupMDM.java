/*
 * Entry screen for choosing an enrollment mode: device owner, managed profile or device admin,
 * wired to MdmSetupClickListener with codes 0, 2 and 1. It reads "mdmstate", which
 * ManagedProfileReceiver writes. When the value is "1", onCreate restarts profile monitoring and
 * onResume replaces the title and hides all three buttons. Any other value, including "2" after
 * removal or an unset key, shows the buttons.
 */
package com.zenroren.device.admin;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.device.setup.MdmSetupClickListener;

import com.zenroren.device.security.R;

public class SetupMDM extends AppCompatActivity 
{
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setupmdm);

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		String mdmstate = sharedPreferences.getString("mdmstate", "");
		if("1".equals(mdmstate))
		{
			//Start managed profile monitoring
			Context context = this.getApplicationContext();
			ProfileMonitorWorker.startMonitoring(context);
		}

		Button btnSetupDeviceOwner = (Button)findViewById(R.id.setupdeviceowner);
		Button btnSetupManagedProfile = (Button)findViewById(R.id.setupmanagedprofile);
		Button btnSetupDeviceAdmin = (Button)findViewById(R.id.setupdeviceadmin);
	
		btnSetupDeviceOwner.setOnClickListener(new MdmSetupClickListener(this, 0));
		btnSetupManagedProfile.setOnClickListener(new MdmSetupClickListener(this, 2));
		btnSetupDeviceAdmin.setOnClickListener(new MdmSetupClickListener(this, 1));
	}

	@Override
	public void onResume() 
	{
		super.onResume();

		// Checked on every resume, not only in onCreate, so returning from a setup flow that
		// changed the state refreshes the screen.
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		String mdmstate = sharedPreferences.getString("mdmstate", "");
		Log.d("SetupMDM", "mdmstate=" + mdmstate);

		if("1".equals(mdmstate))
		{
			((TextView)findViewById(R.id.setupMDMTitle)).setText("Cyber Device Manager\u00ae is already active on this device.");
			findViewById(R.id.setupdeviceowner).setVisibility(View.GONE);
			findViewById(R.id.setupmanagedprofile).setVisibility(View.GONE);
			findViewById(R.id.setupdeviceadmin).setVisibility(View.GONE);
		}
		else
		{
			((TextView)findViewById(R.id.setupMDMTitle)).setText("Set Up Cyber Device Manager\u00ae");
			findViewById(R.id.setupdeviceowner).setVisibility(View.VISIBLE);
			findViewById(R.id.setupmanagedprofile).setVisibility(View.VISIBLE);
			findViewById(R.id.setupdeviceadmin).setVisibility(View.VISIBLE);
		}
	}
}
