/*
 * Stores named string policies in the SQLite table tbSharedPolicy, with _id, name and value
 * columns, and serves them as a content provider at the sharedpolicy URI. The static helpers go
 * through the ContentResolver: they query by name, then update the row found or insert a new one,
 * so saving a name again updates its row. The collection URI accepts query, update and insert, and
 * the single-row URI accepts query, update and delete; any other combination throws
 * IllegalArgumentException. onCreate must run first, because it creates the database helper that
 * every data method uses.
 */
package com.zenroren.device.agent;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;

public class MDMContentprovider extends ContentProvider
{
	public static final Uri contentUri = Uri.parse("content://com.zenroren.mdm.agent.Contentprovider/sharedpolicy");
	/**
	 * Set in onCreate; every data method dereferences it.
	 */
	public PolicyDbHelper dbHelper;

	public static void saveBooleanPolicy(Context context, String name, boolean value)
	{
		// Booleans are stored as the strings 1 and 0.
		String newValue = "0";
		if(value)
		    newValue = "1";
		    
		savePolicy(context, name, newValue);
	}

	public static void savePolicy(Context context, String name, String value)
	{
		Cursor cursor = null;
		try
		{
			ContentValues values = new ContentValues();
			values.put("name", name);
			// A null value is stored as an empty string.
			values.put("value", value == null ? "" : value);
			String[] projection = {"_id", "name", "value" };

			// Get the policy based on the name.
			ContentResolver resolver = context.getContentResolver();
			Uri operationUri = MDMContentprovider.contentUri;
			cursor = resolver.query(operationUri, projection, "name = ?", new String[]{String.valueOf(name)}, null);

			// If the policy exists, then update it, otherwise add it.
			if ((cursor != null) && cursor.moveToFirst())
			{
				// Only the first row returned for the name is updated, addressed by its _id
				// through the collection URI.
				int recordId = cursor.getInt(cursor.getColumnIndex("_id"));
				context.getContentResolver().update(operationUri, values,"_id" + "=" + recordId, null);
			}
			else
			{
				context.getContentResolver().insert(operationUri, values);
			}
		}		
		catch (Exception ex)
		{
			// Any failure is logged and swallowed, so the caller gets no result or exception
			// either way.
			Log.e("SaveStringPolicy", ex.toString());
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
	}

	// Uri constants
	public static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	/**
	 * Match codes: 1 for the whole table and 2 for a single row addressed by a number after
	 * sharedpolicy/.
	 */
	private static final int POLICIES = 1;
	private static final int POLICY_ID = 2;
	
	// Data projection
	public static final HashMap<String, String> projectionMap;
	
	/**
	 * The # wildcard matches only digits, so a POLICY_ID path always ends in a number, e.g.
	 * sharedpolicy/7.
	 */
	static
	{
		// Operation uris
		uriMatcher.addURI("com.zenroren.mdm.agent.Contentprovider", "sharedpolicy", POLICIES);
		uriMatcher.addURI("com.zenroren.mdm.agent.Contentprovider", "sharedpolicy/#", POLICY_ID);
		
		// Database projection
		projectionMap = new HashMap<String, String>();
		projectionMap.put("_id", "_id");
		projectionMap.put("name", "name");
		projectionMap.put("value", "value");
	}

	@Override
	public final int delete(Uri uri, String where, String[] whereArgs)
	{
		SQLiteDatabase database;
		int updateCount = 0;

		switch (uriMatcher.match(uri))
		{
			case POLICY_ID:
				// Path segment 1 is the id, e.g. 7 for sharedpolicy/7; a caller's clause is ANDed
				// on, so name = ? becomes _id=7 AND (name = ?).
				String policyID = uri.getPathSegments().get(1);
				database = dbHelper.getWritableDatabase();
				updateCount = database.delete("tbSharedPolicy", "_id" + "=" + policyID
						+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
				break;

			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Observers of the URI are notified even when no row was deleted.
		getContext().getContentResolver().notifyChange(uri, null);
		return updateCount;

	}

	@Override
	public final String getType(Uri uri)
	{
		switch (uriMatcher.match(uri))
		{
			case POLICIES:
			case POLICY_ID:
				// Both URIs are accepted, but no MIME type is reported for either.
				return null;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public final Uri insert(Uri uri, ContentValues initialValues)
	{
		ContentValues values;
		if (uriMatcher.match(uri) != POLICIES)
		{
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		else
		{
			if (initialValues != null)
				values = new ContentValues(initialValues);
			else
				values = new ContentValues();
		}

		if (uriMatcher.match(uri) == POLICIES)
		{
			SQLiteDatabase database = dbHelper.getWritableDatabase();
			// value is passed as the null-column hack so that an empty set of values still inserts
			// a row; a failed insert returns -1, skips the URI and ends at return null.
			long rowID = database.insert("tbSharedPolicy", "value", values);
			if (rowID > 0)
			{
				// The new row's URI is the collection URI plus the row id, e.g. sharedpolicy/12.
				return ContentUris.withAppendedId(contentUri, rowID);
			}

		}
		else
			throw new SQLException("Failed to insert row into " + uri);

		return null;
	}

	@Override
	public final boolean onCreate()
	{
		dbHelper = new PolicyDbHelper(getContext(), "SharedPolicy.db", null, 1,2);
		return true;
	}

	@Override
	public final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		int uriType = uriMatcher.match(uri);

		SQLiteDatabase dataProvider;
		switch (uriType)
		{
			case POLICIES:
				dataProvider = dbHelper.getReadableDatabase();
				qb.setTables("tbSharedPolicy");
				// Only the collection URI limits the returned columns, to _id, name and value,
				// through the map.
				qb.setProjectionMap(projectionMap);
				break;
			case POLICY_ID:
				dataProvider = dbHelper.getReadableDatabase();
				qb.setTables("tbSharedPolicy");
				qb.appendWhere("_id" + " = " + uri.getPathSegments().get(1));
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Strict mode makes the builder reject projected columns that are missing from the map,
		// when a map is set.
		qb.setStrict(true);
		Cursor c = qb.query(dataProvider, projection, selection, selectionArgs, null, null, sortOrder);
		// Registering the URI lets observers of this cursor re-query when a change notification is
		// sent for it.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;

	}

	@Override
	public final int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		SQLiteDatabase database;
		int updateCount = 0;

		switch (uriMatcher.match(uri))
		{
		// sharedpolicy
			case POLICIES:
				database = dbHelper.getWritableDatabase();
				// With the collection URI the caller's selection alone picks the rows, so a null
				// selection updates every row.
				updateCount = database.update("tbSharedPolicy", values, selection, selectionArgs);
				break;

			case POLICY_ID:
				String policyID = uri.getPathSegments().get(1);
				database = dbHelper.getWritableDatabase();
				updateCount = database.update("tbSharedPolicy", values,
							"_id" + " = " + policyID + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
				break;

			default:
				throw new IllegalArgumentException("Unknown URI " + uri);

		}

		return updateCount;
	}
}
