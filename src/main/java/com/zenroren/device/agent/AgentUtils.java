/*
 * Collects the agent's identity and the device's current state, and turns them into one XML
 * property blob; it also offers helpers for installed-app listings, data usage and permission
 * codes. collectProperties writes a propertyblob root holding a properties element and a
 * runningapps element. Each value goes in through addProperty as a property element with category,
 * name and value attributes, drawing on SharedPreferences, Build, system services and helper
 * classes. Every static method that reads appContext needs a constructor call first to set it:
 * collectProperties, getLaunchableApps, and the error paths of the three serializer helpers.
 * Failures inside the serializer helpers and inside collectProperties are logged and then reported
 * through an AgentTask built on a fresh PolicyEnforcer.
 */
package com.zenroren.device.agent;

import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.app.admin.SystemUpdateInfo;
import android.app.admin.SystemUpdatePolicy;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.UserManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import admin.DeviceAdminHelper;
import com.zenroren.device.admin.DeviceAdminPolicy;
import app.agentutil.DeviceUtils2;
import app.agentutil.DeviceUtils3;
import app.agentutil.PackageUtils;
import app.integrity.AgentLogger;
import agent.task.AgentTask;
import agent.task.PolicyEnforcer;
import com.zenroren.device.c2dm.FcmMessageReceiver;
import location.LocationHelper;

import java.io.File;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.xmlpull.v1.XmlSerializer;

public class AgentUtils {
    /**
     * Static and shared by all the static methods, but only the constructor assigns it, so it
     * stays null until an instance exists and each new instance replaces it. collectProperties and
     * getLaunchableApps dereference it directly.
     */
    public static Context appContext = null;

    public AgentUtils(Context context) {
        appContext = context;
    }

    /**
     * Writes one attribute with the empty namespace. A null Long fails while unboxing inside the
     * try, so it ends up in the same catch as a serializer error and no attribute is written.
     */
    public static void addLongAttribute(XmlSerializer serializer, String name, Long value) {
        try {
            serializer.attribute("", name, Long.toString(value));
        }
        catch(Exception ex) {
            Log.e("AddAttribute", ex.toString());
            // Failure report: the first argument is a readable summary with the attribute name and
            // value, the second the full stack trace. The PolicyEnforcer is built from appContext,
            // so this path also relies on the constructor having run.
            new AgentTask(new PolicyEnforcer(appContext, false), 1).execute(
                    "AddAttribute"
                            + " [Name=" + name + ", Value= " + value + "]"
                            + " failed. error: " + ex.toString(),
                    DeviceUtils3.stackTraceToString(ex) );
        }
    }

    /**
     * A null value is written as an empty string, so the attribute is always present and the
     * receiver sees "" rather than a missing attribute.
     */
    public static void addStringAttribute(XmlSerializer serializer, String name, String value) {
        try {
            serializer.attribute("", name, (value == null)? "" : value);
        }
        catch(Exception ex) {
            Log.e("AddAttribute", ex.toString());
            new AgentTask(new PolicyEnforcer(appContext, false), 1).execute(
                    "AddAttribute"
                    + " [Name=" + name + ", Value= " + value + "]"
                    + " failed. error: " + ex.toString(),
                    DeviceUtils3.stackTraceToString(ex) );
        }
    }

    /**
     * Emits one self-closed property element, for example category="DeviceInfo" name="Brand"
     * value="google". Name and value map null to "", but the category is passed through as given.
     * Every caller in this class passes a literal category.
     */
    public static void addProperty(XmlSerializer serializer, String propCategory, String propName, String propVal) {
        try {
            serializer.startTag("", "property");
            serializer.attribute("", "category", propCategory);
            serializer.attribute("", "name", (propName == null)? "" : propName);
            serializer.attribute("", "value", (propVal == null)? "" : propVal);
            serializer.endTag("", "property");
        }
        catch(Exception ex) {
            Log.e("AddProperty", ex.toString());
            new AgentTask(new PolicyEnforcer(appContext, false), 1).execute(
                    "AddProperty"
                    + " [Name=" + propName + ", Value= " + propVal + "]"
                    + " failed. error: " + ex.toString(),
                    DeviceUtils3.stackTraceToString(ex) );
        }
    }

