package com.zenroren.device.agent;

import android.content.Context;
import android.preference.PreferenceManager;

import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;

/**
 * The server and customer settings, read from the default preferences that provisioning and login
 * write ("serverurl", "custid", "agentid", "displayname"). The server address is only the setting:
 * there is no built-in one.
 */
public final class CustomerIdProvider {
    /** Milliseconds for connecting and for reading an answer. */
    public static final int SERVICE_TIMEOUT = 30000;
    /** The response buffer size handed to the SOAP transport. */
    public static final int SERVICE_CONTENT_LENGTH = 262144;

    public static String getServiceUrl(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("serverurl", "");
    }

    public static int getServiceTimeout(Context context) {
        return SERVICE_TIMEOUT;
    }

    public static int getServiceContentLength(Context context) {
        return SERVICE_CONTENT_LENGTH;
    }

    /** No proxy: the transport connects directly. */
    public static Proxy getServiceProxy(Context context) {
        return null;
    }

    public static String getServerHost(Context context) {
        URL url = parseServiceUrl(context);
        return url == null ? "" : url.getHost();
    }

    /** The port of the server URL, or its scheme's default port when the URL names none. */
    public static int getServerPort(Context context) {
        URL url = parseServiceUrl(context);
        return url == null ? -1 : url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
    }

    public static String getServerPath(Context context) {
        URL url = parseServiceUrl(context);
        return url == null ? "" : url.getPath();
    }

    private static URL parseServiceUrl(Context context) {
        try {
            return new URL(getServiceUrl(context));
        } catch (MalformedURLException e) {
            return null;
        }
    }

    public static String getProductId() {
        return "YOUR-PRODUCT-ID";
    }

    public static String getCustomerId(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("custid", "");
    }

    /** The agent id under which the server knows this device. */
    public static String getDeviceId(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("agentid", "");
    }

    public static String getDisplayName(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("displayname", "");
    }

    public static String getDefaultGroupName(Context context) {
        return "Default";
    }
}
