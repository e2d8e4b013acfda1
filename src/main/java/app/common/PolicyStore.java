/*
 * Reads the policy rows of tbPolicy into an in-memory map keyed by category and name joined with a
 * newline, and replaces them with a server set. save rewrites the whole table in one transaction
 * and drops the map, so the next getString call reloads it through load. The typed getters all
 * read through getString. Values applied on the device are kept apart in the default shared
 * preferences and are written synchronously with commit.
 */
package app.common;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import app.agentutil.DeviceUtils2;

import com.zenroren.device.agent.PolicyDbHelper;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.util.HashMap;

/**
 * The policy settings held in tbPolicy: category is the section, name the key. Values applied
 * on the device are remembered in the default preferences as "policy-<section>-<key>".
 */
public final class PolicyStore {
    public final Context context;
    /**
     * Null until the first read and again after each save, which makes getString fill it lazily.
     */
    private HashMap<String, String> values;

    public PolicyStore(Context context) {
        this.context = context;
    }

    public void load() {
        HashMap<String, String> map = new HashMap<>();
        PolicyDbHelper helper = new PolicyDbHelper(context);
        try {
            SQLiteDatabase db = helper.getReadableDatabase();
            try (Cursor cursor = db.query("tbPolicy", new String[]{"category", "name", "value"}, null, null, null, null, "_id")) {
                while (cursor.moveToNext()) {
                    // Category "VPN" and name "Server" give the key "VPN\nServer". Rows come in
                    // _id order, so a repeated category and name keeps the later row's value.
                    map.put(cursor.getString(0) + "\n" + cursor.getString(1), cursor.getString(2));
                }
            }
        } finally {
            helper.close();
        }
        // Assigned only after the query succeeds, so a failing read leaves the previous map in
        // place.
        values = map;
    }

    /**
     * Replaces the stored policy set with the server's, given as
     * <policies><policy category="section" name="key" value="..." />...</policies>. Anything else
     * (a failed call gives "") keeps the stored set and returns false.
     */
    public boolean save(String policySet) {
        Document document = DeviceUtils2.parseXml(policySet);
        if (document == null || !"policies".equals(document.getDocumentElement().getTagName())) {
            return false;
        }
        NodeList rows = document.getElementsByTagName("policy");
        PolicyDbHelper helper = new PolicyDbHelper(context);
        try {
            SQLiteDatabase db = helper.getWritableDatabase();
            db.beginTransaction();
            try {
                // The delete and the inserts share one transaction. If an insert throws,
                // setTransactionSuccessful is skipped and endTransaction rolls back to the old
                // rows.
                db.delete("tbPolicy", null, null);
                for (int i = 0; i < rows.getLength(); i++) {
                    // A missing attribute reads as "", so such a row is still stored.
                    Element row = (Element) rows.item(i);
                    db.execSQL("insert into tbPolicy (category, name, value) values (?, ?, ?)",
                            new Object[]{row.getAttribute("category"), row.getAttribute("name"), row.getAttribute("value")});
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } finally {
            helper.close();
        }
        values = null;
        return true;
    }

    public String getString(String section, String key) {
        if (values == null) {
            load();
        }
        String value = values.get(section + "\n" + key);
        // A stored empty value and a missing key both come back as "".
        return value == null ? "" : value;
    }

    public boolean getBoolean(String section, String key, boolean defaultValue) {
        String value = getString(section, key);
        if (value.isEmpty()) {
            return defaultValue;
        }
        // Any other non-empty value, such as "yes" or "0", gives false rather than defaultValue.
        return value.equals("1") || value.equalsIgnoreCase("true");
    }

    public boolean getFlag(String section, String key) {
        return getBoolean(section, key, false);
    }

    /**
     * 0 when the key is missing; a value that is not a number throws NumberFormatException.
     */
    public long getLong(String section, String key) {
        String value = getString(section, key);
        // Trimming lets " 30 " parse as 30, but a value of only spaces still throws.
        return value.isEmpty() ? 0L : Long.parseLong(value.trim());
    }

    public String getApplied(String section, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("policy-" + section + "-" + key, "");
    }

    public void setApplied(String section, String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("policy-" + section + "-" + key, value).commit();
    }

    public void setVpnLockdown(boolean enabled) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("policy-VPN-EnableLockdown", enabled).commit();
    }
}
