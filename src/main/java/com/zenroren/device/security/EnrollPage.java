/*
 * onCreate inflates the enroll layout and gives each of its three buttons an
 * EnrollOptionClickListener, with modes 0 (login), 1 (QR scan) and 2 (subscribe), leaving the
 * navigation to that listener. The Up arrow is enabled only when an action bar exists and is
 * handled as Back.
 */
package com.zenroren.device.security;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import app.enrollment.EnrollOptionClickListener;

/**
 * EnrollPage is an Activity class that lets the user choose how to enroll the device:
 * login, QR code scan or subscription.
 */


public class EnrollPage extends AppCompatActivity {
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.enroll);

		// The theme may provide no action bar, and getSupportActionBar then returns null, so it is
		// checked first.
		if(getSupportActionBar()!=null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		Button gotoLogin = (Button) findViewById(R.id.gotologinbutton);
		gotoLogin.setOnClickListener(new EnrollOptionClickListener(this, 0));
		Button gotoQRScan = (Button) findViewById(R.id.gotoqrscanbutton);
		gotoQRScan.setOnClickListener(new EnrollOptionClickListener(this, 1));
		Button gotoSubscribe = (Button) findViewById(R.id.gotosubscribebutton);
		gotoSubscribe.setOnClickListener(new EnrollOptionClickListener(this, 2));
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
