/*
 * Static helpers with no shared state: XML parsing from a string, lowercase hex and SHA-1 digests,
 * reading telephony details, and posting notifications. Telephony reads turn failures into log
 * lines or empty values instead of throwing. showVirusNotification builds an intent for
 * ScanNotifyUI and hands it to showNotification, which makes sure the channel exists before
 * posting.
 */
package app.agentutil;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.zenroren.device.security.R;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Static helpers: XML parsing, hex and SHA-1, telephony details and notifications.
 */
public final class DeviceUtils2 {
    /**
     * Returns null when the text is not well-formed XML.
     */
    public static Document parseXml(String xml) {
        try {
            // A null xml makes the StringReader throw inside the try, so null input also returns
            // null.
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        } catch (Exception e) {
            Log.e("DeviceUtils2", "parseXml: " + e);
            return null;
        }
    }

    public static String getAttributeValue(String name, Element element) {
        // DOM's getAttribute returns "" rather than null when the element lacks the attribute.
        return element.getAttribute(name);
    }

    public static String toHex(byte[] bytes) {
        // Two hex characters per byte, so the capacity is exact.
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The mask turns the signed byte into an int from 0 to 255, so byte -1 prints "ff";
            // %02x pads small values, so 10 prints "0a".
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    public static String sha1Hex(String text) {
        try {
            // Hashing the UTF-8 bytes gives the same 40 hex characters for the same text on any
            // device; the checked exception, or a null text, surfaces as IllegalStateException.
            return toHex(MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean hasTelephony(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    public static TelephonyManager getTelephony(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * The SIM's line number, or "" when there is none or it may not be read.
     */
    public static String getPhoneNumber(Context context) {
        try {
            // Without phone-state permission this can throw SecurityException, which the catch
            // turns into "".
            String number = getTelephony(context).getLine1Number();
            return number == null ? "" : number;
        } catch (Exception e) {
            Log.w("DeviceUtils2", "getPhoneNumber: " + e);
            return "";
        }
    }

    /**
     * Formats the number for the SIM's country, e.g. "+16505550100" as "+1 650-555-0100".
     */
    public static String formatPhoneNumberFromSim(Context context, String number) {
        String country = getTelephony(context).getSimCountryIso();
        // Upper-casing with Locale.ROOT keeps letters such as "i" unchanged under a Turkish
        // locale, so "us" becomes "US"; a null country becomes "".
        String formatted = PhoneNumberUtils.formatNumber(number, country == null ? "" : country.toUpperCase(Locale.ROOT));
        // formatNumber returns null when it cannot format, and the raw number is returned then.
        return formatted == null ? number : formatted;
    }

    public static void logImeiOrDeviceId(Context context) {
        try {
            TelephonyManager tm = getTelephony(context);
            // getImei exists only from API 26; older releases fall back to getDeviceId, and a
            // permission failure is only logged.
            Log.i("DeviceUtils2", "IMEI: " + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? tm.getImei() : tm.getDeviceId()));
        } catch (Exception e) {
            Log.w("DeviceUtils2", "IMEI is not available: " + e);
        }
    }

    public static void collectTelephonyProps(Context context, HashMap<String, String> props) {
        // A failure stops filling at that point, and the keys put before it stay in props.
        try {
            TelephonyManager tm = getTelephony(context);
            props.put("NetworkOperatorName", tm.getNetworkOperatorName());
            props.put("NetworkOperator", tm.getNetworkOperator());
            props.put("NetworkCountryIso", tm.getNetworkCountryIso());
            props.put("NetworkRoaming", String.valueOf(tm.isNetworkRoaming()));
            props.put("SimOperatorName", tm.getSimOperatorName());
            props.put("SimOperator", tm.getSimOperator());
            props.put("SimCountryIso", tm.getSimCountryIso());
            props.put("SimState", String.valueOf(tm.getSimState()));
            props.put("PhoneType", String.valueOf(tm.getPhoneType()));
        } catch (Exception e) {
            Log.w("DeviceUtils2", "collectTelephonyProps: " + e);
        }
    }

    /**
     * Posts a notification on the given channel; tapping it starts intent. A later notification
     * on the same channel replaces it.
     */
    public static void showNotification(Context context, String title, String message, Intent intent, String channelId) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notification channels exist only from API 26, and the channel id is also used as its
            // visible name.
            manager.createNotificationChannel(new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_HIGH));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.icon)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setAutoCancel(true);
        if (intent != null) {
            // Both PendingIntents use request code 0, so a later intent for the same component
            // reuses the PendingIntent, and FLAG_UPDATE_CURRENT replaces its extras.
            builder.setContentIntent(PendingIntent.getActivity(context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0)));
        }
        // The id comes from the channel id's hash, so each channel shows one notification at a
        // time; a new virus alert replaces the previous one.
        manager.notify(channelId.hashCode(), builder.build());
    }

    /**
     * Tells the user about an infected app (a package name) or file (a path); the notification
     * opens ScanNotifyUI with that name as its text.
     */
    public static void showVirusNotification(Context context, String name, boolean isApp) {
        String title = isApp ? "Malicious app detected" : "Malicious file detected";
        Intent intent = new Intent().setClassName(context, "com.zenroren.device.antivirus.ScanNotifyUI");
        // The PendingIntent may start the activity from a context that is not an activity, which
        // needs a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("infected", true);
        intent.putExtra("appscan", isApp);
        intent.putExtra("mesgtitle", title);
        intent.putExtra("mesgtext", name);
        // The name serves as both the notification text and the mesgtext extra.
        showNotification(context, title, name, intent, "virus_alert");
    }
}
