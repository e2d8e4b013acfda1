package com.zenroren.device.security;

import android.app.ListActivity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.zenroren.device.database.EventLogDatabase;

public class EventLogUI extends ListActivity {
	
	private SimpleCursorAdapter adapter;
	private EventLogDatabase logStore;
	private Cursor cursor;
	
	private void refreshList()
	{
		// The previous refresh's cursor is released before its list is replaced.
		if(cursor!=null)
		{
			stopManagingCursor(cursor);
			cursor.close();
		}
		// Newest entries first, by descending _id.
		cursor=logStore.getAllLogs("_id desc");
		startManagingCursor(cursor);

		// Columns map to views by index: log_date to R.id.date, log_text to R.id.log.
		String[] from={"log_date","log_text"};
		int[] to={R.id.date,R.id.log};

		adapter=new SimpleCursorAdapter(this, R.layout.eventlogview, cursor, from,to);
        
		setListAdapter(adapter);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
  	{
		super.onCreate(savedInstanceState);
		logStore=new EventLogDatabase(this);
		logStore.open();
		refreshList();
		
  	}
	
	@Override
	protected void onDestroy()
	  	{
	  		super.onDestroy();
	  		logStore.close();
	  	}
	  	
	  
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) 
		{
		}
	 
	 @Override
	 protected void onResume() 
	 	{
			super.onResume();
			// Rebuilds the list so entries logged while away appear; on first start the list is
			// built twice, once in onCreate and once here.
			refreshList();
		}
}
