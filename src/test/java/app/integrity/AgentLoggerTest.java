package app.integrity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenroren.device.agent.PolicyDbHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AgentLoggerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void logAndUploadWritesARowThatTheActivityLogReads() {
        AgentLogger.writeLog(context, "Agent is running.");
        AgentLogger.logAndUpload(context, "WiFi Disconnected");

        // The query ActivityLogUI lists: newest first.
        PolicyDbHelper helper = new PolicyDbHelper(context, "log", null, 2, 1);
        SQLiteDatabase db = helper.getWritableDatabase();
        try (Cursor cursor = db.query("event_log", null, null, null, null, null, "_id desc")) {
            assertEquals(2, cursor.getCount());
            assertTrue(cursor.moveToFirst());
            assertEquals("WiFi Disconnected", cursor.getString(cursor.getColumnIndex("log_text")));
            assertTrue(cursor.getString(cursor.getColumnIndex("log_date")).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        }
        helper.close();
    }
}
