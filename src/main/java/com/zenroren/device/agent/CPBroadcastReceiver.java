/*
 * Handles the agent's own broadcast actions by comparing the intent action against fixed strings.
 * An action that matches none is only logged. Depending on the action, it runs a heartbeat or a
 * location fetch, switches Wi-Fi on or off, connects to or removes a saved network, or applies and
 * lifts distracted-driving restrictions through the device policy manager, using settings read
 * from PolicyStore. Wi-Fi outcomes are sent through DeviceUtils3.sendWifiMessage, and most other
 * outcomes go to AgentLogger.logAndUpload. The presence branch reads the
 * LastHeartbeatCompletedTime preference, and the driving branches write DriveSafeEnabled.
 */
package com.zenroren.device.agent;

import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.UserManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.zenroren.device.admin.DeviceAdminPolicy;
import com.zenroren.device.security.CpApplication;
import com.zenroren.device.transition.TransitionReceiver;

import java.util.Date;
import java.util.List;

import androidx.appcompat.widget.HeartbeatManager;
import app.agentutil.DeviceUtils3;
import app.agentutil.UploadTask;
import app.devicereport.DeviceReport;
import app.integrity.AgentLogger;
import app.location.LocationPolicyEnforcer;
import agent.task.PolicyEnforcer;
import admin.DeviceAdminHelper;
import app.common.PolicyStore;

// Listens for agent broadcasts
public class CPBroadcastReceiver extends BroadcastReceiver
{
	/**
	 * Each branch calls equals on the action, so an intent without an action throws
	 * NullPointerException before any branch runs; the branches are exclusive, so one delivery
	 * does at most one job.
	 */
	@Override
	public final void onReceive(final Context context, Intent intent)
	{
		Log.i("CPBroadcastReceiver", "MDM broadcast was received: " + intent.getAction());
		
		if (intent.getAction().equals("com.zenroren.device.security.ACTION_SCREEN_OFF"))
		{
			// Screen is off
			Log.i("CPBroadcastReceiver", "Screen is OFF");
		}
		else if (intent.getAction().equals("com.zenroren.device.security.ACTION_USER_PRESENT"))
		{
			// The extras bundle must be present, because getString is called on it unchecked; the
			// source string only labels the log text and the heartbeat call.
			Bundle bd = intent.getExtras();
			String locationMsg = bd.getString("source");
			Log.i("CPBroadcastReceiver", "User is present - " + locationMsg);
			AgentLogger.logAndUpload(context, "Device is active - " + locationMsg);
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
			// A missing timestamp reads as 0, so the elapsed time spans the whole epoch and the
			// first presence event with no recorded heartbeat always triggers one.
			long lastHeartbeatAt = sharedPreferences.getLong("LastHeartbeatCompletedTime", 0);
			long now = (new Date()).getTime();
			// Integer division truncates to whole seconds, so 1,799,999 ms gives 1799 and stays
			// under the 1800-second threshold, while 1,800,000 ms gives exactly 1800 and starts a
			// heartbeat.
			long seconds = (now - lastHeartbeatAt) / 1000;
			
			// Do a heartbeat if 30 minutes or more have passed since the last one
			if (seconds >= 1800)
			{
				HeartbeatManager heartBeatMgr = new HeartbeatManager(4);
				heartBeatMgr.startHeartbeat(context, locationMsg, true, false);
			}
			else
			{
				// Inside the 30-minute window no heartbeat is sent, but the device location is
				// still refreshed on each presence event.
				LocationPolicyEnforcer gpsMgr = new LocationPolicyEnforcer(context);
				gpsMgr.fetchCurrentLocation();
			}
		}
		else if (intent.getAction().equals("com.zenroren.device.security.action.HEART_BEAT"))
		{
			Bundle bd = intent.getExtras();
			String locationMsg = bd.getString("source");
			Log.i("CPBroadcastReceiver", "Agent heartbeat request from [" + locationMsg + "]");
			// An explicit request always starts a heartbeat, whatever time has passed since the
			// last one, unlike the presence branch.
			HeartbeatManager heartBeatMgr = new HeartbeatManager(4);
			heartBeatMgr.startHeartbeat(context, locationMsg, true, true);
			
			// The device description is built after the heartbeat starts and is stored under the
			// DeviceInfo name; savePolicy updates that row if it exists and inserts it otherwise.
			DeviceReport reportGenerator = new DeviceReport(3);
			String deviceInfo = reportGenerator.describe(context);
			MDMContentprovider.savePolicy(context,"DeviceInfo",deviceInfo);
		}
		else if (intent.getAction().equals("com.zenroren.device.security.action.WIFI"))
		{
			// The first flag records that a toggle was attempted and the second holds what
			// setWifiEnabled returned; an unknown state word, or a state that already matches,
			// leaves both false and nothing is reported.
			boolean isWiFiStateChanged = false;
			boolean isNetworkStatusChanged = false;
			Bundle bd = intent.getExtras();
			// The extras must carry a non-null state, because equals is called on it inside the
			// null check for the manager.
			String msgWiFiState = bd.getString("state");
			// A null WifiManager also leaves both flags false, so the branch ends without any
			// message.
			WifiManager wifiManager = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE));
			if (wifiManager != null)
			{
				if (msgWiFiState.equals("enable"))
				{
					if (wifiManager.isWifiEnabled() == false)
					{
						isWiFiStateChanged = true;
						isNetworkStatusChanged = wifiManager.setWifiEnabled(true);
					}
				}
				else if (msgWiFiState.equals("disable"))
				{
					if (wifiManager.isWifiEnabled())
					{
						isWiFiStateChanged = true;
						isNetworkStatusChanged = wifiManager.setWifiEnabled(false);
					}
				}
			}

