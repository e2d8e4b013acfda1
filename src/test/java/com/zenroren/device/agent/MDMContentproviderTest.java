/*
 * Tests the shared-policy content provider through ContentResolver, acting as another app would:
 * inserting, querying, updating and deleting rows by URI. It also tests the static savePolicy
 * helpers, which upsert a row by its name instead of adding a new one. valueOf reads a single
 * value by name for those checks.
 */
package com.zenroren.device.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MDMContentproviderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();
    /**
     * The sharedpolicy path addresses the whole table. A single row's URI is this path with the
     * row id appended.
     */
    private final Uri uri = Uri.parse("content://com.zenroren.mdm.agent.Contentprovider/sharedpolicy");

    private String valueOf(String name) {
        try (Cursor c = resolver.query(uri, new String[]{"name", "value"}, "name = ?", new String[]{name}, null)) {
            // valueOf returns null when no row matches. Index 1 is value because of the projection
            // order.
            return c.moveToFirst() ? c.getString(1) : null;
        }
    }

    @Test
    public void anotherAppInsertsQueriesUpdatesAndDeletesSharedPolicies() {
        ContentValues values = new ContentValues();
        values.put("name", "DeviceInfo");
        values.put("value", "on");
        // The returned row URI carries the new id. It is used below for the single-row query, the
        // update and the delete.
        Uri row = resolver.insert(uri, values);
        values.put("name", "Wifi");
        // The same ContentValues is reused with only the name changed, so the second row is Wifi
        // with value on.
        resolver.insert(uri, values);

        try (Cursor all = resolver.query(uri, null, null, null, "name")) {
            assertEquals(2, all.getCount());
        }
        try (Cursor one = resolver.query(row, new String[]{"value"}, null, null, null)) {
            assertTrue(one.moveToFirst());
            assertEquals("on", one.getString(0));
        }

        values.put("value", "off");
        assertEquals(1, resolver.update(row, values, null, null));
        // Parsing the id out of the row URI and appending it again exercises the id route. After
        // the delete, one row is left.
        assertEquals(1, resolver.delete(ContentUris.withAppendedId(uri, ContentUris.parseId(row)), null, null));
        try (Cursor all = resolver.query(uri, null, null, null, null)) {
            assertEquals(1, all.getCount());
        }
    }

    @Test
    public void savePolicyUpsertsByName() {
        MDMContentprovider.savePolicy(context, "Camera", "1");
        // Saving Camera a second time, as false, must overwrite the "1": the next check expects
        // "0".
        MDMContentprovider.saveBooleanPolicy(context, "Camera", false);
        MDMContentprovider.savePolicy(context, "Note", null);
        assertEquals("0", valueOf("Camera"));
        // A null value is stored as an empty string.
        assertEquals("", valueOf("Note"));
        try (Cursor all = resolver.query(uri, null, null, null, null)) {
            // Two rows for three saves proves that the second Camera save updated the first row
            // rather than adding a new one.
            assertEquals(2, all.getCount());
        }
    }
}
