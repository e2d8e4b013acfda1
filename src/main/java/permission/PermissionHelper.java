package permission;

import android.app.Activity;

import app.integrity.AgentLogger;

/**
 * What the app does about runtime permissions beyond androidx.core's ActivityCompat.
 */
public final class PermissionHelper {
    /**
     * Logs, and reports to the server, a permission the user refused.
     */
    public static void onPermissionDenied(Activity activity, String permission) {
        AgentLogger.logAndUpload(activity, "Permission denied by the user: " + permission);
    }
}
