/*
 * Checks the geofence flow on a device the app owns: a heartbeat brings a policy that disables the
 * camera while the device is inside a 1 km region, and moving the device out must enable the
 * camera again, record the device as outside, upload an event and leave MainPage showing the
 * camera switch off. The server from StandInSupport.start is stopped in the finally block whatever
 * the outcome.
 */
package app.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ToggleButton;

import agentservice.AgentServiceStandIn;
import agentservice.StandInSupport;

import com.zenroren.device.agent.TestSupport;
import com.zenroren.device.security.MainPage;
import com.zenroren.device.security.R;

import location.LocationHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocationPolicyEnforcerTest {
    @Test
    public void leavingTheRegionGivesTheCameraBackAndIsReportedAndMainPageFollows() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DevicePolicyManager dpm = context.getSystemService(DevicePolicyManager.class);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        AgentServiceStandIn server = StandInSupport.start(context);
        try {
            TestSupport.becomeDeviceOwner(context);
            // The region: 1 km around 40.0, 0.0; the device starts inside it.
            StandInSupport.placeDevice(context, 40.0);
            // Rows come in section, key, value triples, and the radius of 1000 is the 1 km of the
            // comment above.
            StandInSupport.heartbeat(context, server, "Geofence", "Enable", "1", "Geofence", "DisableCamera", "1",
                    "Geofence", "Latitude", "40.0", "Geofence", "Longitude", "0", "Geofence", "Radius", "1000");
            // Waits until the enforcer has stored that the device is inside; the false default
            // keeps the wait going while the key is still absent.
            StandInSupport.until(() -> preferences.getBoolean("geofence-inside-region", false));
            assertTrue(preferences.getBoolean("geofence-camera-policy", false));
            // A null admin asks whether any admin has the camera disabled.
            assertTrue(dpm.getCameraDisabled(null));

            // One degree of latitude is about 111 km, far beyond the 1000 m radius, so this
            // position is outside.
            StandInSupport.placeDevice(context, 41.0);
            // Sends no rows, so the test depends on the geofence set from the first heartbeat
            // still being in force.
            StandInSupport.heartbeat(context, server);
            StandInSupport.until(() -> !TestSupport.events(server).isEmpty());
            assertEquals("41.0", LocationHelper.getLatitude(context));
            // The default of true makes this pass only if false was written explicitly on leaving
            // the region.
            assertFalse(preferences.getBoolean("geofence-inside-region", true));
            assertFalse(dpm.getCameraDisabled(null));
            assertEquals("GeofenceDeviceOutside: New Location: [Latitude=41.0, Longitude=0.0]", TestSupport.events(server).get(0));

            // Sets the provisioned and enrolled states first, so the page is built with them
            // already in place.
            Settings.Global.putInt(context.getContentResolver(), "device_provisioned", 1);
            preferences.edit().putBoolean("enrolled", true).commit();
            MainPage page = Robolectric.buildActivity(MainPage.class).setup().get();
            assertEquals(View.VISIBLE, page.findViewById(R.id.camera_switch).getVisibility());
            // The switch is shown but unchecked, matching the camera that the exit made available
            // again.
            assertFalse(((ToggleButton) page.findViewById(R.id.camera_switch)).isChecked());
        } finally {
            server.stop();
        }
    }
}
