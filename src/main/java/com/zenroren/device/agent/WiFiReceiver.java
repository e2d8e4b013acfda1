/*
 * Reports WiFi state changes to the server. On WIFI_STATE_CHANGED_ACTION it handles two states.
 * When WiFi is disabled it logs a disconnect and, if another network is still up, sends a
 * disconnected record. When it is enabled it checks step by step for an active, connected WiFi
 * network with a readable SSID, then logs the connection and sends its details. Both records go to
 * AgentTask mode 5 as seven strings in the same order, the first being 1 for connected and 2 for
 * disconnected. Other states, and any failed check, send nothing.
 */
package com.zenroren.device.agent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;
import android.util.Log;

import androidx.core.content.ContextCompat;

import app.agentutil.DeviceUtils3;
import app.agentutil.PackageUtils;
import app.integrity.AgentLogger;
import agent.task.AgentTask;

public class WiFiReceiver extends BroadcastReceiver {
    public final String tag = this.getClass().getSimpleName();
    /**
     * Set at the start of each broadcast, so it holds the context of the latest one.
     */
    public Context context;

    @Override
    public final void onReceive(Context context, Intent intent) {
        try {
            this.context = context;
            String actionMsg = "Wifi Receiver: " + intent.getAction();
            Log.d(tag, actionMsg);
            if (!intent.getAction().equalsIgnoreCase(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                return;
            }

            int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
                    WifiManager.WIFI_STATE_UNKNOWN);

            // Intermediate states such as enabling, disabling and unknown match neither branch and
            // are ignored.
            if (wifiState == WifiManager.WIFI_STATE_DISABLED) {
                String disconMsg = " ----- Wifi  Disconnected ----- ";
                Log.d(tag, disconMsg);
                AgentLogger.logAndUpload(this.context, "WiFi Disconnected");
                intent.getIntExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE,
                        WifiManager.WIFI_STATE_UNKNOWN);
                // The record is sent only if another network is still available, since WiFi itself
                // is now off.
                if (DeviceUtils3.isNetworkAvailable(context)) {
                    // Disconnected record: state 2 followed by empty SSID, security, speed, band,
                    // IP and MAC.
                    new AgentTask(this, 5).execute(new String[] { "2", "", "",
                            "", "", "", "" });
                }
            } else if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
                ConnectivityManager connectivityManager = (ConnectivityManager)
                        context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connectivityManager == null) {
                    String warn = "ConnectivityManager is null.";
                    Log.w(tag, warn);
                    return;
                }

                NetworkInfo network = connectivityManager.getActiveNetworkInfo();
                // WiFi being switched on is not enough, so a broadcast while it is enabled but not
                // yet connected, or while another network type is active, stops here.
                if ((network == null) || (network.getType() != ConnectivityManager.TYPE_WIFI) ||
                        (!network.isConnected())) {
                    String warn = "No active WiFi connection.";
                    Log.w(tag, warn);
                    return;
                }

                WifiManager wifiManager = (WifiManager)
                        context.getSystemService(Context.WIFI_SERVICE);
                if (wifiManager == null) {
                    String warn = "WifiManager is null.";
                    Log.w(tag, warn);
                    return;
                }

                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                if (wifiInfo == null) {
                    String warn = "WiFiInfo is null.";
                    Log.w(tag, warn);
                    return;
                }

                String ssid = DeviceUtils3.stripQuotes(wifiInfo.getSSID());
                // An unreadable SSID ends handling with only a warning: without fine location
                // permission the missing permission is logged, otherwise the SSID was simply not
                // available.
                if (ssid.equals("<unknown ssid>") || ssid.isEmpty()) {
                    if (ContextCompat.checkSelfPermission
                            (context, "android.permission.ACCESS_FINE_LOCATION") !=
                            PackageManager.PERMISSION_GRANTED) {
                        String warn = "Location permission not granted. SSID cannot be accessed.";
                        Log.w(tag, warn);
                        return;
                    }
                    String warn = "Could not read WiFi SSID. Retrying...";
                    Log.w(tag, warn);
                    return;
                }

                String connMsg = "WiFi connected. SSID: " + ssid;
                Log.d(tag, connMsg);
                AgentLogger.logAndUpload(this.context, "Connected to WiFi: " + ssid);

                String connected = "1";
                String bssid = wifiInfo.getBSSID();
                String security = PackageUtils.getSecurityType(wifiManager, bssid);
                // getLinkSpeed is in Mbps, so a speed of 72 becomes "72 Mbps".
                String speed = wifiInfo.getLinkSpeed() + " Mbps";
                int freq = wifiInfo.getFrequency();
                String band = PackageUtils.getWifiBand(freq);
                // formatIpAddress reads the int with the first octet in its low byte, so for
                // example 0x0100A8C0 becomes 192.168.0.1.
                String ip = Formatter.formatIpAddress(wifiInfo.getIpAddress());
                String mac = DeviceUtils.getWifiMacAddress(context);

                String logMsg = "WiFi details: SSID: " + ssid + ", Security: " + security +
                        ", Speed: " + speed + ", Frequency: " + band + ", IP Address: " + ip +
                        ", MAC Address: " + mac;
                Log.d(tag, logMsg);
                // Connected record in the same order as the disconnected one: state 1, SSID,
                // security, speed, band, IP and MAC.
                new AgentTask(this, 5).execute(new String[] { connected, ssid, security, speed,
                        band, ip, mac });
            }
        } catch (Throwable t) {
            // Any throwable is logged with the action and the full stack trace and is not
            // rethrown.
            String errMsg = "exception: " + t.getMessage() + ", intent action: " +
                    intent.getAction() + ", stack=" + DeviceUtils3.stackTraceToString(t);
            Log.e(tag, errMsg);
        }
    }
}
