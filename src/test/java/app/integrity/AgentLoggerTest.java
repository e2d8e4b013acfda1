package app.integrity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;

import agentservice.AgentServiceStandIn;

import com.zenroren.device.agent.PolicyDbHelper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AgentLoggerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void logAndUploadWritesARowThatTheActivityLogReadsAndSendsLogAgent() throws Exception {
        AgentServiceStandIn server = new AgentServiceStandIn().start();
        try {
            server.trustInThisJvm();
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putString("serverurl", server.httpsUrl()).putString("agentid", "agent-1").commit();
            AgentLogger.writeLog(context, "Agent is running.");
            AgentLogger.logAndUpload(context, "WiFi Disconnected");

            // The query ActivityLogUI lists: newest first.
            PolicyDbHelper helper = new PolicyDbHelper(context, "log", null, 2, 1);
            SQLiteDatabase db = helper.getWritableDatabase();
            // Sorting by _id in descending order puts the latest row, written by logAndUpload,
            // first.
            try (Cursor cursor = db.query("event_log", null, null, null, null, null, "_id desc")) {
                assertEquals(2, cursor.getCount());
                assertTrue(cursor.moveToFirst());
                assertEquals("WiFi Disconnected", cursor.getString(cursor.getColumnIndex("log_text")));
                // log_date is stored as text in yyyy-MM-dd HH:mm:ss form.
                assertTrue(cursor.getString(cursor.getColumnIndex("log_date")).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
            }
            helper.close();

            List<AgentServiceStandIn.Call> calls = server.calls("LogAgent");
            // The upload is sent in the background; polls up to 100 × 100 ms, about 10 s, for it.
            for (int i = 0; i < 100 && calls.isEmpty(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
                calls = server.calls("LogAgent");
            }
            // Only logAndUpload uploads: "Agent is running." from writeLog adds no LogAgent call.
            assertEquals(1, calls.size());
            assertEquals("agent-1", calls.get(0).params.get("agentid"));
            assertEquals("WiFi Disconnected", calls.get(0).params.get("message"));
        } finally {
            server.stop();
        }
    }
}
