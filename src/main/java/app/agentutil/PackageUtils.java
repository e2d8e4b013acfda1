/*
 * Static helpers that query Android system services for per-app and per-user network traffic,
 * home-launcher state, package and Wi-Fi details, and that run shell commands and install or
 * remove packages. No state is shared between calls; each method looks up the system service it
 * needs from the given Context. The mobile traffic queries call getSubscriberId to pick the
 * subscriber, and getStartOfMonthMillis returns an epoch-millisecond value in the same form their
 * startTime takes. installApk streams the APK into a PackageInstaller session, records whether the
 * target was running through isAppActive, and commits with a sender from
 * createInstallStatusSender, so the outcome arrives later as a broadcast. runShellCommand uses
 * trimTrailingNewlines to tidy the captured output.
 */
package app.agentutil;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.util.Log;

import app.integrity.AgentLogger;

import com.zenroren.device.admin.DeviceAdminPolicy;
import com.zenroren.device.agent.InstallStatusReceiver;

import compat.InstallSessionCompat;
import admin.DeviceAdminHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Only static members are declared, and being abstract keeps the class itself from being
 * instantiated directly.
 */
public abstract class PackageUtils {
    /**
     * Sums received bytes over all mobile buckets for the uid, from startTime (epoch ms) until now.
     * Returns -1 when no stats object is returned, so failure is not confused with zero traffic.
     */
    public static long getMobileRxBytes(Context context, int uid, long startTime) {
        // The application context is used so the service lookup does not depend on the lifetime of
        // the caller's context.
        NetworkStatsManager networkStatsManager = (NetworkStatsManager) context.getApplicationContext().getSystemService(Context.NETWORK_STATS_SERVICE);
        NetworkStats networkStats = networkStatsManager.queryDetailsForUid(ConnectivityManager.TYPE_MOBILE, getSubscriberId(context), startTime, System.currentTimeMillis(), uid);
        if (networkStats != null) {
            NetworkStats.Bucket bucket = new NetworkStats.Bucket();
            // Each bucket is reused by getNextBucket and its received bytes are added to the
            // running total, so buckets of 1000 and 2500 bytes give 3500.
            long j2 = 0;
            while (networkStats.hasNextBucket()) {
                networkStats.getNextBucket(bucket);
                j2 += bucket.getRxBytes();
            }
            // Closing releases the stats cursor; it is only reached on the non-null path, since
            // there is nothing to close otherwise.
            networkStats.close();
            return j2;
        }
        return -1L;
    }

    /**
     * Same bucket summation as the mobile variant, but for Wi-Fi traffic, returning -1 when no
     * stats object comes back.
     */
    public static long getWifiRxBytes(Context context, int uid, long startTime) {
        NetworkStatsManager networkStatsManager = (NetworkStatsManager) context.getApplicationContext().getSystemService(Context.NETWORK_STATS_SERVICE);
        // An empty subscriber id is passed because Wi-Fi traffic is not tied to a mobile
        // subscriber, unlike the mobile query.
        NetworkStats networkStats = networkStatsManager.queryDetailsForUid(ConnectivityManager.TYPE_WIFI, "", startTime, System.currentTimeMillis(), uid);
        if (networkStats != null) {
            NetworkStats.Bucket bucket = new NetworkStats.Bucket();
            long j2 = 0;
            while (networkStats.hasNextBucket()) {
                networkStats.getNextBucket(bucket);
                j2 += bucket.getRxBytes();
            }
            networkStats.close();
            return j2;
        }
        return -1L;
    }

