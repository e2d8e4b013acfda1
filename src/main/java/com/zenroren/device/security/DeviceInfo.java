/*
 * Shows the deviceinfo layout and starts an AgentTask for this activity with code 11. It attaches
 * ReportActions to the copy button (mode 0) and the save button (mode 1), so the work behind this
 * screen lives in those classes; the action bar's Up arrow is handled as Back.
 */
package com.zenroren.device.security;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import agent.task.AgentTask;

import app.enrollment.ReportActions;

public class DeviceInfo extends AppCompatActivity {
	public TextView infoView;

	public final String lineSeparator = System.getProperty("line.separator");

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.deviceinfo);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		AgentTask task = new AgentTask(this, 11);
		task.execute();

		((Button) findViewById(R.id.deviceinfoCopyButton))
			.setOnClickListener(new ReportActions(this, 0));
		((Button) findViewById(R.id.deviceinfoSaveButton))
			.setOnClickListener(new ReportActions(this, 1));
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
