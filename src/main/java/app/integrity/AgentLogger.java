package app.integrity;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.zenroren.device.agent.CustomerIdProvider;
import com.zenroren.device.agent.PolicyDbHelper;
import com.zenroren.device.agent.UploadTask;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The agent's activity log: entries go to the local event_log table that ActivityLogUI lists, and
 * the uploaded ones to the server as LogAgent (UploadTask mode 3).
 */
public final class AgentLogger {
    /**
     * The context of the latest entry; the LogAgent upload reads the server settings from it.
     */
    public static Context lastContext;

    public static void writeLog(Context context, String text) {
        Log.i("AgentLogger", text);
        lastContext = context.getApplicationContext();
        PolicyDbHelper helper = new PolicyDbHelper(context, "log", null, 2, 1);
        try {
            ContentValues values = new ContentValues();
            values.put("log_date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            values.put("log_text", text);
            helper.getWritableDatabase().insert("event_log", null, values);
        } catch (Exception e) {
            Log.e("AgentLogger", "writeLog failed: " + e);
        } finally {
            helper.close();
        }
    }

    /**
     * Logs text locally and sends it to the server with description.
     */
    public static void logUpload(Context context, String text, String description) {
        writeLog(context, text);
        new UploadTask(context, 3).execute(new String[]{CustomerIdProvider.getDeviceId(context), text, description});
    }

    public static void logAndUpload(Context context, String text) {
        logUpload(context, text, "");
    }

    public static void logEvent(Context context, String text) {
        logAndUpload(context, text);
    }

    public static void logDetail(Context context, String text, String detail) {
        writeLog(context, text + ": " + detail);
    }

    /**
     * Debug lines go to logcat only, not to the activity log.
     */
    public static void logDebug(Context context, String text) {
        Log.d("AgentLogger", text);
    }
}
