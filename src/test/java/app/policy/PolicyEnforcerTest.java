/*
 * Drives the policy enforcer through heartbeats and checks the results on the device: setUp starts
 * the server with StandInSupport.start and makes the app's admin component device owner, each test
 * sends one or more heartbeats whose rows form the server's policy set, and tearDown stops the
 * server. Assertions read the outcome from DevicePolicyManager, UserManager, AudioManager, the
 * default shared preferences and the calls the server recorded. Many tests send a second heartbeat
 * that switches part of a section off and check that its effect is undone. install adds packages
 * the policies name, and recordOverrideApns wraps the policy service to capture override APNs.
 */
package app.policy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.admin.DevicePolicyManager;
import android.app.admin.SystemUpdatePolicy;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.UserManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.telephony.data.ApnSetting;

import agentservice.AgentServiceStandIn;
import agentservice.StandInSupport;

import androidx.appcompat.widget.HeartbeatManager;

import app.common.PolicyStore;

import com.zenroren.device.admin.DeviceAdminPolicy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The policy sections of enforceAllPolicies, each as the server's policy set brings it with a
 * heartbeat to a device whose owner the app is.
 */
@RunWith(RobolectricTestRunner.class)
public class PolicyEnforcerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final DevicePolicyManager dpm = context.getSystemService(DevicePolicyManager.class);
    private final UserManager users = context.getSystemService(UserManager.class);
    /**
     * The component made device owner in setUp and passed as admin to the policy queries below.
     */
    private final ComponentName admin = DeviceAdminPolicy.getComponentName(context);
    /**
     * A fresh server per test, started in setUp and stopped in tearDown.
     */
    private AgentServiceStandIn server;

    @Before
    public void setUp() throws Exception {
        server = StandInSupport.start(context);
        // Set before any test runs, so each heartbeat is enforced on a device owned by the app.
        shadowOf(dpm).setDeviceOwner(admin);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Rows are read as section, key, value triples, for example App Restriction, DISALLOW_SMS, 1;
     * aHeartbeatThatFailsKeepsThePolicySet reads one back from PolicyStore by section and key.
     */
    private void heartbeat(String... rows) throws Exception {
        StandInSupport.heartbeat(context, server, rows);
    }

    @Test
    public void restrictionsComeWithTheHeartbeatAndAllGoWhenTheSectionIsSwitchedOff() throws Exception {
        heartbeat("App Restriction", "Enable", "1", "App Restriction", "DISALLOW_SMS", "1",
                "App Restriction", "DISALLOW_CONFIG_WIFI", "1", "App Restriction", "setCameraDisabled", "1",
                "App Restriction", "setAutoTimeRequired", "1");
        assertTrue(users.hasUserRestriction(UserManager.DISALLOW_SMS));
        assertTrue(users.hasUserRestriction(UserManager.DISALLOW_CONFIG_WIFI));
        // DISALLOW_FUN was not in the set, so only the listed restrictions are applied.
        assertFalse(users.hasUserRestriction(UserManager.DISALLOW_FUN));
        assertTrue(dpm.getCameraDisabled(admin));
        // setAutoTimeRequired at 1 shows up as auto time being enabled for the admin.
        assertTrue(dpm.getAutoTimeEnabled(admin));

        // Only the Enable row is sent, with 0, yet both restrictions it had listed are expected to
        // be lifted.
        heartbeat("App Restriction", "Enable", "0");
        assertFalse(users.hasUserRestriction(UserManager.DISALLOW_SMS));
        assertFalse(users.hasUserRestriction(UserManager.DISALLOW_CONFIG_WIFI));
    }

    @Test
    public void theBluetoothSettingsRestrictionSwitchesBluetoothOnFirst() throws Exception {
        // This host's PackageManager holds what the manifest asks for as granted (the device owner
        // grants itself its runtime permissions), but the app's own permission check doesn't follow it.
        String connect = android.Manifest.permission.BLUETOOTH_CONNECT;
        // Copies the grant into the application's own permission state only when the
        // PackageManager already reports it, so both checks agree.
        if (context.getPackageManager().checkPermission(connect, context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(connect);
        }
        // Bluetooth starts off, so the assertion after the heartbeat shows that the enforcer
        // switched it on.
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());

        heartbeat("App Restriction", "Enable", "1", "App Restriction", "DISALLOW_CONFIG_BLUETOOTH", "1");
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertTrue(users.hasUserRestriction(UserManager.DISALLOW_CONFIG_BLUETOOTH));
    }

    @Test
    public void aHeartbeatThatFailsKeepsThePolicySet() throws Exception {
        heartbeat("App Restriction", "Enable", "1", "App Restriction", "DISALLOW_SMS", "1");
        // With the server stopped, the next heartbeat cannot reach it.
        server.stop();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The completion time before the failing heartbeat; the wait below ends once a different
        // one is stored.
        long last = preferences.getLong("LastHeartbeatCompletedTime", 0);
        new HeartbeatManager(4).startHeartbeat(context, "Test", true, false);
        StandInSupport.until(() -> preferences.getLong("LastHeartbeatCompletedTime", 0) != last);
        // The restriction and the stored row from the earlier heartbeat both outlast the failed
        // one.
        assertTrue(users.hasUserRestriction(UserManager.DISALLOW_SMS));
        assertEquals("1", new PolicyStore(context).getString("App Restriction", "DISALLOW_SMS"));
    }

    @Test
    public void kioskLocksTaskToTheAllowedAppsAndUnlocksWhenLockTaskIsSwitchedOff() throws Exception {
        // Notifications at 0 leaves the notifications feature out of the lock task features
        // asserted below.
        heartbeat("Kiosk Mode", "Enable", "1", "Kiosk Mode", "enableLockTaskMode", "1", "Kiosk Mode", "Notifications", "0",
                "AppManagement Policy", "AllowedAppList", "Maps;com.example.maps|broken", "Kiosk Mode", "setStatusBarDisabled", "1",
                "Kiosk Mode", "KeyguardAllowAllFeatures", "1", "Kiosk Mode", "KeyguardCamera", "0",
                "Kiosk Mode", "stay_on_while_plugged_in", "1");
        // From the allowed list only com.example.maps is taken: the Maps label is dropped and the
        // entry broken yields no package, and com.zenroren.appmanager and the app's own package
        // follow it.
        assertArrayEquals(new String[]{"com.example.maps", "com.zenroren.appmanager", context.getPackageName()},
                dpm.getLockTaskPackages(admin));
        assertEquals(DevicePolicyManager.LOCK_TASK_FEATURE_HOME | DevicePolicyManager.LOCK_TASK_FEATURE_OVERVIEW
                | DevicePolicyManager.LOCK_TASK_FEATURE_GLOBAL_ACTIONS | DevicePolicyManager.LOCK_TASK_FEATURE_SYSTEM_INFO,
                dpm.getLockTaskFeatures(admin));
        // With all keyguard features allowed and KeyguardCamera at 0, only the secure camera is
        // disabled.
        assertEquals(DevicePolicyManager.KEYGUARD_DISABLE_SECURE_CAMERA, dpm.getKeyguardDisabledFeatures(admin));

        // Switching lock task off empties the package list, and KeyguardAllowAllFeatures at 0
        // disables every keyguard feature.
        heartbeat("Kiosk Mode", "enableLockTaskMode", "0", "Kiosk Mode", "KeyguardAllowAllFeatures", "0");
        assertEquals(0, dpm.getLockTaskPackages(admin).length);
        assertEquals(DevicePolicyManager.KEYGUARD_DISABLE_FEATURES_ALL, dpm.getKeyguardDisabledFeatures(admin));
    }

    @Test
    public void appManagementRestrictsAndHidesAppsSetsManagedPlayAndGrantsPermissions() throws Exception {
        // Installs the game so the blacklist has a package to hide.
        install("com.example.game");
        // The Play Store restrictions are expected to allow this account's name.
        shadowOf(AccountManager.get(context)).addAccount(new Account("work@example.com", "com.google.work"));
        heartbeat("App Management", "Enable", "1", "App Management", "DISALLOW_INSTALL_APPS", "1",
                "App Management", "appBlackList", "Game;com.example.game", "App Management", "EnableManagedPlaystore", "1",
                "App Management", "afwProductSet", "whitelist", "App Management", "afwWhitelist", "com.example.maps",
                "App Management", "afwAutoInstallApp", "1", "Permission Policy", "Enable", "1",
                "Permission Policy", "setPermissionPolicy", "2",
                "Permission Policy", "appPermList", "p:android.permission.CAMERA;com.example.game;1");
        assertTrue(users.hasUserRestriction(UserManager.DISALLOW_INSTALL_APPS));
        assertTrue(dpm.isApplicationHidden(admin, "com.example.game"));
        assertEquals("work@example.com", dpm.getApplicationRestrictions(admin, "com.android.vending").getString("allowed_accounts"));
        // The setPermissionPolicy value 2 equals PERMISSION_POLICY_AUTO_DENY.
        assertEquals(DevicePolicyManager.PERMISSION_POLICY_AUTO_DENY, dpm.getPermissionPolicy(admin));
        // The appPermList entry names the CAMERA permission, the game and 1, which the assertion
        // reads as granted.
        assertEquals(DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED,
                dpm.getPermissionGrantState(admin, "com.example.game", "android.permission.CAMERA"));
        // The managed Play settings also go to the server, as one afwSetProductSet call carrying
        // the product set and the allowed list.
        Map<String, String> productSet = StandInSupport.await(server, "afwSetProductSet", 1).get(0).params;
        assertEquals("whitelist", productSet.get("productset"));
        assertEquals("com.example.maps", productSet.get("whitelist"));
        assertEquals(1, StandInSupport.await(server, "afwAutoInstallApps", 1).size());

        // An empty appBlackList unhides the game, and DISALLOW_INSTALL_APPS at 0 lifts that
        // restriction.
        heartbeat("App Management", "DISALLOW_INSTALL_APPS", "0", "App Management", "appBlackList", "");
        assertFalse(users.hasUserRestriction(UserManager.DISALLOW_INSTALL_APPS));
        assertFalse(dpm.isApplicationHidden(admin, "com.example.game"));
    }

    @Test
    public void networkingApnAndVpnAreAppliedAndTheVpnLockdownGoesWhenSwitchedOff() throws Exception {
        heartbeat("Networking", "EnableGlobalProxy", "1", "Networking", "ProxyServer", "proxy.example",
                "Networking", "PortNumber", "3128", "Agent Policy", "EnableNetworkLog", "1", "APN", "Enable", "1",
                "APN", "EntryName", "Corp", "APN", "ApnName", "corpapn", "APN", "Mcc", "310", "APN", "Mnc", "260",
                "APN", "Mmsc", "http://mmsc.example", "VPN", "EnableLockdown", "1", "VPN", "PackageName", "com.example.vpn");
        // With EnableNetworkLog on, adding the override APN is logged to the server exactly once.
        assertTrue(StandInSupport.await(server, "LogAgent", 1).get(0).toString().contains("Successfully inserted an override APN"));
        assertEquals(1, server.calls("LogAgent").size());
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The lockdown choice is mirrored in this preference.
        assertTrue(preferences.getBoolean("policy-VPN-EnableLockdown", false));

        heartbeat("VPN", "EnableLockdown", "0");
        // A default of true means the check passes only if false was written when lockdown was
        // switched off.
        assertFalse(preferences.getBoolean("policy-VPN-EnableLockdown", true));
    }

    /** The override APNs the app adds, kept as the platform's device policy service gets them. */
    private List<ApnSetting> recordOverrideApns() throws Exception {
        List<ApnSetting> added = new ArrayList<>();
        // Keeps the original service so that every call can still be forwarded to it.
        Object service = ReflectionHelpers.getField(dpm, "mService");
        Class<?> type = Class.forName("android.app.admin.IDevicePolicyManager");
        // Swaps in a dynamic proxy over IDevicePolicyManager; only calls made through dpm after
        // this point pass through it, so call this before the heartbeat.
        ReflectionHelpers.setField(dpm, "mService", Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (method.getName().equals("addOverrideApn")) {
                // The second argument is the ApnSetting the app built, recorded before the call
                // goes on.
                added.add((ApnSetting) args[1]);
            }
            // Forwarding keeps every other policy call working as before.
            return method.invoke(service, args);
        }));
        return added;
    }

    @Test
    public void anApnWithoutMccAndMncTargetsTheSimsNetwork() throws Exception {
        // Only the SIM operator is given; the APN rows below carry no Mcc or Mnc.
        shadowOf(context.getSystemService(TelephonyManager.class)).setSimOperator("310260");
        List<ApnSetting> added = recordOverrideApns();
        heartbeat("APN", "Enable", "1", "APN", "EntryName", "Corp", "APN", "ApnName", "corpapn");
        // The operator numeric comes out as the SIM operator string 310260, unchanged.
        assertEquals("310260", added.get(0).getOperatorNumeric());
    }

    @Test
    public void anApnSwitchedOffAndOnAgainIsAppliedAgain() throws Exception {
        List<ApnSetting> added = recordOverrideApns();
        heartbeat("APN", "Enable", "1", "APN", "EntryName", "Corp", "APN", "ApnName", "corpapn", "APN", "Mcc", "310", "APN", "Mnc", "260");
        heartbeat("APN", "Enable", "0");
        heartbeat("APN", "Enable", "1");
        // Exactly two additions over three heartbeats, though the third sends only the Enable row.
        assertEquals(2, added.size());
    }

    @Test
    public void chromeAndWorkProfileAreConfiguredAndTheWorkProfileRestrictionGoesWhenSwitchedOff() throws Exception {
        // Installs the mail app so that the work app list has a package to enable.
        install("com.example.mail");
        heartbeat("Chrome Browser", "Enable", "1", "Chrome Browser", "EnableBlacklist", "1",
                "Chrome Browser", "BlockedSiteList", "[\"example.com\"]", "Chrome Browser", "HomepageLocation", "https://intranet.example",
                "Managed WorkProfile", "Enable", "1", "Managed WorkProfile", "DISALLOW_CROSS_PROFILE_COPY_PASTE", "1",
                "Managed WorkProfile", "workAppList", "Mail;com.example.mail");
        Bundle chrome = dpm.getApplicationRestrictions(admin, "com.android.chrome");
        // The blocked site list reaches Chrome as given under URLBlocklist, and HomepageLocation
        // lands under NewTabPageLocation.
        assertEquals("[\"example.com\"]", chrome.getString("URLBlocklist"));
        assertEquals("https://intranet.example", chrome.getString("NewTabPageLocation"));
        assertTrue(users.hasUserRestriction(UserManager.DISALLOW_CROSS_PROFILE_COPY_PASTE));
        // The workAppList entry Mail;com.example.mail is enabled as a system app by its package
        // name.
        assertTrue(shadowOf(dpm).wasSystemAppEnabled("com.example.mail"));

        heartbeat("Managed WorkProfile", "DISALLOW_CROSS_PROFILE_COPY_PASTE", "0");
        assertFalse(users.hasUserRestriction(UserManager.DISALLOW_CROSS_PROFILE_COPY_PASTE));
    }

    @Test
    public void supportMessagesUpdateWindowAndVolumesAreSetAndTheUpdatePolicyGoesWhenSwitchedOff() throws Exception {
        heartbeat("Misc Policy", "Enable", "1", "Misc Policy", "setShortSupportMessage", "Ask IT",
                "Misc Policy", "setLongSupportMessage", "Call IT on 100", "Misc Policy", "setDeviceOwnerLockScreenInfo", "ACME",
                "System Update", "Enable", "1", "System Update", "UpdatePolicy", "2:60:120",
                "EFRP", "Enable", "1", "EFRP", "Accounts", "[{\"AccountId\":\"1234\"}]",
                "Settings", "Enable", "1", "Settings", "MusicVolume", "5", "Settings", "AlarmVolume", "3");
        assertEquals("Ask IT", dpm.getShortSupportMessage(admin).toString());
        assertEquals("Call IT on 100", dpm.getLongSupportMessage(admin).toString());
        // UpdatePolicy 2:60:120 gives a windowed install policy whose window starts at 60.
        assertEquals(SystemUpdatePolicy.TYPE_INSTALL_WINDOWED, dpm.getSystemUpdatePolicy().getPolicyType());
        assertEquals(60, dpm.getSystemUpdatePolicy().getInstallWindowStart());
        AudioManager audio = context.getSystemService(AudioManager.class);
        // Each volume row sets its own stream: MusicVolume the music stream and AlarmVolume the
        // alarm stream.
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        // No EnableNetworkLog row here, so nothing is logged to the server, unlike in the
        // networking test.
        assertEquals(0, server.calls("LogAgent").size());

        heartbeat("System Update", "Enable", "0");
        // Switching the section off clears the system update policy altogether.
        assertNull(dpm.getSystemUpdatePolicy());
    }

    @Test
    public void aMalformedValueTakesItsSectionsErrorPathAndTheOtherSectionsStillRun() throws Exception {
        // auto is not a number, so the setPermissionPolicy value fails to parse.
        heartbeat("Permission Policy", "Enable", "1", "Permission Policy", "setPermissionPolicy", "auto",
                "Misc Policy", "Enable", "1", "Misc Policy", "setShortSupportMessage", "Ask IT");
        // The failure is reported twice: as an error naming enforcePermissionPolicy and the
        // NumberFormatException, and as an agent log entry.
        assertTrue(StandInSupport.await(server, "LogError", 1).get(0).toString()
                .contains("enforcePermissionPolicy(afw) failed. error: java.lang.NumberFormatException"));
        assertTrue(StandInSupport.await(server, "LogAgent", 1).get(0).toString().contains("enforce-permission-policy error"));
        // The Misc Policy section that follows still runs.
        assertEquals("Ask IT", dpm.getShortSupportMessage(admin).toString());
    }

    /**
     * Registers a package flagged as installed with the PackageManager shadow, so that policies
     * can find it by name.
     */
    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.flags = ApplicationInfo.FLAG_INSTALLED;
        shadowOf(context.getPackageManager()).installPackage(info);
    }
}