			if (isWiFiStateChanged && isNetworkStatusChanged)
			{
				// The state word plus a trailing d forms the message, e.g. enable gives Wifi
				// enabled successfully and disable gives Wifi disabled successfully.
				Log.i("CPBroadcastReceiver", "Wifi " + msgWiFiState + "d successfully");
				DeviceUtils3.sendWifiMessage(context, "Wifi " + msgWiFiState + "d successfully");
				AgentLogger.logAndUpload(context, "Wifi " + msgWiFiState + "d successfully");
			}
			else if (isWiFiStateChanged)
			{
				// Reached when a toggle was attempted but setWifiEnabled returned false.
				Log.i("CPBroadcastReceiver", "Wifi state change failed");
				DeviceUtils3.sendWifiMessage(context, "Wifi state change failed");
				AgentLogger.logAndUpload(context, "WiFi enable/disable failed");
			}
		}
		else if (intent.getAction().equals("com.zenroren.device.security.action.WIFI_CONNECT"))
		{
			// The ssid and password extras must be non-null, because isEmpty is called on both
			// without a check.
			Bundle bd = intent.getExtras();
			String ssid = bd.getString("ssid");
			String bssid = bd.getString("bssid");
			String security = bd.getString("security_type");
			String password = bd.getString("password");

			WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			WifiConfiguration wfc = new WifiConfiguration();

			// WifiConfiguration expects the SSID in double quotes: Office becomes "Office",
			// "Office" is kept as it is, and an empty SSID stays empty.
			if (ssid.isEmpty() == false && ssid.charAt(0) == '\"' && ssid.charAt(ssid.length()-1) == '\"')
			{
				wfc.SSID = ssid;
			}
			else
			{
				if (ssid.isEmpty() == false)
					wfc.SSID = "\"" + ssid + "\"";
				else
					wfc.SSID = ssid;
			}

			// The key is quoted the same way, so a passphrase abc123 is stored as "abc123"; an
			// empty password stays empty.
			if (password.isEmpty() == false)
				wfc.preSharedKey = "\"" + password + "\"";
			else
				wfc.preSharedKey = password;
			wfc.BSSID = bssid;

			// If the device is already on the requested BSSID, an error message is sent and the
			// branch stops without touching saved networks.
			if ((wifiManager.getConnectionInfo().getBSSID() != null) && (wifiManager.getConnectionInfo().getBSSID().equals(bssid)))
			{
				DeviceUtils3.sendWifiMessage(context, "Error Connecting to WiFi, SSID: " + wfc.SSID + ", BSSID:" + wfc.BSSID);
				return;
			}

			// -1 means not found, and it is also what addNetwork returns on failure, so the same
			// value is tested again after the add.
			int networkId = -1;
			String networkTittle = wfc.SSID;
			List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
			if(list != null && list.size() > 0)
			{
				for(WifiConfiguration config : list)
				{
					String ssidConfig = config.SSID;
					// Leading and trailing quotes are stripped on both sides before comparing, so
					// a saved "Office" matches a requested Office; the first saved entry with that
					// name wins.
					if(ssidConfig.isEmpty() == false)
						ssidConfig = ssidConfig.replaceAll("^\"*", "").replaceAll("\"*$", "");
					if(ssidConfig.equals(networkTittle.isEmpty() == false ? networkTittle.replaceAll("^\"*", "").replaceAll("\"*$", "") : networkTittle))
					{
						networkId = config.networkId;
						break;
					}
				}
			}

			if(networkId == -1)
			{
				Log.i("WiFiMgr", "Config not saved, Saving config. SSID: " + wfc.SSID);
				// Saved only when no existing entry matched, so repeated connect requests for one
				// SSID reuse its networkId instead of adding duplicates.
				networkId = wifiManager.addNetwork(wfc);
			}
			else
			{
				Log.i("WiFiMgr", "Config already saved, NetworkId=" + networkId + ", SSID: " + wfc.SSID);
			}

			if(networkId == -1)
			{
				Log.i("WiFiMgr", "Could not save config. SSID: " + wfc.SSID);
				DeviceUtils3.sendWifiMessage(context, "Wifi add network error, SSID: " + wfc.SSID + ", NetworkId:" + networkId);
			}
			else
			{
				Log.i("WiFiMgr", "WiFi config saved, NetworkId: " + networkId);

				// Disconnecting first, then calling enableNetwork with true (which disables the
				// other saved networks), and then reconnecting moves the device to the chosen
				// network.
				wifiManager.disconnect();

				boolean enableNwStatus = wifiManager.enableNetwork(networkId, true);
				if(enableNwStatus)
				{
					Log.i("WiFiMgr", "Enable network success, SSID: " + wfc.SSID);
					DeviceUtils3.sendWifiMessage(context, "WiFi enable network success, SSID: " + wfc.SSID);
				}
				else
				{
					Log.i("WiFiMgr", "Enable network failed, SSID: " + wfc.SSID);
					DeviceUtils3.sendWifiMessage(context, "WiFi enable network failed, SSID: " + wfc.SSID);
				}

				// Reconnect runs whether or not enabling succeeded, and each result is reported as
				// its own message.
				boolean reConnectStatus = wifiManager.reconnect();
				if(reConnectStatus)
				{
					Log.i("WiFiMgr", "Reconnect success, SSID: " + wfc.SSID);
					DeviceUtils3.sendWifiMessage(context, "WiFi reconnect success, SSID: " + wfc.SSID);
				}
				else
				{
					Log.i("WiFiMgr", "Reconnect failed, SSID: " + wfc.SSID);
					DeviceUtils3.sendWifiMessage(context, "WiFi reconnect failed, SSID: " + wfc.SSID);
				}
			}
		}
		else if (intent.getAction().equals("com.zenroren.device.security.action.WIFI_DISCONNECT"))
		{
			// Both extras must be non-null, because equals is called on them in the match test
			// below.
			Bundle bd = intent.getExtras();
			String ssid = bd.getString("ssid");
			String bssid = bd.getString("bssid");

			WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

			List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();

			// Empty strings stand for not connected; getSSID returns the name in double quotes
			// when it decodes as UTF-8, which matches the quoted form kept in saved
			// configurations.
			String connectedWiFiSSID = "";
			String connectedWiFiBSSID = "";
			if(wifiManager.getConnectionInfo().getBSSID() != null)
			{
				connectedWiFiSSID = wifiManager.getConnectionInfo().getSSID();
				connectedWiFiBSSID = wifiManager.getConnectionInfo().getBSSID();
			}

			// Set once a removal was attempted
			boolean nwRemovalSuccess = false;
			if(list != null && list.size() > 0)
			{
				for(WifiConfiguration config : list)
				{
					try
					{
						// Only the saved network of the connection, when the request names it
						if( (ssid.equals(connectedWiFiSSID) || bssid.equals(connectedWiFiBSSID)) && connectedWiFiSSID.equals(config.SSID) )
						{
							// The result of removeNetwork decides only which message is sent; the
							// configuration is saved and the flag is set either way.
							if(wifiManager.removeNetwork(config.networkId))
							{
								DeviceUtils3.sendWifiMessage(context, "Disconnected To WiFi: " + ssid);
							}
							else
							{
								DeviceUtils3.sendWifiMessage(context, "Disconnected Failed WiFi: " + ssid);
							}
							wifiManager.saveConfiguration();
							nwRemovalSuccess = true;
						}
					}
					catch(NullPointerException e)
					{
						// A null ssid or bssid extra throws inside the match test; each throw is
						// reported, and the loop goes on to the next saved entry.
						DeviceUtils3.sendWifiMessage(context, "Exception on removing WiFi network: " + e.toString());
					}
				}
			}
			else
			{
				// With no saved networks the branch ends after this one message, so the
				// unable-to-remove report below is not sent.
				DeviceUtils3.sendWifiMessage(context, "Empty WiFi List");
				return;
			}

			// Also reached when the device is not connected, because an empty connected SSID
			// matches no saved entry.
			if(nwRemovalSuccess == false)
			{
				DeviceUtils3.sendWifiMessage(context, "Unable to remove WiFi Network " + ssid);
			}
		}
        else if (intent.getAction().equals("com.zenroren.device.security.action.DD_ENFORCE"))
        {
            Bundle bd = intent.getExtras();

            // A missing bundle makes the action a no-op; absent keys read as false, null or 0, so
            // a bare bundle takes the removal path with no override.
            if (bd != null)
            {
                boolean enforce = bd.getBoolean("Enforce"); // true means enforce
                String source = bd.getString("Source");
                boolean override = bd.getBoolean("Override"); // true means override on
                String user = bd.getString("Requester");
                double latitude = bd.getDouble("Latitude");
                double longitude = bd.getDouble("Longitude");
                double accuracy = bd.getDouble("Accuracy");
                double speed = bd.getDouble("Speed");
                long locationTime = bd.getLong("LocationTime");
                Log.d("CPBroadcastReceiver", "Received broadcast from: " + source);

                if (enforce)
                {
                    // Enforce with override on only logs and returns, so no restriction is added
                    // and DriveSafeEnabled is left unchanged.
                    if (override)
                    {
                        String msg = "DD policies are not enforced, override is on. Requested by: " + user;
                        Log.d("CPBroadcastReceiver", msg);
                        AgentLogger.logAndUpload(context, msg);
                        return;
                    }

                    CpApplication mApplication = (CpApplication) context.getApplicationContext();
                    int entlmt = CpApplication.entitlement;

                    String msg = "Enforcing distracted driving policies - Vehicle Speed: " + speed + ", GPS Location" + "[latitude=" + latitude + ", longitude=" + longitude + "]";
                    AgentLogger.logAndUpload(context, msg);
                    Log.d("f", "Enforcing Distracted Driving policies");

                    // Restrictions are applied only while the agent is an active device admin;
                    // otherwise the request produces just the log line above.
                    if (DeviceAdminHelper.isAdminActive(context))
                    {
                        // Settings are read from PolicyStore again on each broadcast; both flags
                        // default to false, so a missing entry leaves calls and SMS allowed.
                        PolicyStore policyStore = new PolicyStore(context);
                        policyStore.load();
                        boolean disablePhone = policyStore.getBoolean("Distracted Driving", "DisablePhone", false);
                        boolean disableSMS = policyStore.getBoolean("Distracted Driving", "DisableSMS", false);
                        String appList = policyStore.getString("Distracted Driving", "suspendAppList");

                        DevicePolicyManager mDPM = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                        ComponentName deviceAdmin = new ComponentName(context, DeviceAdminPolicy.class);

                        if (disablePhone)
                        {
                            mDPM.addUserRestriction(deviceAdmin, UserManager.DISALLOW_OUTGOING_CALLS);
                            Log.d("f", "Blocking calls");
                        }

                        if (disableSMS)
                        {
                            mDPM.addUserRestriction(deviceAdmin, UserManager.DISALLOW_SMS);
                            Log.d("f", "Blocking TEXT");
                        }

                        if (appList.length() > 0)
                        {
                            // Split into app name;package list
                            String[] apps = appList.split("\\|");
                            // Suspend each pkg
                            for (String app : apps)
                            {
                                // An entry such as Maps;com.example.maps splits into two parts and
                                // suspends com.example.maps; an entry with any other number of
                                // parts is logged and skipped, and the other entries still run.
                                String[] parts = app.split(";");
                                if (parts.length == 2)
                                {
                                    mDPM.setPackagesSuspended(deviceAdmin, new String[]{parts[1]}, true);
                                }
                                else
                                {
                                    Log.e("f", "invalid policy: " + app);
                                }
                            }
                        }

                        // DriveSafeEnabled is committed synchronously before
                        // requestTransitionUpdates is called, and only after every restriction
                        // above has been applied.
                        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putBoolean("DriveSafeEnabled", true);
                        editor.commit();
                        TransitionReceiver.requestTransitionUpdates(context);

                        Log.d("f", "Enforced distracted driving policies");
                        AgentLogger.logAndUpload(context, "Enforced distracted driving policies");
                    }
                }
                else
                {
                    // Removal runs whether or not override is set, and clears only the
                    // restrictions whose flags are true now, so it reads the same PolicyStore
                    // settings that enforcement used.
                    String msg = "Removing distracted driving policies - Vehicle Speed: " + speed + ", GPS Location" + "[latitude=" + latitude + ", longitude=" + longitude + "]";
                    AgentLogger.logAndUpload(context, msg);
                    Log.d("f", "Removing Distracted Driving policies");

                    if (DeviceAdminHelper.isAdminActive(context))
                    {
						PolicyStore policyStore = new PolicyStore(context);
						policyStore.load();
                        boolean disablePhone = policyStore.getBoolean("Distracted Driving", "DisablePhone", false);
                        boolean disableSMS = policyStore.getBoolean("Distracted Driving", "DisableSMS", false);
                        String appList = policyStore.getString("Distracted Driving", "suspendAppList");

                        DevicePolicyManager mDPM = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                        ComponentName deviceAdmin = new ComponentName(context, DeviceAdminPolicy.class);

                        // Calls are allowed again only if DisablePhone is still true in the stored
                        // policy.
                        if (disablePhone)
                            mDPM.clearUserRestriction(deviceAdmin, UserManager.DISALLOW_OUTGOING_CALLS);

                        if (disableSMS)
                            mDPM.clearUserRestriction(deviceAdmin, UserManager.DISALLOW_SMS);

                        if (appList.length() > 0)
                        {
                            // Split into app name;package list
                            String[] apps = appList.split("\\|");
                            // Unsuspend each pkg
                            for (String app : apps)
                            {
                                String[] parts = app.split(";");
                                if (parts.length == 2)
                                {
                                    // The same list format as enforcement, with false, unsuspends
                                    // each named package.
                                    mDPM.setPackagesSuspended(deviceAdmin, new String[]{parts[1]}, false);
                                }
                                else
                                {
                                    Log.e("f", "invalid policy: " + app);
                                }
                            }
                        }

                        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        // Cleared only when the agent is an active admin, matching the path that
                        // set it.
                        editor.putBoolean("DriveSafeEnabled", false);
                        editor.commit();

                        Log.d("f", "Removed distracted driving policies");
                        AgentLogger.logAndUpload(context, "Removed distracted driving policies");
                    }

                    // When override is on, the event is also uploaded through UploadTask with
                    // DistractedDriving, 2 and the message, after the restrictions have been
                    // lifted.
                    if (override)
                    {
                        CpApplication mApplication = (CpApplication) context.getApplicationContext();
                        int entlmt = CpApplication.entitlement;

                        msg = "The policy override was requested by " + ": " + user + ", Vehicle Speed: " + speed + ", GPS Location" + "[latitude=" + latitude + ", longitude=" + longitude + "]";
                        Log.d("CPBroadcastReceiver", msg);
                        AgentLogger.logAndUpload(context, msg);
                        PolicyEnforcer policyHandler = new PolicyEnforcer(context, false);
                        new UploadTask(policyHandler, 0).execute("DistractedDriving", "2", msg);
                    }
                }
            }
        }
	}
}
