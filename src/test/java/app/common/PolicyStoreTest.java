/*
 * Writes rows straight into the tbPolicy table through PolicyDbHelper, then reads them back
 * through PolicyStore to pin its lookup rules. Values are keyed by category and name together, and
 * booleans accept "1" and "false". A missing key falls back to the given default, "" for strings
 * or 0 for longs, and a malformed number throws. The helper is closed before PolicyStore loads, so
 * the rows are written by then.
 */
package app.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.zenroren.device.agent.PolicyDbHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PolicyStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * One row per call; category acts as the section and name as the key in PolicyStore's lookups.
     */
    private void put(SQLiteDatabase db, String category, String name, String value) {
        ContentValues row = new ContentValues();
        row.put("category", category);
        row.put("name", name);
        row.put("value", value);
        db.insert("tbPolicy", null, row);
    }

    @Test
    public void readsTbPolicyBySectionAndKeyWithDefaults() {
        PolicyDbHelper helper = new PolicyDbHelper(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        put(db, "Distracted Driving", "DisablePhone", "1");
        put(db, "Distracted Driving", "DisableSMS", "false");
        put(db, "Distracted Driving", "suspendAppList", "Maps;com.example.maps");
        put(db, "Settings", "ScreenOffTimeout", "30");
        put(db, "APN", "ProxyPort", "80x");
        put(db, "VPN", "DisablePhone", "0");
        helper.close();

        PolicyStore store = new PolicyStore(context);
        store.load();
        assertTrue(store.getBoolean("Distracted Driving", "DisablePhone", false));
        assertFalse(store.getBoolean("Distracted Driving", "DisableSMS", true));
        // No such key, so the default passed in, true, comes back.
        assertTrue(store.getBoolean("Distracted Driving", "Missing", true));
        assertEquals("Maps;com.example.maps", store.getString("Distracted Driving", "suspendAppList"));
        assertEquals("", store.getString("WiFi Config", "WiFiSettings"));
        // The stored text "30" is parsed to 30; the next key is absent and gives 0.
        assertEquals(30L, store.getLong("Settings", "ScreenOffTimeout"));
        assertEquals(0L, store.getLong("Settings", "VoiceCallVolume"));
        // The same key in another section is another setting.
        assertFalse(new PolicyStore(context).getFlag("VPN", "DisablePhone"));
        try {
            // "80x" is not a number, so getLong throws NumberFormatException instead of returning
            // 0.
            store.getLong("APN", "ProxyPort");
            fail("a malformed number must reach the caller's error path");
        } catch (NumberFormatException expected) {
        }
    }
}
