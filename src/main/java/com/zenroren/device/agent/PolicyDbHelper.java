/*
 * Creates and upgrades one of three SQLite tables, chosen by dbType: 0 makes tbPolicy with name,
 * category and value, 1 makes event_log with a date and text, and any other value makes
 * tbSharedPolicy with name and value. The one-argument constructor opens Policy.db at version 1 as
 * type 0. The five-argument one lets the caller pick the file, version and type, and these must
 * stay paired so that each file holds the table its readers query. An upgrade drops and recreates
 * the table, so raising a version discards every stored row.
 */
package com.zenroren.device.agent;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public final class PolicyDbHelper extends SQLiteOpenHelper {
    /**
     * Fixed at construction because the helper runs onCreate and onUpgrade only when the database
     * is first opened.
     */
    public final int dbType;
    
    public PolicyDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, int dbType) {
        super(context, name, factory, version);
        this.dbType = dbType;
    }

    public PolicyDbHelper(Context context) {
        super(context, "Policy.db", null, 1);
        this.dbType = 0;
    }

	@Override
	public final void onCreate(SQLiteDatabase database) {
		// Runs only when the database file does not yet exist, so changing the schema string has
		// no effect on existing installs unless the version is raised.
		switch(dbType)
        {
            case 0:
                database.execSQL("create table tbPolicy (_id integer primary key autoincrement, name text not null, category text not null, value text not null);");
                break;

            case 1:
                database.execSQL("create table event_log (_id integer primary key autoincrement, log_date text, log_text text not null);");
                break;

            default:
                database.execSQL("create table tbSharedPolicy (_id integer primary key autoincrement, name text not null, value text not null);");
                return;
        }
	}
	
	@Override
	public final void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		switch(dbType)
        {
            case 0:
                Log.w("PolicyDb", (new StringBuilder()).append("Upgrading database. Existing contents will be lost. [").append(oldVersion).append("]->[").append(newVersion).append("]").toString());
                // IF EXISTS keeps the drop from failing when the table was never created, and
                // dropping first lets the create statement that follows succeed.
                database.execSQL("DROP TABLE IF EXISTS tbPolicy");
                database.execSQL("create table tbPolicy (_id integer primary key autoincrement, name text not null, category text not null, value text not null);");
                break;

            case 1:
                Log.w("ZenroRenSecurity_Log", (new StringBuilder()).append("Upgrading database from version ").append(oldVersion).append(" to ").append(newVersion).append(", which will destroy all old data").toString());
                database.execSQL("DROP TABLE IF EXISTS event_log");
                database.execSQL("create table event_log (_id integer primary key autoincrement, log_date text, log_text text not null);");
                break;

            default:
                Log.w("SharedPolicyDb", (new StringBuilder()).append("Upgrading database. Existing contents will be lost. [").append(oldVersion).append("]->[").append(newVersion).append("]").toString());
                database.execSQL("DROP TABLE IF EXISTS tbSharedPolicy");
                database.execSQL("create table tbSharedPolicy (_id integer primary key autoincrement, name text not null, value text not null);");
                return;
        }
	}
}
