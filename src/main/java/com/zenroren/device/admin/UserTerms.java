/*
 * Shows the enrollment EULA, then moves on to the screen named by the "targetClass" extra, or
 * LoginPage when there is none, passing "enrollType" along. If "eula-accepted" is already true it
 * goes straight to MainPage. Otherwise it fetches the EULA for the customer id and enrollment
 * type. Text over 100 characters is shown for accept or reject; shorter, empty or failed results
 * skip the terms by launching the next screen and finishing.
 */
package com.zenroren.device.admin;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ScreenButtonListener;

import app.device.setup.TermsClickListener;

import app.integrity.AgentLogger;

import com.zenroren.device.agent.CustomerIdProvider;
import com.zenroren.device.agent.UploadTask;
import com.zenroren.device.security.LoginPage;
import com.zenroren.device.security.MainPage;
import com.zenroren.device.security.R;

import java.util.concurrent.ExecutionException;

public class UserTerms extends AppCompatActivity 
{
	public static UserTerms instance;
	/**
	 * Null when the caller passed no "targetClass" extra, in which case launchNextScreen falls
	 * back to LoginPage.
	 */
	public Class targetClass;
	public String enrollType;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		instance = this;
		setContentView(R.layout.userterms);
		if (this.getSupportActionBar() != null) 
		{
			this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		Intent incoming = this.getIntent();
		// A Class is Serializable, so the LoginPage.class that ProvisioningComplete puts in the
		// intent arrives through this call.
		targetClass = (Class)incoming.getSerializableExtra("targetClass");
		enrollType = incoming.getStringExtra("enrollType");
		// getCallingActivity is non-null only for a start made with startActivityForResult, so a
		// plain startActivity logs an empty caller.
		ComponentName currComponent = this.getCallingActivity();
		Log.d("UserTerms", "User Terms(EULA) activity called by: " + (currComponent != null ? currComponent.getClassName() : "") + 
			", targetClass=" + (targetClass != null ? targetClass.getSimpleName() : ""));
		TextView usertermstext = (TextView)findViewById(R.id.usertermstext);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(instance);
	    boolean eulaAccepted = prefs.getBoolean("eula-accepted", false);
		if(eulaAccepted)
		{
			Log.w("UserTerms", "EULA already accepted, launching Main");
			Intent nextIntent = new Intent(this, MainPage.class);
	 		this.startActivity(nextIntent);																						 			
	 		this.finish();
	 		return;
		}

		String custId = CustomerIdProvider.getCustomerId(this);

		// The fetch runs on a background thread, so a slow or unreachable server cannot freeze the
		// screen; the result is handled back on the main thread.
		new Thread(() -> {
			String fetchedEula = null;
			try 
			{
				// get() blocks this background thread until the task returns. On an exception
				// fetchedEula stays null and the fallback below applies.
				fetchedEula = (String) new UploadTask(this, 1).execute(this, custId, enrollType).get();
			}
			catch (ExecutionException ex)
			{
				ex.printStackTrace();
			}
			catch (InterruptedException ex)
			{
				ex.printStackTrace();
			}
			String eula = fetchedEula;

			runOnUiThread(() -> {
				// The length test alone decides: a 40-character error text counts as unavailable
				// and skips the terms, while 101 characters or more are displayed.
				if (eula != null && !eula.isEmpty() && eula.length() > 100) 
				{
					AgentLogger.logAndUpload(this, "Enforcing enrollment EULA.");
					usertermstext.setText(eula);
				} else 
				{
					AgentLogger.logAndUpload(this, "The enrollment EULA is unavailable.");
					// The button listeners below are already attached, but the screen is closing.
					launchNextScreen(this);
					finish(); 
				}
			});
		}).start();
		
		Button btnAccept = (Button)findViewById(R.id.usertermsaccept);
		btnAccept.setOnClickListener(new TermsClickListener(this, usertermstext, 0));
		Button btnReject = (Button)findViewById(R.id.usertermsreject);
		btnReject.setOnClickListener(new ScreenButtonListener(this, 8));
	}
	
	/**
	 * Both branches pass the same enrollType; only the target class differs.
	 */
	public void launchNextScreen(Context context)
	{
		if (this.targetClass != null) 
		{
			Intent nextIntent = new Intent(context, this.targetClass);
			nextIntent.putExtra("enrollType", enrollType);
			startActivity(nextIntent);
		} 
		else
		{
			Intent nextIntent = new Intent(context, LoginPage.class);
			nextIntent.putExtra("enrollType", enrollType);
			startActivity(nextIntent);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		// The action-bar Up button behaves exactly like Back.
		if (id == android.R.id.home) 
		{
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
