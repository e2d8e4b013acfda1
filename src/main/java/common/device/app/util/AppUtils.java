package common.device.app.util;

import android.content.Context;

/**
 * Which packages the install monitor leaves out of its reports.
 */
public final class AppUtils {
    /**
     * The agent itself: its own installs and updates are not reported as user apps.
     */
    public static boolean isExcludedApp(Context context, String packageName) {
        return context.getPackageName().equals(packageName);
    }
}