    /**
     * Mirrors getMobileRxBytes but totals transmitted bytes for the uid on mobile since startTime.
     */
    public static long getMobileTxBytes(Context context, int uid, long startTime) {
        NetworkStatsManager networkStatsManager = (NetworkStatsManager) context.getApplicationContext().getSystemService(Context.NETWORK_STATS_SERVICE);
        NetworkStats networkStats = networkStatsManager.queryDetailsForUid(ConnectivityManager.TYPE_MOBILE, getSubscriberId(context), startTime, System.currentTimeMillis(), uid);
        if (networkStats != null) {
            NetworkStats.Bucket bucket = new NetworkStats.Bucket();
            long j2 = 0;
            while (networkStats.hasNextBucket()) {
                networkStats.getNextBucket(bucket);
                j2 += bucket.getTxBytes();
            }
            networkStats.close();
            return j2;
        }
        return -1L;
    }

    /**
     * Mirrors getWifiRxBytes but totals transmitted bytes for the uid on Wi-Fi since startTime.
     */
    public static long getWifiTxBytes(Context context, int uid, long startTime) {
        NetworkStatsManager networkStatsManager = (NetworkStatsManager) context.getApplicationContext().getSystemService(Context.NETWORK_STATS_SERVICE);
        NetworkStats networkStats = networkStatsManager.queryDetailsForUid(ConnectivityManager.TYPE_WIFI, "", startTime, System.currentTimeMillis(), uid);
        if (networkStats != null) {
            NetworkStats.Bucket bucket = new NetworkStats.Bucket();
            long j2 = 0;
            while (networkStats.hasNextBucket()) {
                networkStats.getNextBucket(bucket);
                j2 += bucket.getTxBytes();
            }
            networkStats.close();
            return j2;
        }
        return -1L;
    }

    /**
     * Unlike the per-uid methods, this reads a single summary bucket for the whole device user on
     * mobile, so traffic from every app is included.
     */
    public static long getMobileRxSince(Context context, long startTime) {
        NetworkStatsManager networkStatsManager = (NetworkStatsManager) context.getApplicationContext().getSystemService(Context.NETWORK_STATS_SERVICE);
        NetworkStats.Bucket bucket;
        try {
            bucket = networkStatsManager.querySummaryForUser(ConnectivityManager.TYPE_MOBILE, getSubscriberId(context), startTime, System.currentTimeMillis());
        } catch (RemoteException e) {
            // -1 separates a failed service call from a genuine zero-byte result.
            return -1L;
        }
        return bucket.getRxBytes();
    }

    public static String getWifiBand(int frequency) {
        // Frequencies are in MHz with half-open ranges: 2437 gives "2.4 GHz", 5180 gives "5 GHz",
        // and 2500 or 6000 fall outside both ranges and give "N/A".
        return (frequency < 2400 || frequency >= 2500) ? (frequency < 4900 || frequency >= 5900) ? "N/A" : "5 GHz" : "2.4 GHz";
    }

    public static String getAppName(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        ApplicationInfo ai;
        try {
            // GET_UNINSTALLED_PACKAGES lets packages that were removed but still have retained
            // data resolve too, so a label may come back for them.
            ai = pm.getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("getAppName", "app not installed: " + packageName);
            ai = null;
        }
        if (ai != null) {
            return ai.loadLabel(pm).toString();
        } else {
            // An empty string, not null, signals an unknown package, so callers can print the
            // result directly.
            return "";
        }
    }

