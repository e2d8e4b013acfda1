/*
 * Applies the policy set's Wi-Fi section. enforcePolicy splits the configured entries and passes
 * each to connectNetwork, which switches Wi-Fi on if needed and builds a configuration for the
 * security type. addOrReplace then swaps that configuration into the saved networks, and
 * buildConfig and quoteOrHex format the SSID and keys. Switching Wi-Fi on can block for about ten
 * seconds per network, and HeartbeatTask.applyPolicies calls enforcePolicy from a worker thread.
 */
package com.zenroren.device.agent;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.util.Log;

import app.common.PolicyStore;

import java.util.Iterator;
import java.util.regex.Pattern;

public abstract class WifiPolicy {
	/**
	 * type is compared case-sensitively with "WEP", "WPA" and "Open". Any other value, null
	 * included, still switches Wi-Fi on but adds no network.
	 */
	public static void connectNetwork(WifiManager wifiManager, String ssid, String password, String type) {
		if (!wifiManager.isWifiEnabled()) {
			Log.i("s", "Enabling wi-fi...");
			if (!wifiManager.setWifiEnabled(true)) {
				Log.w("s", "Wi-fi could not be enabled!");
				return;
			}
			Log.i("s", "Wi-fi enabled");
			// The loop checks up to eleven times with ten one-second sleeps between the checks: at
			// i = 11 a still-disabled radio makes the method return with nothing added.
			for (int i = 1;; i++) {
				// waiting for wi-fi to enable...
				if (wifiManager.isWifiEnabled())
					break;
				if (i > 10) {
					Log.i("s", "Took too long to enable wi-fi, quitting");
					return;
				}
				Log.i("s", "Still waiting for wi-fi to enable...");
				try {
					Thread.sleep(1000L);
				} catch (InterruptedException ex) {
				}
			}
		}

		if ("WEP".equals(type)) {
			WifiConfiguration conf = buildConfig(ssid);
			// A WEP key of 10, 26 or 58 hex digits is stored unquoted; any other key is quoted.
			conf.wepKeys[0] = quoteOrHex(password, 10, 26, 58);
			conf.wepTxKeyIndex = 0;
			conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			conf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
			conf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
			addOrReplace(wifiManager, conf);
		} else if ("WPA".equals(type)) {
			WifiConfiguration conf = buildConfig(ssid);
			// Only a 64-digit hex key is stored unquoted; a passphrase such as secret becomes
			// "secret".
			conf.preSharedKey = quoteOrHex(password, 64);
			conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			addOrReplace(wifiManager, conf);
		} else if ("Open".equals(type)) {
			WifiConfiguration conf = buildConfig(ssid);
			conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			addOrReplace(wifiManager, conf);
		}
	}

	public static void addOrReplace(WifiManager wifiManager, WifiConfiguration conf) {
		String ssid = conf.SSID;
		Integer status = null;
		Integer existingId = null;
		// Matches the exact SSID string, so the saved entry must use the same quoted form that
		// buildConfig produces.
		Iterator<WifiConfiguration> it = wifiManager.getConfiguredNetworks().iterator();
		for (;;) {
			if (!it.hasNext()) {
				existingId = null;
				break;
			}
			WifiConfiguration saved = it.next();
			if (saved.SSID.equals(ssid)) {
				existingId = saved.networkId;
				break;
			}
		}
		if (existingId != null) {
			String configssid=conf.SSID;
			for (WifiConfiguration saved : wifiManager.getConfiguredNetworks()) {
				if (saved.SSID.equals(configssid)) {
					status=saved.status;
					break;
				}
			}
			// A network that is currently connected is left as it is, so new settings for it are
			// not applied while it stays connected.
			if(status.intValue()==WifiConfiguration.Status.CURRENT){
				Log.i("s", "This an active WiFi Connection: " + conf.SSID + " , nothing to do...");
				return;
				}
			else{
			Log.i("s", "Removing old configuration for network " + conf.SSID);
			// The old entry is removed and saved before the new one is added, so the system does
			// not keep two entries with the same SSID.
			wifiManager.removeNetwork(existingId);
			wifiManager.saveConfiguration();}
		}
		// addNetwork returns a negative id when the system rejects the configuration.
		int netId = wifiManager.addNetwork(conf);
		if (netId >= 0) {
			// false means the other saved networks stay enabled while this one is enabled.
			if (wifiManager.enableNetwork(netId, false)) {
				Log.i("s", "Associating to network " + conf.SSID);
				wifiManager.saveConfiguration();
			} else {
				Log.w("s", "Failed to enable network " + conf.SSID);
			}
		} else {
			Log.w("s", "Unable to add network " + conf.SSID);
		}
	}

