/*
 * Lists the rows of the event_log table, newest first. onCreate opens a writable database through
 * PolicyDbHelper, keeps the helper and the database in a DeviceDbHolder, and then calls loadLogs,
 * which queries the table and binds the cursor to the list through a SimpleCursorAdapter. onResume
 * calls loadLogs again. onDestroy releases the cursor and closes the helper, so the holder must be
 * filled before any load.
 */
package com.zenroren.device.security;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import androidx.appcompat.app.AppCompatActivity;

import com.zenroren.device.agent.PolicyDbHelper;

import helpers.DeviceDbHolder;

/**
 * ActivityLogUI is an Activity class that shows the entries of the event log in a list.
 */
public class ActivityLogUI extends AppCompatActivity {
	public DeviceDbHolder dbHolder;
	public Cursor cursor;
	public ListView listView;

	/**
	 * Replaces the cursor field on each call. The null projection selects every column, including
	 * the _id column that SimpleCursorAdapter requires, and ordering by _id descending puts the
	 * most recently inserted rows first.
	 */
	public final void loadLogs() {
        final SQLiteDatabase db = (SQLiteDatabase) dbHolder.database;
        cursor = db.query("event_log", null, null, null, null, null, "_id desc");
		startManagingCursor(cursor);
		String[] from = new String[] { "log_date", "log_text" };
		// Paired by position: log_date fills logDate and log_text fills logContent, so both arrays
		// must stay the same length.
		int[] to = new int[] { R.id.logDate, R.id.logContent };
		// prepare the list of all records
		final SimpleCursorAdapter adapter = new SimpleCursorAdapter(this,
				R.layout.activitylogitem, cursor, from, to);
		listView.setAdapter(adapter);
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activitylogview);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		listView = (ListView) this.findViewById(R.id.activityLogList);
		dbHolder = new DeviceDbHolder();
		SQLiteOpenHelper helper = new PolicyDbHelper(this, "log", null, 2, 1);
		dbHolder.helper = helper;
		dbHolder.database = helper.getWritableDatabase();
        loadLogs();
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
		// The activity stops managing the cursor before it is closed, so the activity does not
		// later try to requery a closed cursor.
		stopManagingCursor(cursor);
		cursor.close();
		((PolicyDbHelper) dbHolder.helper).close();
	}

	@Override
	public final void onResume() {
		super.onResume();
		loadLogs();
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