    /**
     * Returns the package of the activity that would handle HOME, null when nothing resolves, and
     * an empty string when an exception is thrown, so callers need to handle all three.
     */
    public static String getDefaultLauncher(Context context) {
        try {
            PackageManager pm = context.getPackageManager();

            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);

            // MATCH_DEFAULT_ONLY restricts resolution to activities in the DEFAULT category; when
            // several home apps exist and none is preferred, the platform resolves to its chooser
            // activity, whose package is returned instead.
            ResolveInfo resolveInfo = pm.resolveActivity(
                    intent,
                    PackageManager.MATCH_DEFAULT_ONLY
            );

            if (resolveInfo != null && resolveInfo.activityInfo != null) {
                return resolveInfo.activityInfo.packageName;
            }
            return null;
        } catch (Throwable e) {
            androidx.concurrent.futures.ErrorLogger.logError(e, new StringBuilder("Error: "), "getDefaultLauncher");
            return "";
        }
    }

    /**
     * Pins the given activity as the persistent HOME handler through device-owner policy; when the
     * app is not device owner nothing happens and nothing is reported, and any failure is only
     * logged.
     */
    public static void setDefaultLauncher(Context context, String launcher, String homeactivity) {
        try {
            if (DeviceAdminHelper.isDeviceOwner(context)) {
                DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                ComponentName admin = new ComponentName(context, DeviceAdminPolicy.class);

                IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
                filter.addCategory(Intent.CATEGORY_HOME);
                // The DEFAULT category is added because home intents are resolved with
                // MATCH_DEFAULT_ONLY, so a filter without it would not be chosen.
                filter.addCategory(Intent.CATEGORY_DEFAULT);

                // homeactivity must be the activity class name inside launcher, for example the
                // value returned by getHomeActivity for that package.
                ComponentName srv = new ComponentName(launcher, homeactivity);

                dpm.addPersistentPreferredActivity(admin, filter, srv);
            }
        } catch (Throwable e) {
            androidx.concurrent.futures.ErrorLogger.logError(e, new StringBuilder("Error: "), "setHomeLauncherApp ");
        }
    }

    /**
     * Removes every persistent preferred activity set for the launcher package, not only the HOME
     * one, and again only when running as device owner.
     */
    public static void clearDefaultLauncher(Context context, String launcher) {
        try {
            if (DeviceAdminHelper.isDeviceOwner(context)) {
                DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                ComponentName admin = new ComponentName(context, DeviceAdminPolicy.class);

                dpm.clearPackagePersistentPreferredActivities(admin, launcher);
            }
        } catch (Throwable e) {
            androidx.concurrent.futures.ErrorLogger.logError(e, new StringBuilder("Error: "), "clearHomeLauncherApp ");
        }
    }

    /**
     * Returns the class name of the first HOME-capable activity whose package matches
     * case-insensitively, or an empty string when none matches or the lookup fails.
     */
    public static String getHomeActivity(Context context, String packageName) {
        try {
            PackageManager pm = context.getPackageManager();

            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);

            // Flags of 0 include HOME activities that lack the DEFAULT category, unlike
            // getDefaultLauncher.
            List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, 0);

            for (ResolveInfo resolveInfo : resolveInfos) {
                if (resolveInfo.activityInfo.packageName.equalsIgnoreCase(packageName)) {
                    return resolveInfo.activityInfo.name;
                }
            }
        } catch (Throwable e) {
            androidx.concurrent.futures.ErrorLogger.logError(e, new StringBuilder("Error: "), "getHomeActivity ");
        }
        return "";
    }

    /**
     * Picks the scan result whose BSSID matches exactly and maps its capabilities string to a
     * label; with no match, including a null bssid, the result is "N/A".
     */
    public static String getSecurityType(WifiManager wifiManager, String bssid) {
        List<ScanResult> scanResults = wifiManager.getScanResults();
        int size = scanResults.size();
        ScanResult matchingWifi = null;
        for (int i = 0; i < size; i++) {
            ScanResult scanResult = scanResults.get(i);

            if (scanResult.BSSID.equals(bssid)) {
                matchingWifi = scanResult;
                break;
            }
        }

        if (matchingWifi != null) {
            // Check for WEP
            boolean isWep = matchingWifi.capabilities.contains("WEP");
            // These checks are plain substring tests on the capabilities text, for example
            // "[WPA2-PSK-CCMP][ESS]".
            boolean isPsk = matchingWifi.capabilities.contains("PSK");
            boolean isEap = matchingWifi.capabilities.contains("EAP");

            WifiSecurityType mode = WifiSecurityType.UNKNOWN;
            int type = 0;
            // The order gives priority: a string mentioning both WEP and PSK is reported as WEP,
            // and EAP is reported only when neither WEP nor PSK appears.
            if (isWep) {
                type = 1;
            } else if (isPsk) {
                type = 2;
            } else if (isEap) {
                type = 3;
            }

            // "WPA2-PSK" does not contain "WPA-PSK" as a substring, so these two flags stay
            // independent.
            boolean isWpa = matchingWifi.capabilities.contains("WPA-PSK");
            boolean isWpa2 = matchingWifi.capabilities.contains("WPA2-PSK");

            if (isWpa2 && isWpa) {
                mode = WifiSecurityType.WPA_WPA2;
            } else if (isWpa2) {
                mode = WifiSecurityType.WPA2;
            } else if (isWpa) {
                mode = WifiSecurityType.WPA;
            }

            return switch (type) {
                case 1 -> "WEP";
                // A PSK network naming neither WPA-PSK nor WPA2-PSK, such as "[RSN-PSK-CCMP]",
                // leaves mode at UNKNOWN and so is labelled "WPA/WPA2 PSK".
                case 2 -> mode == WifiSecurityType.WPA ? "WPA PSK" : mode == WifiSecurityType.WPA2 ? "WPA2 PSK" : "WPA/WPA2 PSK";
                case 3 -> "802.1x EAP";
                // Capabilities with none of the three markers, such as "[ESS]", are reported as
                // "Unsecured".
                default -> "Unsecured";
            };
        }
        return "N/A";
    }

    /**
     * Device-wide mobile transmit total since startTime, built like getMobileRxSince and returning
     * -1 on a RemoteException.
     */
    public static long getMobileTxSince(Context context, long startTime) {
        NetworkStatsManager networkStatsManager = (NetworkStatsManager) context.getApplicationContext().getSystemService(Context.NETWORK_STATS_SERVICE);
        NetworkStats.Bucket bucket;
        try {
            bucket = networkStatsManager.querySummaryForUser(ConnectivityManager.TYPE_MOBILE, getSubscriberId(context), startTime, System.currentTimeMillis());
        } catch (RemoteException e) {
            return -1L;
        }
        return bucket.getTxBytes();
    }

    /**
     * The IMSI-style subscriber id is passed to the mobile stats queries above; reading it
     * requires privileged phone-state access on newer platform levels, and a SecurityException
     * would reach those callers uncaught.
     */
    public static String getSubscriberId(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getSubscriberId();
    }

    public static long getStartOfMonthMillis() {
        // The calendar uses the default time zone and locale, so the result is local midnight.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.clear(Calendar.MINUTE);
        calendar.clear(Calendar.SECOND);
        calendar.clear(Calendar.MILLISECOND);
        // The day is set after the time fields are zeroed, so a call made mid-month in the
        // afternoon returns day 1 at 00:00:00.000 of the same month.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTimeInMillis();
    }

    public static boolean isSystemApp(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo;
        try {
            applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("isSystemApp", "app not installed: " + packageName);
            applicationInfo = null;
        }

        // A package that cannot be found counts as not a system app.
        return applicationInfo != null && (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    /**
     * Reads eula.txt from the app's private files directory; a missing file gives an empty string,
     * and a read error returns whatever lines were read before it.
     */
    public static String readEulaText(Activity activity){
        File myFile = new File(activity.getFilesDir(), "eula.txt");

        StringBuilder fileContents = new StringBuilder();
        if (myFile.exists()) {
            try {
                try (FileInputStream fis = new FileInputStream(myFile);
                     BufferedReader reader = new BufferedReader(new InputStreamReader(fis))) {

                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Each line is re-terminated with "\n", so CRLF files are normalised and
                        // the result always ends with a newline when non-empty.
                        fileContents.append(line).append("\n");
                    }
                }
            } catch (IOException e) {
                Log.e("EulaHelper", "Error reading EULA file", e);
            }
        } else {
            Log.e("EulaHelper", "EULA file does not exist");
        }
        return fileContents.toString();
    }

    public static String trimTrailingNewlines(String input) {
        // Walks back from the end while the character is CR or LF, so "ab\r\n" stops at end 2 and
        // returns "ab".
        int end = input.length();
        while (end > 0) {
            char c = input.charAt(end - 1);
            if (c == '\n' || c == '\r') {
                end--;
            } else {
                break;
            }
        }
        // The original instance is returned when nothing was trimmed, avoiding a substring copy;
        // an empty input stays empty.
        return end == input.length() ? input : input.substring(0, end);
    }

    /**
     * Runs the line through the system shell, waits up to timeoutSeconds, and returns trimmed
     * stdout, stderr, the exit code and a timeout flag; exitCode stays -1 on timeout, start
     * failure or interruption.
     */
    public static ShellResult runShellCommand(int timeoutSeconds, String shellLine) {
        if (shellLine == null || shellLine.trim().isEmpty()) {
            throw new IllegalArgumentException("shellLine empty");
        }
        List<String> command = Arrays.asList("/system/bin/sh", "-c", shellLine);
        Objects.requireNonNull(command, "command");
        if (command.isEmpty()) {
            throw new IllegalArgumentException("command must not be empty");
        }
        // No working directory or environment is set, so the child inherits those of the app
        // process.
        ProcessBuilder builder = new ProcessBuilder(command);
        StringBuilder stdout = new StringBuilder(1024);
        StringBuilder stderr = new StringBuilder(256);
        String separator = System.lineSeparator();
        // Two threads let stdout and stderr be drained at the same time, so a full pipe on either
        // stream cannot stall the child while the other is being read.
        ExecutorService executor = Executors.newFixedThreadPool(2);
        Process process = null;
        int exitCode = -1;
        boolean timedOut = false;
        try {
            process = builder.start();
            try {
                // Closing stdin right away makes a command that reads input see end-of-file
                // instead of waiting forever.
                process.getOutputStream().close();
            } catch (IOException ignore) {
            }
            // Each reader appends to its own builder, so the two streams are captured separately.
            Future<?> stdoutFuture = executor.submit(new ProcessStreamReader(process, stdout, separator, 0));
            Future<?> stderrFuture = executor.submit(new ProcessStreamReader(process, stderr, separator, 1));
            // The result is used as whether the process exited within the timeout, and it drives
            // the timeout path and whether the exit code is read.
            boolean finished = com.google.firebase.messaging.PackageUtilsCompat.waitFor(process, timeoutSeconds);
            if (!finished) {
                timedOut = true;
                process.destroy();
                // Force the process down if it did not exit after destroy()
                if (!com.google.firebase.messaging.PackageUtilsCompat.waitAfterDestroy(process)) {
                    ProcessCompat.destroyForcibly(process);
                }
            }
            if (stdoutFuture != null) {
                try {
                    // Readers get up to 200 ms each to finish draining after the process ends; a
                    // timeout or error here is ignored, so output may be partial.
                    stdoutFuture.get(200L, TimeUnit.MILLISECONDS);
                } catch (Exception ignore) {
                }
            }
            if (stderrFuture != null) {
                try {
                    stderrFuture.get(200L, TimeUnit.MILLISECONDS);
                } catch (Exception ignore) {
                }
            }
            if (finished) {
                // exitValue is only read when the process finished, since calling it on a running
                // process throws.
                exitCode = process.exitValue();
            }
        } catch (IOException e) {
            Log.e("ShellExecutor", "Failed to start process", e);
            stderr.append("Failed to start process: " + e.getMessage());
            stderr.append(System.lineSeparator());
        } catch (InterruptedException e) {
            // The interrupt flag is restored so code higher up the stack still sees the
            // interruption.
            Thread.currentThread().interrupt();
            Log.w("ShellExecutor", "Interrupted while waiting for process", e);
            stderr.append("Interrupted while waiting for process: " + e.getMessage());
            stderr.append(System.lineSeparator());
        } finally {
            if (process != null) {
                // Destroying an already-exited process has no effect, so this runs on every path
                // to make sure no child outlives the call.
                process.destroy();
            }
            // shutdownNow interrupts any reader still blocked on a stream so the pool threads end.
            executor.shutdownNow();
        }
        return new ShellResult(trimTrailingNewlines(stdout.toString()), exitCode,
                trimTrailingNewlines(stderr.toString()), timedOut);
    }

    /**
     * Starts a silent uninstall through PackageInstaller; it returns as soon as the request is
     * handed over, and the result is broadcast later to this app.
     */
    public static void uninstallApp(Context context, String packageName) {
        Log.i("PkgMgrUtils", "uninstalling app silently: " + packageName);

        PackageManager packageManager = context.getPackageManager();
        PackageInstaller installer = packageManager.getPackageInstaller();
        int sessionId;
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(packageName);

        try {
            sessionId = installer.createSession(params);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        String ACTION_UNINSTALL_COMPLETE = "com.zenroren.device.security.UNINSTALL_COMPLETE";

        Intent callbackIntent = new Intent(ACTION_UNINSTALL_COMPLETE);
        // Restricting the callback to this app's package keeps the completion broadcast from going
        // to other receivers.
        callbackIntent.setPackage(context.getPackageName());

        // Using the session id as the request code keeps each uninstall's PendingIntent distinct,
        // so FLAG_UPDATE_CURRENT does not overwrite the callback of another request still pending.
        PendingIntent intent = PendingIntent.getBroadcast(context, sessionId, callbackIntent,
                (PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        installer.uninstall(packageName, intent.getIntentSender());
        // The session only gave the request code; it is not needed for the uninstall.
        installer.abandonSession(sessionId);

        // The message records only that the request was issued, not that it succeeded.
        AgentLogger.logAndUpload(context,"APK uninstall started." + "[" + packageName + "]");
    }

    // Status callback for an install session, delivered to InstallStatusReceiver
    public static IntentSender createInstallStatusSender(Context context, int sessionId, String packageName,
            boolean wasRunning) {
        // Targets InstallStatusReceiver explicitly and carries the package name and prior running
        // state; on S and later the intent is mutable because the installer adds its status extras
        // to it.
        return PendingIntent.getBroadcast(context, sessionId,
                new Intent(context, InstallStatusReceiver.class)
                        .setAction("com.zenroren.device.security.INSTALL_COMPLETE")
                        .putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, packageName)
                        .putExtra("zenroren.was_running", wasRunning),
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                        ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
                        : PendingIntent.FLAG_UPDATE_CURRENT).getIntentSender();
    }

    /**
     * Returns true once the install session is committed, not when the package is installed; the
     * outcome is delivered to InstallStatusReceiver through the commit sender.
     */
    public static boolean installApk(Context ctx, String apkPath, String packageName) {
        Log.d("PkgMgrUtils", "Installing APK: ".concat(apkPath));
        int sdkInt = Build.VERSION.SDK_INT;
        File file = new File(apkPath);
        // Rejects a missing path, a directory or an empty file before any session is created.
        if (!file.exists() || !file.isFile() || file.length() == 0) {
            Log.e("PkgMgrUtils", "APK file missing/invalid: ".concat(apkPath));
            return false;
        }

        PackageManager packageManager = ctx.getPackageManager();
        PackageInstaller installer = packageManager.getPackageInstaller();

        PackageInstaller.SessionParams params = new
                PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);

        // When a package name is given the session is bound to it, so an APK with a different
        // package would not be accepted.
        if (packageName != null && !packageName.isEmpty()) {
            params.setAppPackageName(packageName);
        }
        if (sdkInt >= Build.VERSION_CODES.O) {
            com.google.firebase.messaging.PackageUtilsCompat.setPolicyInstallReason(params);
        }
        if (sdkInt >= Build.VERSION_CODES.S) {
            try {
                InstallSessionCompat.setRequireUserAction(params);
            } catch (Throwable t) {
                Log.w("PkgMgrUtils", "setRequireUserAction not applied: " + t.getMessage());
            }
        }

        PackageInstaller.Session session = null;
        int sessionId = -1;

        try {
            sessionId = installer.createSession(params);
            session = installer.openSession(sessionId);

            try (InputStream in = new FileInputStream(file);
                 OutputStream out = session.openWrite("base.apk", 0, file.length())) {

                byte[] buffer = new byte[64 * 1024];
                int n;
                // read returns -1 at end of stream and may return 0, which is written harmlessly;
                // the loop copies in 64 KiB chunks.
                while ((n = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, n);
                }
                // fsync forces the staged bytes to storage before the stream is closed and the
                // session committed.
                session.fsync(out);
            }

            boolean wasRunning = false;

            if (packageName != null && !packageName.isEmpty()) {
                // The running state is sampled before commit, while the existing version is still
                // in place, and travels with the status intent.
                wasRunning = isAppActive(ctx, packageName);
            }

            session.commit(createInstallStatusSender(ctx, sessionId, packageName, wasRunning));
            Log.i("PkgMgrUtils", "Install commit sent. sessionId=" + sessionId + " pkg=" + packageName);

            AgentLogger.writeLog(ctx, "Apk install initiated. [" + packageName + "]");

            return true;
        } catch (IOException e) {
            Log.e("PkgMgrUtils", "Install session error", e);
            AgentLogger.writeLog(ctx, "App install error: " + e.getMessage());
            try {
                if (session != null) {
                    // Abandoning discards the staged data so a failed session does not linger.
                    session.abandon();
                }
            } catch (Exception ignore) {
            }
            return false;
        } finally {
            try {
                if (session != null) {
                    // Closing releases this handle in both the success and failure paths.
                    session.close();
                }
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * With usage-stats access the check uses UsageStatsManager; without it, it falls back to
     * matching running process names, and any exception yields false.
     */
    public static boolean isAppActive(Context context, String packageName) {
        try {
            AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), context.getPackageName());
            if (mode == AppOpsManager.MODE_ALLOWED) {
                UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
                Date endTime = new Date();
                long beginTime = endTime.getTime() - 1000 * 60;

                // Daily buckets overlapping the last minute are returned, so a match means the
                // package has an entry in the current day's bucket rather than activity in that
                // exact minute.
                List<UsageStats> stats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, beginTime, endTime.getTime());
                // When the query returns no stats the method skips the process fallback and ends
                // up returning false.
                if (stats.size() > 0) {
                    for (int i = 0; i < stats.size(); i++) {
                        if (stats.get(i).getPackageName().equalsIgnoreCase(packageName)) {
                            return true;
                        }
                    }
                    return false;
                }
            } else {
                ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
                for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                    // The contains test also matches secondary processes, so "com.example" matches
                    // a process named "com.example:remote".
                    if (appProcess.processName.contains(packageName) ||
                            appProcess.processName.equalsIgnoreCase(packageName)) {
                        return true;
                    }
                }
            }
        } catch (Throwable e) {
            Log.e("PkgMgrUtils", (e.toString()));
        }
        return false;
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        // A package counts as installed only when it resolves and has FLAG_INSTALLED set.
        boolean found = true;

        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo = null;

        try {
            applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
        } catch (PackageManager.NameNotFoundException e) {

            Log.w("isPackageInstalled", "app not installed: " + packageName);
        }

        if (applicationInfo == null) {
            found = false;
        } else if ((applicationInfo.flags & ApplicationInfo.FLAG_INSTALLED) == 0) {
            found = false;
        }

        return found;
    }

    /**
     * Case-sensitive scan of all application entries, including uninstalled ones with retained
     * data, so it can return true where isAppInstalled returns false.
     */
    public static boolean hasInstalledPackage(Context context, String packageName) {
        List<ApplicationInfo> installedPackages =
                context.getPackageManager().getInstalledApplications(
                        PackageManager.GET_UNINSTALLED_PACKAGES);

        for (ApplicationInfo info : installedPackages) {
            if (info.packageName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

}
