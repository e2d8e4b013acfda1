/*
 * Static helpers for a device-admin agent: UTC time formatting, quote stripping, granting
 * dangerous runtime permissions through DevicePolicyManager, reading a year of usage statistics,
 * and checking build tags, networks and running services. autoGrantPermissions builds on
 * getDangerousPermissions and grants only what the package does not hold yet, and
 * startServiceIfNotRunning builds on isServiceRunning. The methods share no state, so they can be
 * called in any order. The permission, usage and service methods catch their own failures and log
 * them instead of throwing.
 */
package app.agentutil;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.admin.DevicePolicyManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.icu.util.Calendar;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import app.integrity.AgentLogger;

import com.zenroren.device.admin.DeviceAdminPolicy;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

public abstract class DeviceUtils3 {
    /**
     * Renders epoch milliseconds as a UTC timestamp with millisecond precision, and returns an
     * empty string for zero or negative input. A new formatter is made on each call, which keeps
     * this usable from several threads, since SimpleDateFormat instances are not thread-safe.
     */
    public static String formatTime(final long n) {
        if (n > 0L) {
            final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            return simpleDateFormat.format(new Date(n));
        }
        return "";
    }

    /**
     * Removes every leading double quote, then every trailing one, and leaves inner quotes alone.
     * For example, ""abc" becomes abc, and a string made only of quotes becomes empty. Null is
     * returned unchanged.
     */
    public static String stripQuotes(final String s) {
        String substring = s;
        if (s != null) {
            String substring2 = s;
            while (substring2.startsWith("\"")) {
                substring2 = substring2.substring(1);
            }
            String substring3 = substring2;
            while (substring3.endsWith("\"")) {
                substring3 = substring3.substring(0, substring3.length() - 1);
            }
            substring = substring3;
        }
        return substring;
    }

    /**
     * Grants every dangerous permission that the given package requests and does not hold yet,
     * by calling {@link DevicePolicyManager#setPermissionGrantState} as the device admin.
     * Failures are logged.
     *
     * @param context any context
     * @param pkgName the package to grant permissions to
     */
    public static void autoGrantPermissions(final Context context, final String pkgName) {
        // A null or empty name returns at once, without touching any system service.
        if (pkgName == null || pkgName.isEmpty()) {
            return;
        }
        try {
            final DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            final ComponentName admin = DeviceAdminPolicy.getComponentName(context);
            final PackageManager pm = context.getPackageManager();
            final ArrayList<String> dangerous = getDangerousPermissions(pm, pkgName);
            for (final String perm : dangerous) {
                // Permissions the package already holds are skipped, so the admin call runs only
                // for missing ones.
                final int pmResult = pm.checkPermission(perm, pkgName);
                if (pmResult == PackageManager.PERMISSION_GRANTED) {
                    continue;
                }
                try {
                    // A false result is written with AgentLogger.writeLog, while a thrown error
                    // goes through AgentLogger.logAndUpload. In both cases the loop goes on with
                    // the next permission.
                    final boolean success = dpm.setPermissionGrantState(admin, pkgName, perm, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
                    if (!success) {
                        final String msg = "Failed to grant permission [" + perm + "] to app: " + pkgName;
                        AgentLogger.writeLog(context, msg);
                        Log.e("PermUtils", msg);
                    }
                } catch (Throwable t) {
                    final String error = "Failed to auto grant permission [" + perm + "] to app: "
                            + pkgName + ", error: " + t.getMessage();
                    Log.e("PermUtils", error);
                    AgentLogger.logAndUpload(context, error);
                }
            }
        } catch (Throwable t) {
            // Reached when something outside the per-permission try throws, which stops all
            // remaining permissions for this package.
            final String error2 = "Failed to auto grant permission to app: " + pkgName + ", error: " + t.getMessage();
            Log.e("PermUtils", error2);
            AgentLogger.logAndUpload(context, error2);
        }
    }

    /**
     * Returns the permission names that {@code pkgName} requests AND whose base
     * protection level is DANGEROUS ({@link PermissionInfo#PROTECTION_DANGEROUS}).
     *
     * <p>Uses {@link PackageManager#getPackageInfo(String, int)} with
     * {@link PackageManager#GET_PERMISSIONS} to read the requested permissions.</p>
     */
    public static ArrayList<String> getDangerousPermissions(final PackageManager pm, final String pkgName) {
        // This list comes back empty on every failure path, so callers can iterate without a null
        // check.
        final ArrayList<String> result = new ArrayList<>();
        final PackageInfo pi;
        try {
            pi = pm.getPackageInfo(pkgName, PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("PermUtils", "Package not found: " + pkgName);
            return result;
        } catch (Exception e) {
            Log.e("PermUtils", "Failed to retrieve package info for: " + pkgName + ", error: " + e.getMessage());
            return result;
        }
        // requestedPermissions is null when the package requests no permissions.
        if (pi == null || pi.requestedPermissions == null) {
            return result;
        }
        for (final String perm : pi.requestedPermissions) {
            try {
                final PermissionInfo pInfo = pm.getPermissionInfo(perm, 0);
                // Masking drops the flag bits above the base level. A protectionLevel of dangerous
                // combined with extra flags still reduces to PROTECTION_DANGEROUS and is kept,
                // while signature or normal levels are not.
                if (pInfo != null && (pInfo.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE) == PermissionInfo.PROTECTION_DANGEROUS) {
                    result.add(perm);
                }
            } catch (PackageManager.NameNotFoundException ignored) {
                // Permission not defined by any installed package - skip
            }
        }
        return result;
    }

    /**
     * Captures exactly the text printStackTrace would print, including causes, as one string with
     * line breaks.
     */
    public static String stackTraceToString(final Throwable t) {
        final StringWriter stringWriter = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(stringWriter);
        t.printStackTrace(printWriter);
        final String string = stringWriter.toString();
        // Closing after reading does not affect the string, because its contents were already
        // copied out of the StringWriter.
        printWriter.close();
        return string;
    }

    /**
     * Returns a raw list of UsageStats aggregated per package over the past year. It returns null
     * when usage access is not allowed or any step throws, so callers must handle null separately
     * from an empty list.
     */
    public static ArrayList getUsageStats(Context context) {
        try {
            AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            int mode = appOpsManager.checkOpNoThrow(
                    AppOpsManager.OPSTR_GET_USAGE_STATS,
                    android.os.Process.myUid(), context.getPackageName());

            // MODE_DEFAULT, which some devices report when access is granted through the
            // permission instead, counts as not granted here.
            boolean granted = (mode == AppOpsManager.MODE_ALLOWED);

            if (granted) {
                UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
                // usage over the past year
                Calendar calendar = Calendar.getInstance();
                long endTime = calendar.getTimeInMillis();
                calendar.add(Calendar.YEAR, -1);
                long startTime = calendar.getTimeInMillis();

                // This formatter only feeds the two debug lines below and uses the device's
                // default time zone.
                Format formatter = new android.icu.text.SimpleDateFormat("M-d-yyyy HH:mm:ss");
                android.util.Log.d("usageStats", "Range start:" + formatter.format(startTime));
                android.util.Log.d("usageStats", "Range end:" + formatter.format(endTime));

                // The map is keyed by package name, with each package's stats merged across the
                // whole interval.
                Map<String, UsageStats> usageStatsMap = usageStatsManager.queryAndAggregateUsageStats(startTime, endTime);

                ArrayList<UsageStats> list = new ArrayList<UsageStats>();
                // The values are copied into a new list whose order follows the map's iteration
                // order.
                for (UsageStats usageStats : usageStatsMap.values()
                ) {
                    list.add(usageStats);
                }
                return list;
            }
        } catch (Throwable t) {
            androidx.concurrent.futures.ErrorLogger.logError(t, new StringBuilder("getUsageStats exp: "), "UsageStatsUtils");
        }
        return null;
    }

    /**
     * True when the build tags contain test-keys. A null TAGS counts as false.
     */
    public static boolean isTestBuild() {
        final String tags = Build.TAGS;
        return tags != null && tags.contains("test-keys");
    }

    /**
     * Checks Wi-Fi, then mobile, then the active network. Connecting counts as available.
     * getNetworkInfo returns null for a type the device lacks.
     */
    public static boolean isNetworkAvailable(final Context context) {
        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting()) {
            return true;
        }
        activeNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting()) {
            return true;
        }
        // This last fallback covers any other active network type, such as Ethernet, that the two
        // typed checks miss.
        final NetworkInfo activeNetworkInfo2 = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo2 != null && activeNetworkInfo2.isConnectedOrConnecting();
    }

