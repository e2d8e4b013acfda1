package location;

import android.content.Context;
import android.location.LocationManager;
import android.preference.PreferenceManager;

/**
 * The last known location as the app stored it in its preferences ("location-..." keys).
 */
public final class LocationHelper {
    public static boolean isLocationServiceEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager != null && manager.isLocationEnabled();
    }

    public static String getLatitude(Context context) {
        return get(context, "location-latitude");
    }

    public static String getLongitude(Context context) {
        return get(context, "location-longitude");
    }

    public static String getAccuracy(Context context) {
        return get(context, "location-accuracy");
    }

    public static String getReceivedTime(Context context) {
        return get(context, "location-received-time");
    }

    public static String getUploadedTime(Context context) {
        return get(context, "location-uploaded-time");
    }

    private static String get(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, "");
    }
}
