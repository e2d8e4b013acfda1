/*
 * Collects device facts for an agent and returns them as strings, booleans or entries in a
 * caller-supplied map. The sources are /proc files, Settings values, system services and
 * DevicePolicyManager queries, and many of those queries run only when DeviceAdminHelper reports
 * device-owner status. The map-filling methods (getDeviceInfo, getStorageInfo, getNetworkInfo,
 * getBatteryInfo, getMemoryInfo) clear the map first and then add keys only for facts they can
 * read, so a missing key means not available. Most methods catch their own failures and return a
 * fallback such as "", "unknown" or false instead of throwing.
 */
package com.zenroren.device.agent;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.WallpaperManager;
import android.app.admin.DevicePolicyManager;
import android.app.admin.FactoryResetProtectionPolicy;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.telephony.data.ApnSetting;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import androidx.concurrent.futures.ErrorLogger;

import agent.task.AgentTask;
import agent.task.PolicyEnforcer;
import app.agentutil.DeviceUtils3;
import app.agentutil.PackageUtils;
import app.agentutil.UploadTask;
import com.zenroren.device.admin.DeviceAdminPolicy;
import admin.DeviceAdminHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import static android.content.pm.PackageManager.FEATURE_BLUETOOTH;
import static android.content.pm.PackageManager.FEATURE_CAMERA;
import static android.content.pm.PackageManager.FEATURE_CAMERA_FRONT;
import static android.content.pm.PackageManager.FEATURE_FINGERPRINT;
import static android.content.pm.PackageManager.FEATURE_LOCATION_GPS;
import static android.content.pm.PackageManager.FEATURE_MICROPHONE;
import static android.content.pm.PackageManager.FEATURE_NFC;
import static android.content.pm.PackageManager.FEATURE_SENSOR_ACCELEROMETER;
import static android.content.pm.PackageManager.FEATURE_SENSOR_GYROSCOPE;
import static android.content.pm.PackageManager.FEATURE_SENSOR_PROXIMITY;
import static android.content.pm.PackageManager.FEATURE_TELEPHONY_CALLING;
import static android.content.pm.PackageManager.FEATURE_TELEPHONY_DATA;
import static android.content.pm.PackageManager.FEATURE_TOUCHSCREEN;
import static android.content.pm.PackageManager.FEATURE_WIFI;

public class DeviceUtils  {
    /**
     * Each constant carries a fixed argument array for a shell command; the array is given to the
     * constructor and kept in the field command.
     */
    public enum CommandType {
        check_su_binary(new String[] {"/system/xbin/which", "su"}),
        system_reboot(new String[] {"/system/bin/su", "-c", "reboot now"}),;

        /**
         * Package-private and not final, so code in the same package can read or replace the array
         * of any constant.
         */
        String[] command;

        CommandType(String[] command) {
            this.command = command;
        }
    }

    /**
     * Static and overwritten by every constructor call. getNetworkInfo, getBatteryInfo and
     * getMemoryInfo read it, so an instance must have been created before those static methods
     * are used.
     */
    public static Context appContext;
    List<AppModel> appList = new ArrayList<>();
    List<ProcessModel> processes = new ArrayList<>();

    private List<NetConnection> netConnections = new ArrayList<>();

    public DeviceUtils(Context context){
        appContext = context;
    }

