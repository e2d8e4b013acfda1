package app.location;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import agent.task.PolicyEnforcer;
import app.common.PolicyStore;
import app.integrity.AgentLogger;
import location.LocationHelper;

/**
 * The location policy. It keeps the device's last location in the "location-..." preferences
 * that LocationHelper reads, and applies the geofence of the policy's "Geofence" section
 * (Enable, Latitude, Longitude, Radius in metres, DisableCamera): entering the region turns the
 * camera off when DisableCamera is set and leaving it (or the policy going off) turns it back on,
 * and leaving is reported to the server. MainPage's camera switch reads the geofence-... preferences.
 */
public final class LocationPolicyEnforcer {
    public final Context context;

    public LocationPolicyEnforcer(Context context) {
        this.context = context;
    }

    /**
     * Asks for one current fix (the last known one below API 30) and hands it to enforcePolicy.
     * Without location services or the location permission it only logs.
     */
    public void fetchCurrentLocation() {
        try {
            if (!LocationHelper.isLocationServiceEnabled(context)) {
                AgentLogger.writeLog(context, "Location services are turned off.");
                return;
            }
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            String provider = manager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                manager.getCurrentLocation(provider, null, context.getMainExecutor(), location -> enforcePolicy(location, "CurrentLocation"));
            } else {
                enforcePolicy(manager.getLastKnownLocation(provider), "LastKnownLocation");
            }
        } catch (Throwable t) {
            Log.e("LocationPolicy", "fetchCurrentLocation: " + t);
            AgentLogger.logEvent(context, "Could not get the current location. Error: " + t);
        }
    }

    /**
     * location, when it is a Location, is stored as the last location first; the geofence is then
     * checked against the stored one. trigger names the caller in the log.
     */
    public void enforcePolicy(Object location, String trigger) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (location instanceof Location) {
            Location fix = (Location) location;
            prefs.edit().putString("location-latitude", String.valueOf(fix.getLatitude()))
                    .putString("location-longitude", String.valueOf(fix.getLongitude()))
                    .putString("location-accuracy", String.valueOf(fix.getAccuracy()))
                    .putString("location-received-time", String.valueOf(fix.getTime())).commit();
        }
        try {
            PolicyStore store = new PolicyStore(context);
            PolicyEnforcer enforcer = new PolicyEnforcer(context, false);
            boolean wasInside = prefs.getBoolean("geofence-inside-region", false);
            // The geofence holds the camera off while the device is inside with DisableCamera set.
            boolean cameraWasOff = prefs.getBoolean("geofence-camera-policy", false) && wasInside;
            if (!store.getBoolean("Geofence", "Enable", false)) {
                // Switched off: a camera the geofence turned off is given back.
                if (cameraWasOff) {
                    enforcer.setCameraPolicy(true, true);
                }
                prefs.edit().putBoolean("geofence-camera-policy", false).putBoolean("geofence-inside-region", false).commit();
                return;
            }
            String latitude = LocationHelper.getLatitude(context);
            String longitude = LocationHelper.getLongitude(context);
            if (latitude.isEmpty() || longitude.isEmpty()) {
                AgentLogger.writeLog(context, "Location policy [" + trigger + "]: no location yet.");
                return;
            }
            float[] distance = new float[1];
            Location.distanceBetween(Double.parseDouble(latitude), Double.parseDouble(longitude),
                    Double.parseDouble(store.getString("Geofence", "Latitude")), Double.parseDouble(store.getString("Geofence", "Longitude")), distance);
            boolean inside = distance[0] <= Double.parseDouble(store.getString("Geofence", "Radius"));
            boolean cameraPolicy = store.getBoolean("Geofence", "DisableCamera", false);
            prefs.edit().putBoolean("geofence-camera-policy", cameraPolicy).putBoolean("geofence-inside-region", inside).commit();
            AgentLogger.writeLog(context, "Location policy [" + trigger + "]: device is " + (inside ? "inside" : "outside") + " the monitored region.");
            boolean cameraOff = cameraPolicy && inside;
            if (cameraOff != cameraWasOff) {
                enforcer.setCameraPolicy(!cameraOff, true);
            }
            if (wasInside && !inside) {
                enforcer.handlePolicyCommand("NotifyOutsideRegion", true);
            }
        } catch (Throwable t) {
            Log.e("LocationPolicy", "enforcePolicy: " + t);
            AgentLogger.logEvent(context, "Error enforcing location policy. Error: " + t);
        }
    }
}
