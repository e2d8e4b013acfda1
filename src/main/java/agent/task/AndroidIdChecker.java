/*
 * Decides whether device checkin has happened by asking the GServices content provider for the
 * android_id row and treating a non-empty second column as proof. Its URI, checkin-complete
 * broadcast filter and two-minute timeout are shared constants that EnrollmentManager and
 * CheckinWaiter use while waiting for checkin.
 */
package agent.task;

import android.content.Context;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import java.util.concurrent.TimeUnit;

/**
 * Handles checking if checkin has successfully run.
 *
 */
public final class AndroidIdChecker
{
    public final Context context;

    public static final Uri GSERVICES_URI =
            Uri.parse("content://com.google.android.gsf.gservices");
    private static final String ANDROID_ID = "android_id";
    public static final IntentFilter CHECKIN_COMPLETE_FILTER = new IntentFilter(
            "com.google.android.checkin.CHECKIN_COMPLETE");

    public static final long CHECKIN_TIMEOUT_MILLIS = TimeUnit.MINUTES.toMillis(2L);

    public AndroidIdChecker(
            @NonNull Context context,
            @NonNull Handler handler) {
        this.context = context;
    }

    /**
     * Checks if the device had at least one checkin.
     */
    public boolean hasAndroidId() {
        Cursor cursor = null;
        try {
            // The query passes android_id as the selection arguments, with no projection or
            // selection string. The value is read from column index 1, so a cursor that is null,
            // has no rows or has fewer than two columns counts as no checkin.
            cursor = this.context.getContentResolver().query(GSERVICES_URI, null, null,
                    new String[]{ANDROID_ID}, null);
            if (cursor != null) {
                if (cursor.moveToFirst() && cursor.getColumnCount() >= 2) {
                    String result = cursor.getString(1);
                    return !TextUtils.isEmpty(result);
                }
            }

            return false;
        } catch (NumberFormatException e) {
            Log.e("dpcsupport", "Exception parsing android id.", e);
            return false;
        } finally {
            // Closing in finally covers the early return of the result as well as the exception
            // path.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

}