    /**
     * Returns a stable per-install id. The first call generates a random UUID and stores it under
     * "agentid" in the default preferences, and later calls read it back. If reading or writing
     * throws, the result is whatever agentId held at that point, which is "" when the read itself
     * failed.
     */
    public static String getAgentId(Context context) {
        String agentId = "";

        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            agentId = prefs.getString("agentid", "");
            // An empty stored value counts as missing, so clearing the preference makes the next
            // call mint and report a new id.
            if(agentId == null || agentId.isEmpty()) {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();

                UUID agentUUID = UUID.randomUUID();
                editor.putString("agentid", agentUUID.toString());
                // commit() writes synchronously, so the new id is on disk before it is logged and
                // uploaded below. A concurrent first call could still generate a second id,
                // because nothing here serialises callers.
                editor.commit();

                agentId = agentUUID.toString();

                Log.d("AgentUtils", "AgentId generated: " + agentId);
                AgentLogger.logAndUpload(context, "AgentId generated: " + agentId);
            }
        }
        catch(Exception ex) {
            Log.e("GetAgentId error, exp:", ex.toString());
        }

        return agentId;
    }

    /**
     * Reads versionName of the agent's own package. Both a null context and a failed lookup give
     * "N/A".
     */
    public static String getAgentVersion(Context context) {
        if(context != null) {
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0 /*flags*/);
                return packageInfo.versionName;
            }
            catch(Exception ex) {
                Log.e("GetAgentVersion", ex.toString());
            }

            return "N/A";
        }

        return "N/A";
    }

    /**
     * Same lookup as getAgentVersion but returns the package name from PackageInfo, with the same
     * "N/A" fallbacks.
     */
    public static String getAgentAppId(Context context) {
        if (context != null) {
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0 /*flags*/);
                return packageInfo.packageName;
            } catch (Exception ex) {
                Log.e("GetAgentAppId", ex.toString());
            }
            return "N/A";
        }

        return "N/A";
    }

    /**
     * Builds the whole blob in memory and returns it as a String. The body sits in a single try,
     * so the first Throwable stops collection. The returned text is then whatever was written so
     * far, possibly with unclosed elements, and that partial text is also attached to the failure
     * report.
     */
    public static String collectProperties() {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);

            // The encoding argument only labels the XML declaration. Output goes to a StringWriter
            // as Java characters, so whoever later turns the string into bytes decides the real
            // encoding.
            serializer.startDocument("UTF-16", true);
            serializer.startTag("", "propertyblob");
            serializer.startTag("", "properties");
            serializer.attribute("", "productid", "YOUR-PRODUCT-ID");
            serializer.attribute("", "productname", "Acme Device Agent");

            // Default preferences shared with getAgentId. custid, loginid, the enrollment keys,
            // the heartbeat time and the beacon name are all read from this file.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);

            // Identity
            addProperty(serializer, "Identity", "DisplayNodeName", CustomerIdProvider.getDisplayName(appContext));
            addProperty(serializer, "Identity", "DisplayGroupName", CustomerIdProvider.getDisplayGroupName(appContext));
            addProperty(serializer, "Identity", "NodeType", CustomerIdProvider.getNodeType(appContext));
            addProperty(serializer, "Identity", "custid", prefs.getString("custid", ""));
            addProperty(serializer, "Identity", "userid", prefs.getString("loginid", ""));
            addProperty(serializer, "Identity", "AgentId", getAgentId(appContext));
            addProperty(serializer, "Identity", "EnrollmentId", DeviceAdminHelper.getEnrollmentId(appContext));

            SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(appContext);
            // Falls back in two steps. "nodeid" is used when that key exists, otherwise
            // "enrollment-group-node-id", otherwise "". A stored empty "nodeid" still wins over
            // the second key, because getString only uses the default when the key is absent.
            String groupNodeId = defaultPrefs.getString("nodeid", defaultPrefs.getString("enrollment-group-node-id", ""));
            addProperty(serializer, "Identity", "GroupNodeId", groupNodeId);

            addProperty(serializer, "Identity", "AgentVersion", getAgentVersion(appContext));
            addProperty(serializer, "Identity", "AgentBundleId", getAgentAppId(appContext));
            // Location
            addProperty(serializer, "LocationInfo", "LocationServiceEnabled", LocationHelper.isLocationServiceEnabled(appContext) ? "true" : "false");
            addProperty(serializer, "LocationInfo", "Latitude", LocationHelper.getLatitude(appContext));
            addProperty(serializer, "LocationInfo", "Longitude", LocationHelper.getLongitude(appContext));
            addProperty(serializer, "LocationInfo", "Accuracy", LocationHelper.getAccuracy(appContext));
            addProperty(serializer, "LocationInfo", "ReceivedTime", LocationHelper.getReceivedTime(appContext));
            addProperty(serializer, "LocationInfo", "UploadedTime", LocationHelper.getUploadedTime(appContext));

            // Device Info
            addProperty(serializer, "DeviceInfo", "OSName", "Android");
            addProperty(serializer, "DeviceInfo", "OSVersion", Build.VERSION.RELEASE);
            // System properties that are not set come back null and are written as "" by
            // addProperty.
            addProperty(serializer, "DeviceInfo", "OSKernelName", System.getProperty("os.name"));
            addProperty(serializer, "DeviceInfo", "OSKernelVersion", System.getProperty("os.version"));
            addProperty(serializer, "DeviceInfo", "OSPlatform", System.getProperty("microedition.platform"));
            addProperty(serializer, "DeviceInfo", "Product", Build.PRODUCT);
            addProperty(serializer, "DeviceInfo", "BuildNumber", Build.DISPLAY);
            // Build.VERSION.SDK is the API level as a string, for example "33". It is the same
            // number as SDK_INT used in the guards below.
            addProperty(serializer, "DeviceInfo", "ApiLevel", Build.VERSION.SDK);
            addProperty(serializer, "DeviceInfo", "CodeName", Build.VERSION.CODENAME);
            addProperty(serializer, "DeviceInfo", "SecureAndroidId", Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID));
            addProperty(serializer, "DeviceInfo", "DeviceName", DeviceUtils.getDeviceName(appContext));
            addProperty(serializer, "DeviceInfo", "ModelName", Build.MODEL);
            addProperty(serializer, "DeviceInfo", "SerialNumber", DeviceUtils.getSerialNumber(appContext));
            addProperty(serializer, "DeviceInfo", "Manufacturer", Build.MANUFACTURER);
            addProperty(serializer, "DeviceInfo", "Brand", Build.BRAND);
            addProperty(serializer, "DeviceInfo", "GoogleC2DMRegId", FcmMessageReceiver.getCachedToken(appContext));
            // "1" for enrolled and "2" otherwise. getLaunchableApps uses the same 1/2 coding for
            // systemStatus.
            addProperty(serializer, "DeviceInfo", "State", (DeviceAdminHelper.isEnrolled(appContext) ? "1" : "2"));
            addProperty(serializer, "DeviceInfo", "MDMType", DeviceAdminHelper.getMdmMode(appContext));

            addProperty(serializer, "DeviceInfo", "EnrollmentType", prefs.getString("enrollment-type", "") );
            addProperty(serializer, "DeviceInfo", "EnrollmentMethod", prefs.getString("enrollment-method", "") );

            // Anything other than KEYBOARD_NOKEYS counts as a keyboard, so KEYBOARD_UNDEFINED (0)
            // also gives "true". Only NOKEYS (1) gives "false".
            String isPhysicalKeyboardPresent = (appContext.getResources().getConfiguration().keyboard != Configuration.KEYBOARD_NOKEYS)? "true" : "false";
            addProperty(serializer, "DeviceInfo", "KeyboardPresent", isPhysicalKeyboardPresent);

            // Coded as "1" with telephony and "0" without, unlike the "2" used by State.
            String hasTelephone = "0";
            if (DeviceUtils2.hasTelephony(appContext)) {
                hasTelephone = "1";
            }
            addProperty(serializer, "DeviceInfo", "Phone", hasTelephone);
            String phoneNumber = DeviceUtils2.getPhoneNumber(appContext);
            // When the number is null or empty, the property is omitted entirely rather than
            // written as "".
            if( !TextUtils.isEmpty(phoneNumber) ) {
                addProperty(serializer, "DeviceInfo", "PhoneNumber", phoneNumber);
            }

            addProperty(serializer, "DeviceInfo", "MobileDataEnabled", (DeviceUtils.isMobileDataEnabled(appContext) ? "true" : "false"));
            addProperty(serializer, "DeviceInfo", "DataRoaming", (DeviceUtils.isDataRoamingEnabled(appContext) ? "true" : "false"));
            addProperty(serializer, "DeviceInfo", "AirplaneMode", (DeviceUtils.isAirplaneModeOn(appContext) ? "true" : "false"));
            addProperty(serializer, "DeviceInfo", "BluetoothEnabled", (DeviceUtils.isBluetoothOn(appContext) ? "true" : "false"));
            // Below API 28 this property is left out, so receivers have to treat its absence as
            // unknown, not as unrestricted.
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ) {
                addProperty(serializer, "DeviceInfo", "BackgroundRestricted", (DeviceUtils.isBackgroundRestricted(appContext) ? "true" : "false"));
            }
            addProperty(serializer, "DeviceInfo", "AOSP", (DeviceUtils3.isTestBuild() ? "true" : "false")); // Android Open Source Project
            addProperty(serializer, "DeviceInfo", "Launcher", PackageUtils.getDefaultLauncher(appContext));
            addProperty(serializer, "DeviceInfo", "AvailableFeatures", DeviceUtils.getSystemFeatures(appContext));

            // Re-reads the same default preferences file. The value is identical to the earlier
            // prefs.
            prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
            // 0 is written when no heartbeat has been recorded, so "0" means never rather than a
            // real timestamp.
            long lastHeartbeatCompletedTs = prefs.getLong("LastHeartbeatCompletedTime", 0);
            addProperty(serializer, "DeviceInfo", "LastHeartbeatTime", Long.toString(lastHeartbeatCompletedTs));


            addProperty(serializer, "Locale", "Language", Locale.getDefault().getLanguage());
            addProperty(serializer, "Locale", "Country", Locale.getDefault().getCountry());

            // The daylight-saving name while daylight time is in effect, for example "Pacific
            // Daylight Time" in summer and "Pacific Standard Time" in winter. Zones without
            // daylight saving give their standard name.
            addProperty(serializer, "TimeZone", "TimeZone", TimeZone.getDefault().getDisplayName(TimeZone.getDefault().inDaylightTime(new Date()), TimeZone.LONG));

            // Account Info
            PolicyEnforcer policyEnforcer = new PolicyEnforcer(appContext, false);
            // Each account group is written only when its lookup returns a non-empty string. A
            // device with no work accounts, for example, has no EMM property at all.
            String accounts = policyEnforcer.getAccountNamesByType("com.google");
            if (accounts != null && !accounts.isEmpty()) {
                addProperty(serializer, "AccountInfo", "Gmail", accounts);
            }
            accounts = policyEnforcer.getAccountNamesByType("com.google.work");
            if (accounts != null && !accounts.isEmpty()) {
                addProperty(serializer, "AccountInfo", "EMM", accounts);
            }
            accounts = policyEnforcer.getSyncableAccountNames();
            if (accounts != null && !accounts.isEmpty()) {
                addProperty(serializer, "AccountInfo", "ContactSyncable", accounts);
            }
            accounts = policyEnforcer.getNonGoogleAccountNames();
            if (accounts != null && !accounts.isEmpty()) {
                addProperty(serializer, "AccountInfo", "Other", accounts);
            }

            // Security Info

            addProperty(serializer, "SecurityInfo", "PasscodePresent", (DeviceUtils.isPasswordPresent(appContext) ? "true" : "false"));
            addProperty(serializer, "SecurityInfo", "ADBEnabled", (DeviceUtils.isAdbEnabled(appContext) ? "true" : "false"));
            addProperty(serializer, "SecurityInfo", "Sideloading", (DeviceUtils.isSideloadingEnabled(appContext) ? "true" : "false"));
            addProperty(serializer, "SecurityInfo", "DeviceEncrypted", (DeviceUtils.isDeviceEncrypted(appContext) ? "true" : "false"));
            addProperty(serializer, "SecurityInfo", "FactoryResetProtection(FRP)", DeviceUtils.getFactoryResetProtectionStatus(appContext));
            addProperty(serializer, "SecurityInfo", "SecurityLogging", DeviceUtils.getSecurityLoggingStatus(appContext));
            addProperty(serializer, "SecurityInfo", "ScreenCapture", DeviceUtils.getScreenCaptureStatus(appContext));
            // getPendingSystemUpdate exists only from API 26, so older devices get no
            // AvailableOSUpdates property. On newer devices it is "" unless the agent is device
            // owner and an update is pending.
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
                // Time the pending system update was received, if any
                String availableOSUpdates = "";
                if( DeviceAdminHelper.isDeviceOwner(appContext) ) {
                    DevicePolicyManager dpm = (DevicePolicyManager) appContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
                    SystemUpdateInfo updateInfo = dpm.getPendingSystemUpdate(DeviceAdminPolicy.getComponentName(appContext));
                    if( updateInfo != null ) {
                        // Date.toString uses the default time zone and its fixed pattern, for
                        // example "Mon Jan 06 09:15:00 PST 2025". It is not an epoch value.
                        availableOSUpdates = new Date(updateInfo.getReceivedTime()).toString();
                    }
                }
                addProperty(serializer, "OSUpdate", "AvailableOSUpdates", availableOSUpdates);
            }
            // Stays "" when the agent is not device owner, no policy is set, or the type is none
            // of the three listed. Otherwise it is the constant's name, for example
            // "TYPE_POSTPONE".
            String updatePolicy = "";
            if( DeviceAdminHelper.isDeviceOwner(appContext) ) {
                DevicePolicyManager dpm = (DevicePolicyManager) appContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
                DeviceAdminPolicy.getComponentName(appContext);
                SystemUpdatePolicy systemUpdatePolicy = dpm.getSystemUpdatePolicy();
                if( systemUpdatePolicy != null ) {
                    switch (systemUpdatePolicy.getPolicyType()) {
                        case SystemUpdatePolicy.TYPE_INSTALL_AUTOMATIC:
                            updatePolicy = "TYPE_INSTALL_AUTOMATIC";
                            break;

                        case SystemUpdatePolicy.TYPE_INSTALL_WINDOWED:
                            updatePolicy = "TYPE_INSTALL_WINDOWED";
                            break;

                        case SystemUpdatePolicy.TYPE_POSTPONE:
                            updatePolicy = "TYPE_POSTPONE";
                            break;

                        default:
                            break;
                    }
                }
            }
            addProperty(serializer, "OSUpdate", "UpdatePolicy", updatePolicy);

            // Networking
            ConnectivityManager connManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A null active network, or one that is still connecting, gives "Offline". Any
            // connected type other than mobile or WiFi, such as Ethernet, gives "Other".
            NetworkInfo info = connManager.getActiveNetworkInfo();
            String connectivity = "Offline";
            if( info != null && info.isConnected()) {
                switch (info.getType()) {
                    case ConnectivityManager.TYPE_MOBILE:
                        Log.i("Network", "Connected to mobile data network");
                        connectivity = "Mobile";
                        break;

                    case ConnectivityManager.TYPE_WIFI:
                        Log.i("Network", "Connected to WiFi network");
                        connectivity = "WiFi";
                        break;

                    default:
                        Log.i("Network", "Other type of network connection");
                        connectivity = "Other";
                        break;
                }
            } else {
                Log.i("Network", "No network connection");
            }
            addProperty(serializer, "Networking", "Connectivity", connectivity);

            // Each of these networking properties is written only when its value is non-empty. The
            // getter is called once for the check and again for the value.
            if( !TextUtils.isEmpty(DeviceUtils.getHttpProxy(appContext)) ) {
                addProperty(serializer, "Networking", "GlobalProxy", DeviceUtils.getHttpProxy(appContext) );
            }
            if( !TextUtils.isEmpty(DeviceUtils.getGlobalPrivateDnsHost(appContext)) ) {
                addProperty(serializer, "Networking", "GlobalPrivateDnsHost", DeviceUtils.getGlobalPrivateDnsHost(appContext));
            }
            if( !TextUtils.isEmpty(DeviceUtils.getGlobalPrivateDnsMode(appContext)) ) {
                addProperty(serializer, "Networking", "GlobalPrivateDnsMode", DeviceUtils.getGlobalPrivateDnsMode(appContext));
            }
            if( !TextUtils.isEmpty(DeviceUtils.getNetworkLoggingStatus(appContext)) ) {
                addProperty(serializer, "Networking", "NetworkLoggingEnabled", DeviceUtils.getNetworkLoggingStatus(appContext));
            }

            // Raw HashMaps are iterated in unspecified order, so the order of properties within a
            // category can differ between runs. Only values that pass isValidValue are written,
            // each under its map key as the property name.
            HashMap tempMap = new HashMap();
            DeviceUtils2.collectTelephonyProps(appContext, tempMap);
            Iterator itr = tempMap.keySet().iterator();
            while (itr.hasNext()) {
                String key = (String) itr.next();
                String val = (String) tempMap.get(key);
                if(DeviceUtils3.isValidValue(val)) {
                    addProperty(serializer, "Telephony", key, val);
                }
            }
            // getOverrideApns returns its own map, which replaces tempMap before iteration.
            tempMap = DeviceUtils.getOverrideApns(appContext);
            itr = tempMap.keySet().iterator();
            while (itr.hasNext()) {
                String key = (String) itr.next();
                String val = (String) tempMap.get(key);
                if(DeviceUtils3.isValidValue(val)) {
                    addProperty(serializer, "APN", key, val);
                }
            }

            final String beaconName = prefs.getString("beaconname", "");
            // The DistractedDriving group appears only when a beacon name is stored. It then
            // reports whether outgoing calls and SMS are currently restricted for this user.
            if( beaconName != null && !beaconName.isEmpty() ) {
                addProperty(serializer, "DistractedDriving", "BeaconName", beaconName);
                final UserManager um = (UserManager) appContext.getSystemService(Context.USER_SERVICE);
                addProperty(serializer, "DistractedDriving", "Phone", um.hasUserRestriction(UserManager.DISALLOW_OUTGOING_CALLS) ? "Blocked" : "Unblocked");
                addProperty(serializer, "DistractedDriving", "SMS(Text)", um.hasUserRestriction(UserManager.DISALLOW_SMS) ? "Blocked" : "Unblocked");
            }

            final UserManager um = (UserManager) appContext.getSystemService(Context.USER_SERVICE);
            // Writes every restriction present in the bundle under its restriction key. Each value
            // is written as its toString form, for example "true" for a Boolean value.
            Bundle restrictions = um.getUserRestrictions();
            for(String key : restrictions.keySet()) {
                addProperty(serializer, "Restrictions", key, restrictions.get(key).toString());
            }

            // This instance is needed for getDeviceInfo, which is called on the instance. The
            // other getters below are called statically.
            DeviceUtils deviceUtils = new DeviceUtils(appContext);

            // Device info
            tempMap = new HashMap();
            deviceUtils.getDeviceInfo(tempMap);
            itr = tempMap.keySet().iterator();
            while (itr.hasNext()) {
                String key = (String) itr.next();
                String val = (String) tempMap.get(key);
                if( DeviceUtils3.isValidValue(val) ) {
                    addProperty(serializer, "DeviceInfo", key, val);
                }
            }

            // Network info
            DeviceUtils.getNetworkInfo(tempMap);
            itr = tempMap.keySet().iterator();
            while (itr.hasNext()) {
                String key = (String) itr.next();
                String val = (String) tempMap.get(key);
                if( DeviceUtils3.isValidValue(val) ) {
                    addProperty(serializer, "WiFiInfo", key, val);
                }
            }

            // Battery info
            DeviceUtils.getBatteryInfo(tempMap);
            itr = tempMap.keySet().iterator();
            while (itr.hasNext()) {
                String key = (String) itr.next();
                String val = (String) tempMap.get(key);
                if( DeviceUtils3.isValidValue(val) ) {
                    addProperty(serializer, "BatteryInfo", key, val);
                    // The battery level is also copied into DeviceInfo, matching the key
                    // case-insensitively. A key "level" with "85" yields both BatteryInfo/level=85
                    // and DeviceInfo/BatteryLevel=85.
                    if(key.equalsIgnoreCase("level")) {
                        addProperty(serializer, "DeviceInfo", "BatteryLevel", val);
                    }
                }
            }

            // Memory info
            deviceUtils = new DeviceUtils(appContext);
            DeviceUtils.getMemoryInfo(tempMap);
            itr = tempMap.keySet().iterator();
            while (itr.hasNext()) {
                String key = (String) itr.next();
                String val = (String) tempMap.get(key);
                if( DeviceUtils3.isValidValue(val) ) {
                    addProperty(serializer, "MemoryInfo", key, val);
                }
            }

            // Storage info
            deviceUtils = new DeviceUtils(appContext);
            DeviceUtils.getStorageInfo(tempMap);
            itr = tempMap.keySet().iterator();
            while (itr.hasNext()) {
                String key = (String) itr.next();
                String val = (String) tempMap.get(key);
                if( DeviceUtils3.isValidValue(val) ) {
                    addProperty(serializer, "StorageInfo", key, val);
                }
            }

            // Usage info
            collectUsageInfo(appContext, tempMap);
            itr = tempMap.keySet().iterator();
            while (itr.hasNext()) {
                String key = (String) itr.next();
                String val = (String) tempMap.get(key);
                if( DeviceUtils3.isValidValue(val) ) {
                    addProperty(serializer, "Usage", key, val);
                }
            }

            // Closing properties here makes runningapps a sibling under propertyblob rather than a
            // child of properties.
            serializer.endTag("", "properties");

            // Running apps data
            ArrayList<StringPair> runningApps = getRunningAppInfos(appContext);
            serializer.startTag("", "runningapps");
            serializer.attribute("", "productid", "YOUR-PRODUCT-ID");
            serializer.attribute("", "productname", "Acme Device Agent");
            for(StringPair runningApp : runningApps) {
                serializer.startTag("", "property");
                addStringAttribute(serializer, "name", runningApp.first);
                addStringAttribute(serializer, "packagename", runningApp.second);
                serializer.endTag("", "property");
            }
            serializer.endTag("", "runningapps");

            serializer.endTag("", "propertyblob");
            serializer.endDocument();
        }
        catch(Throwable tr) {
            Log.e("CollectProperties", tr.toString());
            AgentLogger.logAndUpload(appContext, "Device property collection failed. error: " + tr.toString());
            new AgentTask(new PolicyEnforcer(appContext, false), 1).execute(
                    "Device property collection failed. error: " + tr.toString(),
                    DeviceUtils3.stackTraceToString(tr) + " propsblob=" + writer.toString());
        }

        return writer.toString();
    }

    // Launchable installed application info

    public static ArrayList<AppInfo> getLaunchableApps() {
        ArrayList<AppInfo> appInfos = new ArrayList<AppInfo>();
        PackageManager pm = appContext.getPackageManager();

        List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_DISABLED_COMPONENTS | PackageManager.GET_UNINSTALLED_PACKAGES);
        for (ApplicationInfo packageInfo : packages) {
            try {
                // Package has a launch entry point, or is the system phone app
                if (appContext.getPackageManager().getLaunchIntentForPackage(packageInfo.packageName) != null
                        || ( ((packageInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM) && packageInfo.packageName.equalsIgnoreCase("com.android.phone") ) ) {

                    AppInfo aInfo = new AppInfo();
                    aInfo.targetSdkVersion = packageInfo.targetSdkVersion;
                    aInfo.packageName = packageInfo.packageName;
                    // The label defaults to "" so a loadLabel failure still keeps the app in the
                    // list.
                    aInfo.label = "";
                    try {
                        aInfo.label = packageInfo.loadLabel(appContext.getPackageManager()).toString();
                    }
                    catch(Throwable tr) {
                        tr.printStackTrace();
                    }

                    // "1" for system apps and "2" for all others, the same coding as the device
                    // State property.
                    aInfo.systemStatus = ((packageInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM) ? "1" : "2";
                    // A side effect of listing: handleHiddenPackage runs for every package flagged
                    // as installed that passes the filter above.
                    if( (packageInfo.flags & ApplicationInfo.FLAG_INSTALLED) != 0) {
                        DeviceAdminHelper.handleHiddenPackage(appContext, packageInfo.packageName);
                    }
                    // If this lookup throws, the outer catch drops the app entirely, even though
                    // its other fields are already set.
                    PackageInfo pInfo = pm.getPackageInfo(packageInfo.packageName, PackageManager.GET_META_DATA);
                    if (pInfo != null) {
                        aInfo.versionName = pInfo.versionName;
                        aInfo.uid = pInfo.applicationInfo.uid;
                    }

                    // The size is the byte length of the base APK at sourceDir only. File.length()
                    // gives 0 when the file is missing or unreadable.
                    File f = new File(packageInfo.sourceDir);
                    aInfo.size = String.valueOf(f.length());
                    // getPermissionsCode fetches every installed package with its permissions, so
                    // this call repeats a full package scan once per listed app.
                    aInfo.permissions = getPermissionsCode(appContext, packageInfo.packageName);
                    appInfos.add(aInfo);
                }
            } catch (Throwable tr) {
                tr.printStackTrace();
            }
        }

        return appInfos;
    }

    // Running application info
    public static ArrayList<StringPair> getRunningAppInfos(Context context) {
        ArrayList runningApps = new ArrayList<StringPair>();
        PackageManager pm = context.getPackageManager();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> mAppProcessInfo = am.getRunningTasks(Integer.MAX_VALUE);

        for (Iterator<ActivityManager.RunningTaskInfo> mIterator = mAppProcessInfo.iterator(); mIterator.hasNext(); ) {
            StringPair pair = new StringPair();
            ActivityManager.RunningTaskInfo processInfo = mIterator.next();
            // The base activity's package identifies the task. Two tasks from the same app produce
            // two pairs with the same package.
            String name = processInfo.baseActivity.getPackageName();
            pair.second = name;

            String label = "";

            // Get app name (label) from package name
            name = pair.second;
            try {
                // Looks up the label by scanning every installed application for a
                // case-insensitive package match. The label stays "" when nothing matches or the
                // lookup throws.
                List<ApplicationInfo> installedApps = context.getPackageManager().getInstalledApplications(0);
                for (ApplicationInfo applicationInfo : installedApps) {
                    if( name.compareToIgnoreCase(applicationInfo.packageName) == 0) {
                        label = context.getPackageManager().getApplicationLabel(applicationInfo).toString();
                        break;
                    }
                }
            } catch (Exception ex) {
                Log.e("AppNameFromPackageName", ex.toString());
            }

            pair.first = label;
            runningApps.add(pair);
        }

        return runningApps;
    }

    // Usage monitoring
    public static void collectUsageInfo(Context context, HashMap<String, String> detailsMap) {
        try {
            detailsMap.clear();

            long bytesSent = PackageUtils.getMobileTxSince(context, PackageUtils.getStartOfMonthMillis());
            detailsMap.put("BytesSentCellular", Long.toString(bytesSent));
            long bytesReceived = PackageUtils.getMobileRxSince(context, PackageUtils.getStartOfMonthMillis());
            detailsMap.put("BytesReceivedCellular", Long.toString(bytesReceived));

            // -1 marks a failed WiFi query. If querySummaryForUser throws RemoteException, the
            // value written is "-1", for example "BytesSentWiFi"="-1".
            bytesSent = -1;
            bytesReceived = -1;
            NetworkStats.Bucket bucket;

            long millis = PackageUtils.getStartOfMonthMillis();
            NetworkStatsManager networkStatsManager = (NetworkStatsManager) context.getApplicationContext().getSystemService(Context.NETWORK_STATS_SERVICE);
            try {
                // For WiFi the subscriber id is passed as "". The summary covers all apps of the
                // user over the period, and only the transmitted bytes are taken from this bucket.
                bucket = networkStatsManager.querySummaryForUser(ConnectivityManager.TYPE_WIFI, "", millis, System.currentTimeMillis());
                bytesSent = bucket.getTxBytes();
            } catch (RemoteException ex) {
            }
            detailsMap.put("BytesSentWiFi", Long.toString(bytesSent));

            millis = PackageUtils.getStartOfMonthMillis();
            networkStatsManager = (NetworkStatsManager) context.getApplicationContext().getSystemService(Context.NETWORK_STATS_SERVICE);
            try {
                // The same WiFi query is repeated for the received byte count.
                bucket = networkStatsManager.querySummaryForUser(ConnectivityManager.TYPE_WIFI, "", millis, System.currentTimeMillis());
                bytesReceived = bucket.getRxBytes();
            } catch (RemoteException ex) {
            }
            detailsMap.put("BytesReceivedWiFi", Long.toString(bytesReceived));
        }
        catch(Throwable tr) {
            Log.e("getDataUsageInfo", "getUsageInfo failed. error: " + tr);
        }
    }

    /**
     * Builds a comma-separated list of indexes into CustomerIdProvider.PERMISSION_NAMES, one per
     * permission the package requests, with a leading and a trailing comma. A permission not found
     * in the list is written as -1. For example, requests matching indexes 5 and 12 plus one
     * unknown permission give ",5,12,-1,". The result is "" when the package is not installed,
     * requests nothing, or any step throws. The codes are array positions, so reordering or
     * inserting entries in PERMISSION_NAMES changes what every code means to the receiver.
     */
    public static String getPermissionsCode(Context context, String packageName) {
        try {
            StringBuffer sb = new StringBuffer();

            PackageManager mPm = context.getPackageManager();
            // Fetches every installed package with its requested permissions and then looks for
            // the one whose name matches case-insensitively.
            List<PackageInfo> pinfo = mPm.getInstalledPackages(PackageManager.GET_PERMISSIONS);
            for (int i = 0; i < pinfo.size(); i++) {
                PackageInfo pInfo = pinfo.get(i);
                String packName = pInfo.packageName;

                if (packName.compareToIgnoreCase(packageName) != 0)
                    continue;

                String[] reqPermission = pInfo.requestedPermissions;
                // Only the leading comma is written here, and each code adds its own trailing
                // comma. A package with no requested permissions leaves sb empty, which gives "".
                if (reqPermission != null) {
                    sb.append(",");
                    for (int j = 0; j < reqPermission.length; j++) {
                        String perm = reqPermission[j];

                        // Index of the permission in the known permission list
                        int permCode = -1;
                        // Checks positions 0 to 394 of PERMISSION_NAMES and stops at the first
                        // case-insensitive match. If a name appears twice, the later position is
                        // never used.
                        for (int k = 0; k < 395; k++) {
                            if (CustomerIdProvider.PERMISSION_NAMES[k].compareToIgnoreCase(perm) == 0) {
                                permCode = k;
                                break;
                            }
                        }

                        if (permCode != -1)
                            sb.append(permCode);
                        else
                            sb.append("-1");
                        sb.append(",");
                    }

                }

                // Stops after the first matching package, whether or not it requested anything, so
                // later packages are not examined.
                break;
            }

            return sb.toString();
        }
        catch(Throwable tr) {
            Log.e("getPermission", tr.toString());
        }

        return "";
    }

}
