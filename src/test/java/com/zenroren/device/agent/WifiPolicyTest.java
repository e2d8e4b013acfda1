/*
 * Checks that a Wi-Fi policy delivered with a heartbeat turns Wi-Fi on and adds the policy's
 * networks to the device's saved configurations. Each test starts the server through
 * StandInSupport and runs one heartbeat carrying a "WiFi Config" policy. The policy's WiFiSettings
 * value lists networks separated by "|", with each network's fields separated by ";". The server
 * is stopped in finally, and the WifiManager's configured networks are read afterwards.
 */
package com.zenroren.device.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import agentservice.AgentServiceStandIn;
import agentservice.StandInSupport;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WifiPolicyTest {
    @Test
    public void thePolicysNetworksComeWithTheHeartbeat() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        WifiManager wifi = context.getSystemService(WifiManager.class);
        // Wi-Fi is switched off first, so the later isWifiEnabled check shows that the policy
        // itself turned it on.
        wifi.setWifiEnabled(false);
        AgentServiceStandIn server = StandInSupport.start(context);
        try {
            StandInSupport.heartbeat(context, server, "WiFi Config", "WiFiSettings", "Office;WPA;secret123|Guest;Open");
        } finally {
            server.stop();
        }
        assertTrue(wifi.isWifiEnabled());
        // Networks are keyed by SSID, which keeps its surrounding double quotes, so Office is
        // looked up as "\"Office\""; a repeated SSID would collapse into one map entry.
        Map<String, WifiConfiguration> networks = new HashMap<>();
        for (WifiConfiguration network : wifi.getConfiguredNetworks()) {
            networks.put(network.SSID, network);
        }
        assertEquals(2, networks.size());
        assertEquals("\"secret123\"", networks.get("\"Office\"").preSharedKey);
        assertTrue(networks.get("\"Office\"").allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
        assertTrue(networks.get("\"Guest\"").allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
    }

    @Test
    public void aNetworkWithoutSecurityIsSkippedAndAHexLookingNameIsStillAName() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        WifiManager wifi = context.getSystemService(WifiManager.class);
        AgentServiceStandIn server = StandInSupport.start(context);
        try {
            // Lobby has no security field and is expected to be dropped, while CAFE, though it
            // could be read as hex digits, must come through as a quoted text SSID.
            StandInSupport.heartbeat(context, server, "WiFi Config", "WiFiSettings", "Lobby|CAFE;Open");
        } finally {
            server.stop();
        }
        assertEquals(1, wifi.getConfiguredNetworks().size());
        assertEquals("\"CAFE\"", wifi.getConfiguredNetworks().get(0).SSID);
    }
}