    /**
     * Builds the report in a fixed order. If anything throws, the catch sends an error task, and
     * the keys added before the failure stay in the caller's map. A failure does not undo them.
     */
    public final void getDeviceInfo(HashMap addInfoList){
        try {
            addInfoList.clear();

            // CPU
            addInfoList.put("CPU", getCpuName ());
            // getCpuSpeed returns "" when no BogoMIPS line is found, and "" does not start with
            // "0.0", so an empty "CPU Speed" is still stored; only readings such as "0.00" are
            // left out.
            String cpuSpeed = getCpuSpeed();
            if (!cpuSpeed.startsWith("0.0"))
                addInfoList.put("CPU Speed", cpuSpeed);
            // CPU Hardware
            addInfoList.put("CPU Hardware", getCpuHardware());

            // Android id
            addInfoList.put("AndroidId", Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID));

            // Get Screen Size
            WindowManager wm = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics metrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(metrics);
            // The orientation letter becomes part of the key, so a portrait 1080x2340 screen
            // yields "ScreenSizeP" = "1080x2340" and a landscape one yields "ScreenSizeL".
            String orientation = "P";
            if (appContext.getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE)
                orientation = "L";
            addInfoList.put("ScreenSize" + orientation, metrics.widthPixels + "x" + metrics.heightPixels);
            addInfoList.put("ScreenOrientation", orientation == "P" ? "portrait" : "landscape");

            // Wallpaper size
            WallpaperManager wallpaperManager = WallpaperManager.getInstance(appContext);
            // These are the wallpaper manager's desired minimum dimensions, which can differ from
            // the screen size stored above.
            addInfoList.put("WallpaperSize", wallpaperManager.getDesiredMinimumWidth() + "x" + wallpaperManager.getDesiredMinimumHeight());

            // Check if device is rooted or jailbreak

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
            // Root detection is opt-in: the preference defaults to false, and while it is off the
            // "DeviceRooted" key is never written.
            boolean checkRoot = prefs.getBoolean("EnableJailbreakDetection", false);

            if (checkRoot) {

                boolean deviceRooted = RootChecker.isDeviceRooted();
                if (deviceRooted) {
                    // A rooted result is uploaded as a "Jailbreak" event on every call that
                    // detects it, in addition to the "1" stored in the map below.
                    UploadTask uploadtask = new UploadTask(new PolicyEnforcer(appContext, false), 0);
                    uploadtask.execute("Jailbreak", "1", "The device security was compromised(jailbreak or rooted)");
                }
                addInfoList.put("DeviceRooted", deviceRooted ? "1" : "0");
            }

            // Global http proxy
            addInfoList.put("GlobalHttpProxy", Settings.Global.getString(appContext.getContentResolver(), Settings.Global.HTTP_PROXY));


            // WiFi ON/OFF
            int  wifiOn = Settings.Global.getInt(appContext.getContentResolver(), Settings.Global.WIFI_ON, 0);
            // Only a stored value of exactly 1 counts as on; a missing setting falls back to 0 and
            // gives "false".
            addInfoList.put("WiFiEnabled", (wifiOn == 1 ? "true" : "false"));

            // NFC
            NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(appContext);
            // Devices without an NFC adapter get no "NFCEnabled" key at all, rather than "false".
            if (nfcAdapter != null)
                addInfoList.put("NFCEnabled", nfcAdapter.isEnabled() ? "true" : "false");

        } catch (Throwable e) {
            Log.e("GetDeviceInfo", e.toString());
            AgentTask agenttask = new AgentTask(new PolicyEnforcer(appContext, false), 1);
            // The error report carries the formatted error, the stack trace, and the partial map
            // as it stood when the failure happened.
            agenttask.execute(new String[] {ErrorLogger.formatError(e, new StringBuilder("GetDeviceInfo failed. error: ")) , DeviceUtils3.stackTraceToString(e) + "List=" + addInfoList.toString() });
        }
    }

    /**
     * Takes the first line of /proc/cpuinfo from character index 12 onward; only an IOException is
     * caught here.
     */
    public static String getCpuName () {
        StringBuffer cpuName = new StringBuffer();
        File fCPU = new File ("/proc/cpuinfo");
        if (fCPU.exists()) {
            try {
                BufferedReader reader = null;
                reader = new BufferedReader(new FileReader(new File("/proc/cpuinfo")));
                cpuName.append(reader.readLine().substring(12));
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        // When the read produced nothing, or only "0", the reported name falls back to the primary
        // ABI string from Build.
        if (cpuName.toString().length() == 0 || (cpuName.toString().compareTo("0") == 0)) {
            return Build.CPU_ABI;
        }
        else
            return cpuName.toString();
    }
    /**
     * Scans the output of cat on /proc/cpuinfo for the first line starting with "Hardware" and
     * returns the text after the colon and one following character.
     */
    public static String getCpuHardware () {
        StringBuffer buffer = new StringBuffer();
        java.lang.Process process = null;
        try {
            process = Runtime.getRuntime().exec("cat /proc/cpuinfo");
            BufferedReader input = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            // The loop stops reading once the buffer holds a match, so later "Hardware" lines are
            // ignored.
            while ((line = input.readLine()) != null && buffer.toString().length() == 0) {
                if (line.startsWith("Hardware"))
                    buffer.append(line);
            }
            // For "Hardware : XYZ" the colon is at index 9, so the substring starts at 11 and
            // gives "XYZ". With no match the buffer is empty, indexOf gives -1 and substring(1, 0)
            // throws, which the catch turns into "".
            return  buffer.substring(buffer.indexOf(":") + 2, buffer.length());
        }
        catch (Exception e){
            return  "";
        }
        finally {
            // Ends the command and closes its pipes
            if (process != null) process.destroy();
        }
    }
    /**
     * Same scan as getCpuHardware but keyed on the "BogoMIPS" line. For "BogoMIPS : 38.40" it
     * returns "38.40", and with no such line the failing substring turns the result into "".
     */
    public static String getCpuSpeed () {
        java.lang.Process process = null;
        try {
            StringBuffer buffer = new StringBuffer();
            process = Runtime.getRuntime().exec("cat /proc/cpuinfo");
            BufferedReader input = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = input.readLine()) != null && buffer.toString().length() == 0) {
                if (line.startsWith("BogoMIPS"))
                    buffer.append(line);
            }
            return  buffer.substring(buffer.indexOf(":") + 2, buffer.length());
        }
        catch (Exception e) {
            return "";
        }
        finally {
            // Ends the command and closes its pipes
            if (process != null) process.destroy();
        }
    }
    public static boolean isAdbEnabled(Context appContext) {
        try {
            boolean enabled = false;
            // A missing setting reads as 0, so only an explicit 1 reports ADB as enabled.
            int value = Settings.Global.getInt(appContext.getContentResolver(), Settings.Global.ADB_ENABLED, 0);
            if (value == 1)
                enabled = true;
            return enabled;
        } catch (Exception e) {
            Log.e("IsADBEnabled", e.toString());
            return false;
        }
    }
    public static boolean isDataRoamingEnabled(Context appContext) {
        try {
            // From API 33 the value comes from TelephonyManager, but only when the device declares
            // the mobile-data feature. Without that feature the branch falls through to false even
            // if roaming is set.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                TelephonyManager telephonyManager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
                PackageManager pm = appContext.getPackageManager();
                boolean hasCarrierPrivileges = pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY_DATA);
                if (telephonyManager != null && hasCarrierPrivileges) {
                    return telephonyManager.isDataRoamingEnabled();
                }
            } else {
                // Before API 33 the Global DATA_ROAMING setting is read directly; any value other
                // than 1 gives false.
                int value = Settings.Global.getInt(appContext.getContentResolver(), Settings.Global.DATA_ROAMING, 0);
                if (value == 1)
                    return true;
            }
        } catch (SecurityException e) {
            Log.e("isDataRoaming", "Permission error: " + e.toString());
        } catch (Exception e) {
            Log.e("isDataRoaming", "Error: " + e.toString());
        }
        return false;
    }

    public static String getHttpProxy(Context appContext) {
        String hostName = "";
        String proxy = Settings.Global.getString(appContext.getContentResolver(), Settings.Global.HTTP_PROXY);
        // TextUtils.isEmpty covers both null and "", so callers always get a non-null string, ""
        // when no proxy is set.
        if (!TextUtils.isEmpty(proxy)) {
            hostName = proxy;
        }
        return hostName;
    }
    public static String getGlobalPrivateDnsHost(Context context) {
        try {
            // Needs API 29 and device-owner status. In every other case, and on any failure, the
            // result is "".
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && DeviceAdminHelper.isDeviceOwner(context)) {
                DevicePolicyManager dm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                ComponentName adminComponent = DeviceAdminPolicy.getComponentName(context);

                // The host is passed through as DevicePolicyManager returns it, without a null
                // check.
                return dm.getGlobalPrivateDnsHost(adminComponent);
            }
        } catch (Throwable e) {
            ErrorLogger.logError(e, new StringBuilder("Error: "), "getGlobalPrivateDnsHost");
        }
        return "";
    }
    public static String getGlobalPrivateDnsMode(Context context) {
        try {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && DeviceAdminHelper.isDeviceOwner(context)) {
                DevicePolicyManager dm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                ComponentName adminComponent = DeviceAdminPolicy.getComponentName(context);
                int mode = dm.getGlobalPrivateDnsMode(adminComponent);
                // Maps the three known mode constants to their names. Any other mode value leaves
                // the switch and reaches the "PRIVATE_DNS_MODE_UNKNOWN" return, as do the
                // non-owner, old-API and failure cases.
                switch (mode) {
                    case DevicePolicyManager.PRIVATE_DNS_MODE_OFF:
                        return "PRIVATE_DNS_MODE_OFF";
                    case DevicePolicyManager.PRIVATE_DNS_MODE_OPPORTUNISTIC:
                        return "PRIVATE_DNS_MODE_OPPORTUNISTIC";
                    case DevicePolicyManager.PRIVATE_DNS_MODE_PROVIDER_HOSTNAME:
                        return "PRIVATE_DNS_MODE_PROVIDER_HOSTNAME";
                }
            }
        } catch (Throwable e) {
            ErrorLogger.logError(e, new StringBuilder("Error: "), "getGlobalPrivateDnsMode");
        }
        return "PRIVATE_DNS_MODE_UNKNOWN";
    }
    
    /**
     * Unlike the private DNS getters, this one has no owner or API check, so it relies on the
     * catch to turn a refused call into "unknown".
     */
    public static String getScreenCaptureStatus(Context context) {
        try {
           {
                DevicePolicyManager dm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                ComponentName adminComponent = DeviceAdminPolicy.getComponentName(context);
                final boolean disabled = dm.getScreenCaptureDisabled(adminComponent);
                // The flag is inverted: "true" means screen capture is allowed, that is, not
                // disabled by policy.
                return (!disabled) ? "true" : "false";
            }
        } catch (Throwable e) {
            ErrorLogger.logError(e, new StringBuilder("isScreenCaptureEnabled error: "), "DeviceUtils");
        }
        return "unknown";
    }

    /**
     * Returns "true" when network logging is on, "false" when off, and "unknown" below API 26 or
     * when the query throws.
     */
    public static String getNetworkLoggingStatus(Context context) {
        try {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                {
                    DevicePolicyManager dm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                    ComponentName adminComponent = DeviceAdminPolicy.getComponentName(context);
                    // The value is negated here and negated again in the return, so "true" still
                    // means logging is enabled.
                    final boolean disabled = !dm.isNetworkLoggingEnabled(adminComponent);
                    return (!disabled) ? "true" : "false";
                }
            }
        } catch (Throwable e) {
            ErrorLogger.logError(e, new StringBuilder("isNetworkLoggingEnabled error: "), "DeviceUtils");
        }
        return "unknown";
    }
    /**
     * Same inversion pattern as getNetworkLoggingStatus but with no API guard; any Throwable from
     * the query becomes "unknown".
     */
    public static String getSecurityLoggingStatus(Context context) {
        try {
               {
                DevicePolicyManager dm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                ComponentName adminComponent = DeviceAdminPolicy.getComponentName(context);
                final boolean disabled = !dm.isSecurityLoggingEnabled(adminComponent);
                return (!disabled) ? "true" : "false";
            }
        } catch (Throwable e) {
            ErrorLogger.logError(e, new StringBuilder("isSecurityLoggingEnabled error: "), "DeviceUtils");
        }
        return "unknown";
    }

    /**
     * The result is a status word or a comma-separated list of accounts. Non-owners get "unknown",
     * and any Throwable returns the exception text itself rather than a status word.
     */
    public static String getFactoryResetProtectionStatus(Context context) {
        try {
            if (DeviceAdminHelper.isDeviceOwner(context)) {
                DevicePolicyManager dm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                ComponentName adminComponent = DeviceAdminPolicy.getComponentName(context);
                //Added only in API 30
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    FactoryResetProtectionPolicy factoryResetProtectionPolicy = dm.getFactoryResetProtectionPolicy(adminComponent);

                    // isEnabled is false when the policy is null, so the null check must come
                    // before the "false" return to keep "policy unknown" distinct from "disabled".
                    boolean isEnabled = factoryResetProtectionPolicy != null && factoryResetProtectionPolicy.isFactoryResetProtectionEnabled();
                    if (factoryResetProtectionPolicy == null)
                        return "policy unknown";

                    if (!isEnabled)
                        return "false";
                    else {
                        // Joins the protecting accounts with commas, e.g. two accounts give "a,b";
                        // an enabled policy with no accounts gives "".
                        return TextUtils.join(",", factoryResetProtectionPolicy.getFactoryResetProtectionAccounts());
                    }
                } else {

                    // Before API 30 the status is read from the application restrictions that the
                    // admin set for the named package.
                    Bundle playServicesRestrictions = dm.getApplicationRestrictions(
                            adminComponent, "com.google.android.gms");
                    String[] accountArray = playServicesRestrictions.getStringArray("factoryResetProtectionAdmin");
                    // A missing boolean reads as false, which makes isEnabled true, so an
                    // unconfigured restriction bundle reports protection as on.
                    boolean isEnabled = !playServicesRestrictions.getBoolean("disableFactoryResetProtectionAdmin");

                    if (isEnabled) {
                        // Enabled with no explicit accounts is reported as "default"; with
                        // accounts it is their comma-joined list.
                        if (accountArray == null || accountArray.length == 0) {
                            return "default";
                        } else {
                            return TextUtils.join(",", accountArray);
                        }
                    } else {
                        return "false";//disabled
                    }
                }
            }
        } catch (Throwable e) {
            Log.e("getFRP", "Error: " + e.toString());
            return e.toString();
        }

        return "unknown";
    }

    public static boolean isPasswordPresent(Context appContext) {
        try {

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
            // The detection preference defaults to true. When it has been turned off the method
            // reports a password as present without asking the keyguard.
            boolean checkPass = prefs.getBoolean("EnablePasscodeDetection", true);

            if (checkPass)
                return ((KeyguardManager) appContext.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardSecure();
            else
                return true;
        } catch (Throwable e) {
            Log.e("IsPasswordPresent", e.toString());
            // Any failure, including a missing keyguard service, reports no password.
            return false;
        }
    }

    public static boolean isSideloadingEnabled(Context appContext) {
        try {
            boolean enabled = false;
            // Reads the Secure INSTALL_NON_MARKET_APPS value; a missing setting counts as 0, so
            // only an explicit 1 means enabled.
            int value = Settings.Secure.getInt(appContext.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 0);
            if (value == 1)
                enabled = true;
            return enabled;
        } catch (Exception e) {
            Log.e("IsSideloadingEnabled", e.toString());
            return false;
        }
    }

    public static boolean isDeviceEncrypted(Context context) {
        try {
            int status = ((DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE)).getStorageEncryptionStatus();
            // Four statuses count as encrypted, including ACTIVATING. Inactive, unsupported or any
            // other status gives false.
            return status == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE ||
                    status == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_PER_USER||
                    status == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_DEFAULT_KEY ||
                    status == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVATING;
        } catch (Throwable e) {
            ErrorLogger.logError(e, new StringBuilder("Error: "), "IsDeviceEncrypted");
            return false;
        }
    }
    public static boolean isAirplaneModeOn(Context context) {
        // Only a stored 1 means airplane mode is on; a missing setting defaults to 0.
        return Settings.Global.getInt(context.getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 0) == 1;
    }


    public static boolean isMobileDataEnabled(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        int simState = telephonyManager.getSimState();

        // The "mobile_data" setting is consulted only when the SIM is ready; without a usable SIM
        // the answer is false whatever the setting holds.
        if (simState == TelephonyManager.SIM_STATE_READY) {
            return Settings.Global.getInt(context.getContentResolver(),
                    "mobile_data", 0) == 1;
        } else
            return false;
    }

    public static boolean isBackgroundRestricted(Context context) {
        try {
            // Background restriction exists only from API 28. Earlier versions, a missing service
            // and failures all report false.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                if (activityManager != null)
                    return activityManager.isBackgroundRestricted();
            }
        } catch (Throwable e) {
            ErrorLogger.logError(e, new StringBuilder("Error: "), "isBackgroundRestricted");
        }
        return false;
    }
    public static boolean isBluetoothOn(Context context) {
        // Reads the stored Bluetooth setting rather than querying an adapter; only a value of 1
        // means on.
        return Settings.Global.getInt(context.getContentResolver(),
                Settings.Global.BLUETOOTH_ON, 0) == 1;
    }
    // Formats a byte count in whole KB or MB (e.g. 1024*100 -> 100KB); values under 1024 get no unit
    public static String formatSize(long value) {
        try {
            String unit = null;
            if (value >= 1024) {
                unit = "KB";
                // Division truncates at each step. For example, 1536 becomes "1KB", and 5000000
                // becomes 4882 KB and then "4MB". Values stay in MB however large, so 10 GiB
                // becomes "10240MB".
                value /= 1024;
                if (value >= 1024) {
                    unit = "MB";
                    value /= 1024;
                }
            }
            StringBuilder result = new StringBuilder(Long.toString(value));
            if (unit != null)
                result.append(unit);
            return result.toString();
        } catch (Exception e) {
            Log.e("formatSize", e.toString());
        }
        return "N/A";
    }
    public static String getSystemFeatures(Context context) {
        // Pairs each feature name with the label written to the result, and the result follows the
        // order of this table.
        String[][] general_sys_features = {{FEATURE_TELEPHONY_CALLING, "Mobile-Calling"},
                {FEATURE_TELEPHONY_DATA, "Mobile-Data"},
                {FEATURE_CAMERA, "Camera"},
                {FEATURE_MICROPHONE, "Microphone"},
                {FEATURE_CAMERA_FRONT, "Front-Camera"},
                {FEATURE_TOUCHSCREEN, "Touch-Screen"},
                {FEATURE_SENSOR_PROXIMITY, "Proximity"},
                {FEATURE_SENSOR_ACCELEROMETER, "Accelerometer"},
                {FEATURE_FINGERPRINT, "Fingerprint"},
                {FEATURE_SENSOR_GYROSCOPE, "Gyroscope"},
                {FEATURE_LOCATION_GPS, "GPS"},
                {FEATURE_BLUETOOTH, "Bluetooth"},

                {FEATURE_NFC, "NFC"},
                {FEATURE_WIFI, "WiFi"}};
        String feature_result = "";
        PackageManager pacman = context.getPackageManager();
        if (pacman != null) {
            // Compares each table entry against every available feature, so the result is a
            // ";"-terminated list such as "Camera;WiFi;", or "" when none match or there is no
            // PackageManager.
            FeatureInfo[] features = pacman.getSystemAvailableFeatures();
            for (int i = 0; i < general_sys_features.length; i++) {
                String[] sys_feature = general_sys_features[i];
                for (FeatureInfo feature : features) {
                    if (sys_feature[0].equals(feature.name))
                        feature_result += sys_feature[1] + ";";
                }
            }
        }
        return feature_result;
    }

    /**
     * Fills the map with formatted internal and external storage figures, adding only those that
     * are meaningful.
     */
    public static void getStorageInfo(HashMap addInfoList) {
        try {
            addInfoList.clear();
            // Store the total internal storage size
            long storageTotal = getTotalInternalStorageSize();

            // Store the available internal storage size
            long storageAvailable = getAvailableInternalStorageSize();

            // "Used" is written only when total exceeds available, and "Free" only when available
            // is positive. A failed or unmounted read returns 0 for both, so its keys are simply
            // absent.
            if (storageTotal > storageAvailable)
                addInfoList.put("InternalStorageUsed", DeviceUtils.formatSize(storageTotal - storageAvailable));
            if (storageAvailable > 0)
                addInfoList.put("InternalStorageFree", DeviceUtils.formatSize(storageAvailable));

            // Store the total external storage size
            long storageTotal2 = getTotalExternalStorageSize();

            // Store the available external storage size
            long storageAvailable2 = getAvailableExternalStorageSize();

            // External figures are 0 whenever the external volume is not mounted, which leaves out
            // both external keys.
            if (storageTotal2 > storageAvailable2)
                addInfoList.put("ExternalStorageUsed", DeviceUtils.formatSize(storageTotal2 - storageAvailable2));
            if (storageAvailable2 > 0)
                addInfoList.put("ExternalStorageFree", DeviceUtils.formatSize(storageAvailable2));

        } catch (Exception e) {
            Log.e("DeviceUtils", e.toString());
        }
    }

    @SuppressWarnings("deprecation")
    public static void getNetworkInfo(HashMap addInfoList) {
        // Every key depends on a non-null Wi-Fi NetworkInfo. Availability and state are always
        // written once it exists; the connection details are written only while it is available
        // and CONNECTED.
        addInfoList.clear();

        ConnectivityManager conMan = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo nWifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (nWifi != null) {
            addInfoList.put("NetworkAvailable", nWifi.isAvailable() ? "true" : "false");
            addInfoList.put("NetworkState", nWifi.getState().toString());

            if (nWifi.isAvailable() && nWifi.getState() == NetworkInfo.State.CONNECTED) {
                WifiManager mainWifi = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
                if (mainWifi != null) {
                    WifiInfo wifiInfo = mainWifi.getConnectionInfo();
                    if (wifiInfo != null) {
                        if (nWifi.isAvailable()) {
                            // Surrounding quotes on the SSID are removed before storing, via
                            // DeviceUtils3.stripQuotes.
                            addInfoList.put("SSID", DeviceUtils3.stripQuotes(wifiInfo.getSSID()));
                            addInfoList.put("Security", PackageUtils.getSecurityType(mainWifi, wifiInfo.getBSSID()));
                            addInfoList.put("Speed", wifiInfo.getLinkSpeed() + " Mbps");
                            addInfoList.put("Frequency", PackageUtils.getWifiBand(wifiInfo.getFrequency()));
                            addInfoList.put("IPAddress", Formatter.formatIpAddress(wifiInfo.getIpAddress()));

                            addInfoList.put("WiFiMAC", DeviceUtils.getWifiMacAddress(appContext));
                        }
                    }
                }
            }
        }
    }

    /**
     * Device owners get the address from DevicePolicyManager. Other callers fall back to the
     * current Wi-Fi connection info, and any failure or missing info gives "".
     */
    public static String getWifiMacAddress(Context context) {
        try {
            DevicePolicyManager dm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);

            if (DeviceAdminHelper.isDeviceOwner(context)) {
                ComponentName adminComponent = DeviceAdminPolicy.getComponentName(context);
                return dm.getWifiMacAddress(adminComponent);
            } else {
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                if (wifiManager != null) {
                    WifiInfo info = wifiManager.getConnectionInfo();
                    if (info != null)
                        return info.getMacAddress();
                }
            }
        } catch (Throwable e) {
            ErrorLogger.logError(e, new StringBuilder("Error: "), "getWiFiMacAddress");
        }
        return "";
    }

    @SuppressLint("NewApi")
    public static String getDeviceName(Context context) {
        String deviceName = null;
        // The user-set device name is read only from API 25 onward. Earlier versions, or an unset
        // or empty name, fall back to the model string.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            deviceName = Settings.Global.getString(context.getContentResolver(), Settings.Global.DEVICE_NAME);
        }
        if (deviceName == null || TextUtils.isEmpty(deviceName))
            deviceName = android.os.Build.MODEL;

        return deviceName;
    }

    public static long getTotalInternalStorageSize() {
        File path = null;
        try {
            path = Environment.getDataDirectory();
            StatFs stat = new StatFs(path.getPath());
            // Block size and count are stored as longs before multiplying, so the product does not
            // overflow int. For example, 4096 × 1000000 blocks gives 4096000000 bytes.
            long blockSize = stat.getBlockSize();
            long totalBlocks = stat.getBlockCount();
            return totalBlocks * blockSize;
        } catch(Exception e) {
            Log.e("DeviceUtils", "getTotalInternalStorageSize error: " + e.toString());
            return 0;
        }
    }

    /**
     * Counts only blocks available to applications, which can be fewer than the free blocks on the
     * volume; failures give 0.
     */
    private static long getAvailableInternalStorageSize() {
        File path = null;
        try {
            path = Environment.getDataDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            return availableBlocks * blockSize;
        } catch (Exception e) {
            Log.e("DeviceUtils", "getAvailableInternalStorageSize error: " + e.toString());
            return 0;
        }
    }

    // Returns Total External Storage
    public static long getTotalExternalStorageSize() {
        File path = null;
        try {
            // Storage is measured only when the state is exactly MEDIA_MOUNTED; any other state,
            // such as read-only, returns 0.
            if (Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) {
                path = Environment.getExternalStorageDirectory();
                StatFs stat = new StatFs(path.getPath());
                long blockSize = stat.getBlockSize();
                long totalBlocks = stat.getBlockCount();
                return totalBlocks * blockSize;
            }
        } catch(Exception e) {
            Log.e("DeviceUtils", "getTotalExternalStorageSize error: " + e.toString());
        }
        return 0;
    }

    /**
     * Same mounted-only rule as the total, with available blocks in place of the block count;
     * failures log and return 0.
     */
    public static long getAvailableExternalStorageSize() {
        File path = null;
        try {
            if (Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) {
                path = Environment.getExternalStorageDirectory();
                StatFs stat = new StatFs(path.getPath());
                long blockSize = stat.getBlockSize();
                long availableBlocks = stat.getAvailableBlocks();
                return availableBlocks * blockSize;
            }
        } catch(Exception e) {
            Log.e("DeviceUtils", "getAvailableExternalStorageSize error: " + e.toString());
        }
        return 0;
    }

    public static void getBatteryInfo(HashMap addInfoList) {
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        addInfoList.clear();
        try {
            // Registering a null receiver for the sticky battery broadcast returns the last
            // battery intent without subscribing. If it is null, the next line throws and the
            // catch leaves the map partly filled.
            Intent batteryStatus = appContext.registerReceiver(null, intentFilter);

            boolean present = batteryStatus.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false);
            addInfoList.put("Present", Boolean.valueOf(present).toString());
            addInfoList.put("Technology", batteryStatus.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY));

            String status = "";
            int iStatus = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            // An unrecognised or missing status, which defaults to -1, matches no branch and
            // stores "".
            if (iStatus == BatteryManager.BATTERY_STATUS_CHARGING) status = "Charging";
            else if (iStatus == BatteryManager.BATTERY_STATUS_DISCHARGING) status = "Discharging";
            else if (iStatus == BatteryManager.BATTERY_STATUS_NOT_CHARGING) status = "Not Charging";
            else if (iStatus == BatteryManager.BATTERY_STATUS_FULL) status = "Full";
            else if (iStatus == BatteryManager.BATTERY_STATUS_UNKNOWN) status = "Unknown";
            addInfoList.put("Status", status);

            String health = "Unknown";
            int iHealth = batteryStatus.getIntExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_UNKNOWN);
            if (iHealth == BatteryManager.BATTERY_HEALTH_GOOD) health = "Good";
            else if (iHealth == BatteryManager.BATTERY_HEALTH_OVERHEAT) health = "Over Heat";
            else if (iHealth == BatteryManager.BATTERY_HEALTH_DEAD) health = "Dead";
            else if (iHealth == BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE) health = "Over Voltage";
            else if (iHealth == BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE) health = "Unspecified failure";
            else if (iHealth == BatteryManager.BATTERY_HEALTH_COLD) health = "Cold";
            addInfoList.put("Health", health);

            int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            // Integer percentage, e.g. level 150 on scale 200 gives 75%. A scale of 0 throws
            // ArithmeticException here, so this key and all later ones are missing.
            int percent = level * 100 / scale;
            addInfoList.put("Level", String.valueOf(percent) + "%");

            int temperature = batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
            // The extra is in tenths of a degree: 312 becomes 31.2°C, and the formula gives about
            // 88.16°F.
            float tempCelsius = temperature / 10f;
            float tempFahrenheit = ((9 * tempCelsius) / 5) + 32;
            addInfoList.put("Temperature",  Float.valueOf(tempCelsius).toString() + "°C, " + Float.valueOf(tempFahrenheit).toString() + "°F");

            // A missing voltage extra is stored as "-1mV".
            int voltage = batteryStatus.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
            addInfoList.put("Voltage", Integer.valueOf(voltage).toString() + "mV");

            int plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            // Each charge source is matched by exact equality, and any other value, including the
            // -1 default, reports "Not plugged".
            boolean usbCharge = plugged == BatteryManager.BATTERY_PLUGGED_USB;
            boolean acCharge = plugged == BatteryManager.BATTERY_PLUGGED_AC;
            boolean wirelessCharge = plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS;

            String chargeType = "Not plugged";
            if (usbCharge) chargeType = "USB Power";
            else if (acCharge) chargeType = "AC Power";
            else if (wirelessCharge) chargeType = "Wireless Power";
            addInfoList.put("Charging", chargeType);
        } catch (Throwable e) {
            Log.e("getBatteryInfo", e.toString());
        }
    }

    /**
     * Fills the map with free memory and, when it can work it out, used memory.
     */
    @SuppressWarnings("unchecked")
    public static void getMemoryInfo(HashMap addInfoList) {
        try {
            addInfoList.clear();
            long totalInternalMemory = 0;

            RandomAccessFile reader = null;
            try {
                reader = new RandomAccessFile("/proc/meminfo", "r");
                // Reads only the first line, e.g. "MemTotal:  3809192 kB". Splitting on " kB" and
                // then on spaces leaves "3809192" as the last token.
                String load = reader.readLine().split(" kB")[0];

                String[] temp = load.split(" ");
                // Integer.parseInt means the kB figure must fit in an int. A read failure leaves
                // the total at 0, which then suppresses "MemoryUsed".
                totalInternalMemory = Integer.parseInt(temp[temp.length - 1]);

            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // An IOException from close is not caught by the inner block; it reaches the outer
                // catch, and the map is then left empty.
                if (reader != null) reader.close();
            }

            // Turns kB into bytes, e.g. 3809192 × 1024 = 3900612608, which the long holds without
            // overflow.
            totalInternalMemory = totalInternalMemory * 1024;//Convert kb to byte

            final ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
            ActivityManager activityManager = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
            activityManager.getMemoryInfo(memInfo);

            addInfoList.put("MemoryFree", DeviceUtils.formatSize(memInfo.availMem));
            // Used memory is the /proc total minus the available memory reported by
            // ActivityManager, written only when positive.
            if (totalInternalMemory > memInfo.availMem)
                addInfoList.put("MemoryUsed", DeviceUtils.formatSize(totalInternalMemory - memInfo.availMem));
        } catch (Exception e) {
            Log.e("DeviceUtils", e.toString());
        }
    }
    /**
     * Tries sources in a fixed order until one gives a value other than "" or "unknown". Any
     * Throwable ends the search and returns whatever was found so far.
     */
    public static String getSerialNumber(Context context) {
        String serialNumber = "";
        try {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            // A serial stored under "provisioning-serial-number" takes priority and skips every
            // device query.
            serialNumber = pref.getString("provisioning-serial-number", "");
            if(!serialNumber.isEmpty())
                return serialNumber;

            {
                // From API 26 the serial comes from Build.getSerial; if that call throws, the
                // catch returns "" and the property fallbacks below are not tried.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    serialNumber = Build.getSerial();
            }

            if ((serialNumber.equals("") || serialNumber.equals("unknown")))
            {
                // SystemProperties is reached by reflection, and its static get is called with
                // four property keys in turn, each tried only while the value is still empty or
                // "unknown".
                Class<?>classz = Class.forName("android.os.SystemProperties");
                Method mget = classz.getMethod("get", String.class);
                serialNumber = (String) mget.invoke(classz, "gsm.sn1");
                if (serialNumber.equals("") || serialNumber.equals("unknown"))
                    serialNumber = (String) mget.invoke(classz, "ril.serialnumber");
                if (serialNumber.equals("") || serialNumber.equals("unknown"))
                    serialNumber = (String) mget.invoke(classz, "ro.serialno");
                if (serialNumber.equals("") || serialNumber.equals("unknown"))
                    serialNumber = (String) mget.invoke(classz, "sys.serialnumber");
                if (serialNumber.equals("") || serialNumber.equals("unknown"))
                    serialNumber = Build.SERIAL; // from Build
                // "unknown" from the last fallback is normalised to "", so callers see a single
                // empty value for no serial.
                if (serialNumber.equals("unknown"))
                    serialNumber = "";
            }
        } catch (Throwable e) {
            ErrorLogger.logError(e, new StringBuilder("getting hardware serial number failed, error: "), "getSerialNumber");
        }

        return serialNumber;
    }

    /**
     * Returns a new map with the override APN state, filled only on API 28+ for a device owner;
     * otherwise the map is empty.
     */
    public static HashMap getOverrideApns(Context context) {
        HashMap addInfoList = new HashMap();
        {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                if (DeviceAdminHelper.isDeviceOwner(context)) {
                    DevicePolicyManager dm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                    if (dm != null) {
                        ComponentName adminComponent = DeviceAdminPolicy.getComponentName(context);
                        boolean enabled = dm.isOverrideApnEnabled(adminComponent);
                        addInfoList.put("OverrideApnEnabled", enabled ? "true" : "false");

                        List<ApnSetting> list = dm.getOverrideApns(adminComponent);
                        // The count key is written only when at least one override APN exists; an
                        // empty list leaves only "OverrideApnEnabled".
                        if (list != null && !list.isEmpty()) {
                            addInfoList.put("OverrideApnsCount", String.valueOf(list.size()));
                            // We assume there is only one APN
                            for (ApnSetting apn : list) {
                                // Each APN writes to the same keys, so with several APNs the
                                // scalar fields hold the last one's values. Optional fields that a
                                // later APN leaves out keep an earlier APN's values.
                                addInfoList.put("ApnId", String.valueOf(apn.getId()));

                                addInfoList.put("EntryName", apn.getEntryName());

                                addInfoList.put("ApnName", apn.getApnName());

                                addInfoList.put("MccMnc", apn.getOperatorNumeric());

                                // The string proxy getters are used only from API 29, so on API 28
                                // the proxy address is never stored, though the port can be.
                                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                    if (apn.getProxyAddressAsString() != null && !apn.getProxyAddressAsString().isEmpty())
                                        addInfoList.put("ProxyAddress", apn.getProxyAddressAsString());
                                }
                                // Ports of 0 or below are treated as unset and left out, and the
                                // same rule applies to the MMS proxy port below.
                                if (apn.getProxyPort() > 0)
                                    addInfoList.put("ProxyPort", String.valueOf(apn.getProxyPort()));

                                if (apn.getMmsc() != null && !apn.getMmsc().toString().isEmpty())
                                    addInfoList.put("Mmsc", apn.getMmsc().toString());

                                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                    if (apn.getMmsProxyAddressAsString() != null && !apn.getMmsProxyAddressAsString().isEmpty())
                                        addInfoList.put("MmsProxyServer", apn.getMmsProxyAddressAsString());
                                }
                                if (apn.getMmsProxyPort() > 0)
                                    addInfoList.put("MmsProxyPort", String.valueOf(apn.getMmsProxyPort()));
                            }
                        }
                    }
                }
            }
        }
        return addInfoList;
    }

}
