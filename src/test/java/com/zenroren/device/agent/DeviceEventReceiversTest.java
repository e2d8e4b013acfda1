/*
 * Robolectric tests that send the broadcasts Android sends for battery, SIM, package-replaced and
 * Wi-Fi state changes, and check what the receivers upload and log. start launches a server and
 * stores the customer id. send delivers a broadcast and waits for the background uploads. After
 * each test, @After stops the server most recently started. The tests compare the uploaded events,
 * the Wi-Fi reports and the local activity log.
 */
package com.zenroren.device.agent;

import static com.zenroren.device.agent.TestSupport.drainBackground;
import static com.zenroren.device.agent.TestSupport.events;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import agentservice.AgentServiceStandIn;
import agentservice.StandInSupport;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

/** The receivers of device events, each with the broadcast Android sends. */
@RunWith(RobolectricTestRunner.class)
public class DeviceEventReceiversTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private AgentServiceStandIn server;

    AgentServiceStandIn start(String custId) throws Exception {
        server = StandInSupport.start(context);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("custid", custId).commit();
        return server;
    }

    /** Delivers the broadcast and waits for the uploads it started. */
    void send(Intent intent) throws InterruptedException {
        context.sendBroadcast(intent);
        drainBackground();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void lowBatteryIsAnEventForTheNamedCustomerAlsoAfterTheBatteryWasOkay() throws Exception {
        // The sticky battery state is read when the low-battery broadcast arrives: level 12 of
        // scale 100 gives "12.0%".
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 12).putExtra(BatteryManager.EXTRA_SCALE, 100));
        start("136640");
        // For this customer id, the low battery is only written to the activity log, and no event
        // is uploaded.
        send(new Intent(Intent.ACTION_BATTERY_LOW));
        assertEquals(Collections.emptyList(), events(server));
        assertEquals("Battery level is 12.0% on this device.", TestSupport.activityLog(context).get(0));
        // The first server is stopped here because start replaces the field, and @After stops only
        // the second server.
        server.stop();

        start("136641");
        send(new Intent(Intent.ACTION_BATTERY_LOW));
        send(new Intent(Intent.ACTION_BATTERY_OKAY));
        // Low, okay, low: the OKAY broadcast in between lets the second low be reported again, so
        // there are two identical events.
        send(new Intent(Intent.ACTION_BATTERY_LOW));
        assertEquals(Arrays.asList("BatteryLevelLow: Battery level is 12.0% on this device.",
                "BatteryLevelLow: Battery level is 12.0% on this device."), events(server));
    }

    @Test
    public void simAlertsAreSentOncePerKindAndAStateChangeWithoutStateIsIgnored() throws Exception {
        start("cust-9");
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        Intent simChanged = new Intent("android.intent.action.SIM_STATE_CHANGED");

        // A state change with no "ss" extra is ignored.
        send(simChanged);
        shadowOf(telephony).setSimSerialNumber("8901");
        send(new Intent(simChanged).putExtra("ss", "LOADED"));
        // The same serial loaded again adds no event. A new serial (8902) gives "changed", and
        // then an absent SIM gives "removed", for three events in all.
        send(new Intent(simChanged).putExtra("ss", "LOADED"));
        shadowOf(telephony).setSimSerialNumber("8902");
        send(new Intent(simChanged).putExtra("ss", "LOADED"));
        shadowOf(telephony).setSimSerialNumber(null);
        send(new Intent(simChanged).putExtra("ss", "ABSENT"));

        assertEquals(Arrays.asList("SIMChanged: The SIM card has been detected in the phone.",
                "SIMChanged: The SIM card has been changed in the phone.",
                "SIMChanged: The SIM card has been removed from the phone."), events(server));
    }

    @Test
    public void aSimRemovedAgainAfterItCameBackIsReportedAgain() throws Exception {
        start("cust-9");
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        Intent simChanged = new Intent("android.intent.action.SIM_STATE_CHANGED");
        // Two load-and-remove rounds give four events. The last is a second removal, which shows
        // that removals are not reported only once.
        for (int i = 0; i < 2; i++) {
            shadowOf(telephony).setSimSerialNumber("8901");
            send(new Intent(simChanged).putExtra("ss", "LOADED"));
            shadowOf(telephony).setSimSerialNumber(null);
            send(new Intent(simChanged).putExtra("ss", "ABSENT"));
        }
        assertEquals(4, events(server).size());
        assertEquals("SIMChanged: The SIM card has been removed from the phone.", events(server).get(3));
    }

    @Test
    public void aCheckFindsTheStoredSimRemoved() throws Exception {
        start("cust-9");
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The stored serial differs from the absent current SIM. checkSimChange is called
        // directly, not through a broadcast, so the test drains the background work itself.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("SimSerialNumber", "8901").commit();
        shadowOf(telephony).setSimSerialNumber(null);
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        SimMonitor.checkSimChange(context);
        drainBackground();
        assertEquals(Arrays.asList("SIMChanged: The SIM card has been removed from the phone."), events(server));
    }

    @Test
    public void anOsBuildChangeIsReportedOnceAndTheFirstBuildIsOnlyRecorded() throws Exception {
        start("cust-9");
        // The first build seen is only recorded. 1001 differs from it and is reported, and the
        // repeat of 1001 adds nothing, for one event.
        ShadowBuild.setVersionIncremental("1000");
        send(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        ShadowBuild.setVersionIncremental("1001");
        send(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        send(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));

        assertEquals(Arrays.asList("SystemUpdate: Android OS has been updated to build: 1001"), events(server));
    }

    @Test
    public void wifiOnSendsTheConnectionAndWifiOffTheDisconnection() throws Exception {
        start("cust-9");
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // An active, connected Wi-Fi network makes the enabled state send a connection report.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        // The SSID is quoted the way Android reports it, and the report and the log show it
        // without the quotes.
        shadowOf(wifi).setSSID("\"Office\"");
        shadowOf(wifi).setBSSID("00:11:22:33:44:55");
        shadowOf(wifi).setLinkSpeed(72);
        shadowOf(wifi).setFrequency(5180);
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifiManager).setConnectionInfo(wifi);
        // The scan result whose SSID and BSSID match the connection supplies the security, "WPA2
        // PSK". The link speed gives "72 Mbps", and the frequency 5180 gives "5 GHz".
        shadowOf(wifiManager).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("Office", "00:11:22:33:44:55", "[WPA2-PSK-CCMP][ESS]", -50, 5180)));

        Intent stateChanged = new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION);
        // A state change with no EXTRA_WIFI_STATE sends no report, so only two reports follow.
        send(stateChanged);
        send(new Intent(stateChanged).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        send(new Intent(stateChanged).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));

        List<AgentServiceStandIn.Call> reports = server.calls("UploadWiFiInfo");
        assertEquals(2, reports.size());
        Map<String, String> on = reports.get(0).params;
        assertEquals("1 Office WPA2 PSK 72 Mbps 5 GHz", on.get("connected") + " " + on.get("ssid") + " " + on.get("security") + " "
                + on.get("speed") + " " + on.get("band"));
        // The disconnection report has connected set to "2" and an empty SSID, while the
        // connection report had "1".
        assertEquals("2", reports.get(1).params.get("connected"));
        assertEquals("", reports.get(1).params.get("ssid"));
        assertEquals(Arrays.asList("Connected to WiFi: Office", "WiFi Disconnected"), TestSupport.activityLog(context));
    }
}
