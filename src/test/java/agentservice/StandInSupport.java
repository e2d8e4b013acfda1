package agentservice;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.appcompat.widget.HeartbeatManager;

import java.util.List;
import java.util.function.BooleanSupplier;

/** Test support: the stand-in server as the app's server, and waiting for the calls it receives. */
public final class StandInSupport {
    private StandInSupport() {
    }

    /**
     * Starts the stand-in and points the app's settings at it, as agent "agent-1" of customer
     * "cust-1". The host plays a device with GPS (Robolectric's lists no features) whose FCM token
     * Google's servers have handed over.
     */
    public static AgentServiceStandIn start(Context context) throws Exception {
        FeatureInfo gps = new FeatureInfo();
        gps.name = PackageManager.FEATURE_LOCATION_GPS;
        shadowOf(context.getPackageManager()).addSystemAvailableFeature(gps);
        AgentServiceStandIn server = new AgentServiceStandIn().start();
        server.trustInThisJvm();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("serverurl", server.httpsUrl())
                .putString("agentid", "agent-1").putString("custid", "cust-1").putString("fcm_token", "token-1").commit();
        return server;
    }

    /** Gives the device a GPS fix at that latitude, with location on. */
    public static void placeDevice(Context context, double latitude) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLocationEnabled(true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(fix);
    }

    /** Runs the main looper, while background work goes on, until done holds (at most 20 s); says whether it does. */
    public static boolean until(BooleanSupplier done) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return done.getAsBoolean();
    }

    /** Runs the main looper until the server has received count calls of method; returns them. */
    public static List<AgentServiceStandIn.Call> await(AgentServiceStandIn server, String method, int count) throws Exception {
        until(() -> server.calls(method).size() >= count);
        return server.calls(method);
    }

    /**
     * Sets rows (section, key, value, ...) of agent-1's policy set on the server, then runs one
     * heartbeat (HeartbeatManager(4).startHeartbeat, as the alarm does) and returns once it is over and has asked for commands.
     */
    public static void heartbeat(Context context, AgentServiceStandIn server, String... rows) throws Exception {
        for (int i = 0; i < rows.length; i += 3) {
            server.setPolicy("agent-1", rows[i], rows[i + 1], rows[i + 2]);
        }
        int done = server.calls("DownloadCommands").size();
        new HeartbeatManager(4).startHeartbeat(context, "Test", true, false);
        await(server, "DownloadCommands", done + 1);
    }
}
