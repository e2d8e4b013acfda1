package com.zenroren.device.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenroren.device.agent.PolicyDbHelper;

/**
 * The activity log's event_log table (database "log"), opened for reading the entries that
 * AgentLogger writes.
 */
public final class EventLogDatabase {
    private final PolicyDbHelper helper;
    private SQLiteDatabase database;

    public EventLogDatabase(Context context) {
        helper = new PolicyDbHelper(context, "log", null, 2, 1);
    }

    public void open() {
        database = helper.getWritableDatabase();
    }

    public void close() {
        helper.close();
    }

    /**
     * All entries (_id, log_date, log_text) in the given order.
     */
    public Cursor getAllLogs(String orderBy) {
        return database.query("event_log", new String[]{"_id", "log_date", "log_text"}, null, null, null, null, orderBy);
    }
}