    /**
     * Rejects null, empty, and the words null or None in any letter case, such as NULL or none. A
     * string made only of spaces still passes.
     */
    public static boolean isValidValue(final String s) {
        return s != null && s.length() != 0 && s.compareToIgnoreCase("null") != 0 && s.compareToIgnoreCase("None") != 0;
    }

    /**
     * Checks if a given service is currently running
     *
     * @param context      The context to use
     * @param serviceClass The service class to check
     * @return true if the service is running, false otherwise
     */
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                // Matches by fully qualified class name only, so the owning package of the running
                // service is not checked.
                if (serviceClass.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        } catch (Exception e) {
            // Any error makes the method report false.
            Log.e("ServiceUtils", "Error checking if service is running: " + e.getMessage(), e);
        }
        return false;
    }

    /**
     * Broadcasts msg under the extra key message. setPackage limits delivery to receivers in that
     * one package.
     */
    public static void sendWifiMessage(Context context, String msg) {
        Intent intent = new Intent("com.zenroren.appmanager.action.WIFI_MESSAGE");
        intent.putExtra("message", msg);
        intent.setPackage("com.zenroren.appmanager");

        // also reach the target app while it is stopped
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        context.sendBroadcast(intent);
    }

    /**
     * Starts a service if it is not already running
     *
     * @param context      The context to use
     * @param serviceClass The service class to start
     */
    public static void startServiceIfNotRunning(Context context, Class<?> serviceClass) {
        try {
            // The check and the start are separate steps. If the service starts in between,
            // startService is delivered to the running instance and no second one is created.
            if (!isServiceRunning(context, serviceClass)) {
                Intent serviceIntent = new Intent(context, serviceClass);
                context.startService(serviceIntent);
                Log.d("ServiceUtils", "Service started: " + serviceClass.getName());
            } else {
                Log.d("ServiceUtils", "Service is already running: " + serviceClass.getName());
            }
        } catch (Exception e) {
            // Errors from the check or the start are logged and not rethrown, so callers get no
            // signal of failure.
            Log.e("ServiceUtils", "Error starting service: " + e.getMessage(), e);
        }
    }
}