	public static WifiConfiguration buildConfig(String ssid) {
		WifiConfiguration conf = new WifiConfiguration();

		// Starting from empty sets means each security type's branch in connectNetwork sets only
		// the bits it needs.
		conf.allowedAuthAlgorithms.clear();
		conf.allowedGroupCiphers.clear();
		conf.allowedKeyManagement.clear();
		conf.allowedPairwiseCiphers.clear();
		conf.allowedProtocols.clear();

		// The SSID is a plain-text name, so it is quoted even when it is entirely hex: Office
		// becomes "Office" and CAFE becomes "CAFE". A name already in quotes stays as it is.
		conf.SSID = ssid.startsWith("\"") && ssid.endsWith("\"") ? ssid : '"' + ssid + '"';
		// Also connects to networks that do not broadcast their ssid
		conf.hiddenSSID = true;

		return conf;
	}

	public static final Pattern hexPattern = Pattern.compile("[0-9A-Fa-f]+");

	public static String quoteOrHex(String text, int... permittedLengths) {
		// Null or empty input gives null, so a missing password leaves the key unset.
		if (text == null || text.length() == 0) {
			return null;
		}
		// With no permitted lengths any hex string passes unquoted; with lengths, 0123 is hex but
		// its length 4 is not permitted, so it becomes "0123".
		if (hexPattern.matcher(text).matches()
				&& (permittedLengths.length == 0 || contains(permittedLengths,
						text.length()))) {
			return text;
		}
		if (text.charAt(0) != '"' || text.charAt(text.length() - 1) != '"') {
			text = '"' + text + '"';
		}
		return text;
	}

	private static boolean contains(int[] array, int value) {
		for (int i : array) {
			if (i == value) {
				return true;
			}
		}
		return false;
	}

	public static void enforcePolicy(final Context context,
			PolicyStore policyStore) {
		// WIFI Config
		final String policyWiFiSettings = policyStore.getString("WiFi Config", "WiFiSettings");
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		String deviceWiFiSettings = sharedPreferences.getString("WiFiSettings", "");        
        
		// Networks are applied only when the policy string differs from the WiFiSettings
		// preference, which defaults to "" when absent.
		if (deviceWiFiSettings != null && !policyWiFiSettings.equals(deviceWiFiSettings)) {

			try{
				String[] data, details;
				String ssid, password, security;

				String settings = policyStore.getString("WiFi Config", "WiFiSettings");
				// Entries are separated by "|" and empty entries are kept; each entry is
				// ssid;security;password, so "Office;WPA;secret|Guest;Open" adds Office with WPA
				// and the password secret, and Guest as open with a null password.
				data = settings.contains("|")?
						settings.split("\\|",-1): new String[] {
						settings};
				for (int i = 0; i < data.length; i++) {    
					details = data[i].split(";");
					ssid = details.length > 0 ? details[0] : null;
					security = details.length > 1 ? details[1] : null;
					password = details.length > 2 ? details[2] : null;
					// Entries with an empty SSID are skipped.
					if (ssid != null && ssid.length() > 0) {        
						final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

						connectNetwork(wifiManager, ssid, password, security);
					}
				}
			}catch(Exception e){
				Log.e("EnfroceWiFiPolicy", e.toString());
			}
		}
	}
}
