/*
 * Robolectric tests for the receiver of the app's own command broadcasts: heartbeats, Wi-Fi
 * control and distracted-driving enforcement. Each test starts a fresh server before it runs and
 * stops it afterwards. It sends actions built from a shared prefix and waits for the background
 * work each broadcast starts. Results are read from the server's recorded calls, the activity log,
 * the content provider, the Wi-Fi and user-restriction state, and the replies broadcast to the app
 * manager.
 */
package com.zenroren.device.agent;

import static agentservice.StandInSupport.await;
import static com.zenroren.device.agent.TestSupport.drainBackground;
import static com.zenroren.device.agent.TestSupport.events;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.UserManager;
import android.preference.PreferenceManager;

import agentservice.AgentServiceStandIn;
import agentservice.StandInSupport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class CPBroadcastReceiverTest {
    /**
     * Each action name is this prefix followed by the action, for example
     * "com.zenroren.device.security.action.WIFI".
     */
    private static final String ACTION = "com.zenroren.device.security.";
    private final Application context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    private AgentServiceStandIn server;

    /**
     * drainBackground lets any assertion that follows see the work the receiver started off the
     * main thread.
     */
    void send(Intent intent) throws InterruptedException {
        context.sendBroadcast(intent);
        drainBackground();
    }

    /** The replies sent to the app manager so far. */
    List<String> replies() {
        // The shadow records every broadcast the app sent, including the test's own commands, so
        // only WIFI_MESSAGE intents are kept, in the order they were sent.
        List<String> replies = new ArrayList<>();
        for (Intent sent : shadowOf(context).getBroadcastIntents()) {
            if (sent.getAction().equals("com.zenroren.appmanager.action.WIFI_MESSAGE")) {
                replies.add(sent.getStringExtra("message"));
            }
        }
        return replies;
    }

    @Before
    public void start() throws Exception {
        server = StandInSupport.start(context);
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void aUserPresentHeartbeatsOnlyWhenTheLastHeartbeatIsHalfAnHourOld() throws Exception {
        // With no LastHeartbeatCompletedTime stored yet, the first unlock sends a heartbeat, and
        // it is marked on demand.
        send(new Intent(ACTION + "ACTION_USER_PRESENT").putExtra("source", "unlock"));
        AgentServiceStandIn.Call heartbeat = await(server, "HeartBeat", 1).get(0);
        // Joining the two parameters lets a single assertion check both the source and the
        // ondemand flag.
        assertEquals("unlock true", heartbeat.params.get("source") + " " + heartbeat.params.get("ondemand"));

        // Marking a heartbeat as completed just now puts the next unlock inside the waiting
        // window, so no second HeartBeat call follows.
        prefs.edit().putLong("LastHeartbeatCompletedTime", System.currentTimeMillis()).commit();
        send(new Intent(ACTION + "ACTION_USER_PRESENT").putExtra("source", "unlock"));
        assertEquals(1, server.calls("HeartBeat").size());
        // The unlock is logged both times, including the time no heartbeat was sent.
        assertEquals(2, TestSupport.activityLog(context).stream().filter("Device is active - unlock"::equals).count());
    }

    @Test
    public void aHeartbeatRequestSharesTheDeviceReportAndARootedDeviceIsReported() throws Exception {
        // Build tags of "test-keys", with jailbreak detection turned on, make the heartbeat report
        // the device as rooted.
        ShadowBuild.setTags("test-keys");
        prefs.edit().putBoolean("EnableJailbreakDetection", true).commit();

        send(new Intent(ACTION + "action.HEART_BEAT").putExtra("source", "console"));

        assertEquals("console", await(server, "HeartBeat", 1).get(0).params.get("source"));
        // The device report is read back through the content provider's row named DeviceInfo.
        // try-with-resources closes the cursor.
        try (Cursor shared = context.getContentResolver().query(MDMContentprovider.contentUri, new String[]{"value"},
                "name = ?", new String[]{"DeviceInfo"}, null)) {
            assertTrue(shared.moveToFirst());
            // The trailing newline makes the check match the whole value 1, not just a prefix of a
            // longer value.
            assertTrue(shared.getString(0).contains("DeviceRooted=1\n"));
        }
        // events(server) lists the uploaded events as "Type: text".
        assertTrue(events(server).contains("Jailbreak: The device security was compromised(jailbreak or rooted)"));
    }

    @Test
    public void wifiCommandsAreCarriedOutAndAnswered() throws Exception {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi starts enabled so that the effect of the disable command can be seen.
        wifi.setWifiEnabled(true);
        send(new Intent(ACTION + "action.WIFI").putExtra("state", "disable"));
        assertFalse(wifi.isWifiEnabled());
        send(new Intent(ACTION + "action.WIFI").putExtra("state", "enable"));
        assertTrue(wifi.isWifiEnabled());

        send(new Intent(ACTION + "action.WIFI_CONNECT").putExtra("ssid", "Office").putExtra("bssid", "00:11:22:33:44:55")
                .putExtra("security_type", "WPA2").putExtra("password", "secret"));
        // first of the last enabled network is the id of the configuration that the connect
        // command added.
        int networkId = shadowOf(wifi).getLastEnabledNetwork().first;
        // The SSID and the key are stored inside double quotes, the form WifiConfiguration uses
        // for text values.
        assertEquals("\"Office\"", shadowOf(wifi).getWifiConfiguration(networkId).SSID);
        assertEquals("\"secret\"", shadowOf(wifi).getWifiConfiguration(networkId).preSharedKey);

        // The connection info matches the SSID and BSSID of the disconnect command, so the saved
        // network is found and removed, leaving none.
        WifiInfo connected = ShadowWifiInfo.newInstance();
        shadowOf(connected).setSSID("Office");
        shadowOf(connected).setBSSID("00:11:22:33:44:55");
        shadowOf(wifi).setConnectionInfo(connected);
        send(new Intent(ACTION + "action.WIFI_DISCONNECT").putExtra("ssid", "Office").putExtra("bssid", "00:11:22:33:44:55"));
        assertEquals(0, wifi.getConfiguredNetworks().size());

        // There is one reply per command, in order, except for connect, which sends two: one for
        // enabling the network and one for reconnecting.
        assertEquals(Arrays.asList("Wifi disabled successfully", "Wifi enabled successfully",
                "WiFi enable network success, SSID: \"Office\"", "WiFi reconnect success, SSID: \"Office\"",
                "Disconnected To WiFi: Office"), replies());
    }

    @Test
    public void aDisconnectRemovesOnlyTheSavedNetworkOfTheConnection() throws Exception {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Two saved networks let the test show that only the connected one is removed.
        for (String ssid : new String[]{"\"Office\"", "\"Home\""}) {
            WifiConfiguration network = new WifiConfiguration();
            network.SSID = ssid;
            wifi.addNetwork(network);
        }
        WifiInfo connected = ShadowWifiInfo.newInstance();
        shadowOf(connected).setSSID("Office"); // getSSID quotes it, as Android does
        shadowOf(connected).setBSSID("00:11:22:33:44:55");
        shadowOf(wifi).setConnectionInfo(connected);

        send(new Intent(ACTION + "action.WIFI_DISCONNECT").putExtra("ssid", "Office").putExtra("bssid", "00:11:22:33:44:55"));
        assertEquals(1, wifi.getConfiguredNetworks().size());
        assertEquals("\"Home\"", wifi.getConfiguredNetworks().get(0).SSID);
    }

    @Test
    public void distractedDrivingIsEnforcedUnlessOverriddenAndRemoved() throws Exception {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // The admin component returned here is the one used to check whether the package is
        // suspended.
        ComponentName admin = TestSupport.becomeDeviceOwner(context);
        TestSupport.installApp(context, "com.example.chat", "Chat");
        TestSupport.putPolicy(context, "Distracted Driving", "DisablePhone", "1");
        TestSupport.putPolicy(context, "Distracted Driving", "DisableSMS", "1");
        // The app is added both by label and by package, and the package is what ends up
        // suspended.
        TestSupport.putPolicy(context, "Distracted Driving", "suspendAppList", "Chat;com.example.chat");
        UserManager users = (UserManager) context.getSystemService(Context.USER_SERVICE);
        Intent enforce = new Intent(ACTION + "action.DD_ENFORCE");

        // An intent with no Enforce extra changes nothing and writes nothing to the log, since the
        // log later holds only the override entry.
        send(enforce);
        // Override wins over Enforce: the change is logged with the requester, and no restriction
        // is set.
        send(new Intent(enforce).putExtra("Enforce", true).putExtra("Override", true).putExtra("Requester", "boss"));
        assertEquals(Arrays.asList("DD policies are not enforced, override is on. Requested by: boss"), TestSupport.activityLog(context));
        assertFalse(users.hasUserRestriction(UserManager.DISALLOW_SMS));

        // Without an override, enforcing at a speed of 20.0 blocks calls and SMS, suspends the
        // package and turns on DriveSafeEnabled.
        send(new Intent(enforce).putExtra("Enforce", true).putExtra("Speed", 20.0));
        assertTrue(users.hasUserRestriction(UserManager.DISALLOW_OUTGOING_CALLS) && users.hasUserRestriction(UserManager.DISALLOW_SMS));
        assertTrue(dpm.isPackageSuspended(admin, "com.example.chat"));
        // The default of false means the stored value must actually be true.
        assertTrue(prefs.getBoolean("DriveSafeEnabled", false));
        // the app asked Play services for the vehicle transitions
        assertNotNull(PendingIntent.getBroadcast(context, 0, new Intent("com.zenroren.device.transition.action.PROCESS_UPDATES")
                .setPackage(context.getPackageName()), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE));

        // Turning enforcement off through an override undoes every step and uploads an event
        // naming the requester.
        send(new Intent(enforce).putExtra("Enforce", false).putExtra("Override", true).putExtra("Requester", "boss"));
        assertFalse(users.hasUserRestriction(UserManager.DISALLOW_OUTGOING_CALLS) || users.hasUserRestriction(UserManager.DISALLOW_SMS));
        assertFalse(dpm.isPackageSuspended(admin, "com.example.chat"));
        // The default of true means this passes only if the key is stored as false.
        assertFalse(prefs.getBoolean("DriveSafeEnabled", true));
        assertTrue(await(server, "UploadEvent", 1).get(0).params.get("eventdata").startsWith("The policy override was requested by : boss"));
    }
}
