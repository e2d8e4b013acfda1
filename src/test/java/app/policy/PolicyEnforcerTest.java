package app.policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.UserManager;
import android.preference.PreferenceManager;

import agentservice.AgentServiceStandIn;
import agentservice.StandInSupport;

import androidx.appcompat.widget.o_2;

import app.common.PolicyStore;

import com.zenroren.device.admin.DeviceAdminPolicy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The policy sections of enforceAllPolicies, each as the server's policy set brings it with a
 * heartbeat to a device whose owner the app is.
 */
@RunWith(RobolectricTestRunner.class)
public class PolicyEnforcerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final DevicePolicyManager dpm = context.getSystemService(DevicePolicyManager.class);
    private final UserManager users = context.getSystemService(UserManager.class);
    private final ComponentName admin = DeviceAdminPolicy.getComponentName(context);
    private AgentServiceStandIn server;

    @Before
    public void setUp() throws Exception {
        server = StandInSupport.start(context);
        shadowOf(dpm).setDeviceOwner(admin);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void heartbeat(String... rows) throws Exception {
        StandInSupport.heartbeat(context, server, rows);
    }

    @Test
    public void restrictionsComeWithTheHeartbeatAndAllGoWhenTheSectionIsSwitchedOff() throws Exception {
        heartbeat("App Restriction", "Enable", "1", "App Restriction", "DISALLOW_SMS", "1",
                "App Restriction", "DISALLOW_CONFIG_WIFI", "1", "App Restriction", "setCameraDisabled", "1",
                "App Restriction", "setAutoTimeRequired", "1");
        assertTrue(users.hasUserRestriction(UserManager.DISALLOW_SMS));
        assertTrue(users.hasUserRestriction(UserManager.DISALLOW_CONFIG_WIFI));
        assertFalse(users.hasUserRestriction(UserManager.DISALLOW_FUN));
        assertTrue(dpm.getCameraDisabled(admin));
        assertTrue(dpm.getAutoTimeEnabled(admin));

        heartbeat("App Restriction", "Enable", "0");
        assertFalse(users.hasUserRestriction(UserManager.DISALLOW_SMS));
        assertFalse(users.hasUserRestriction(UserManager.DISALLOW_CONFIG_WIFI));
    }

    @Test
    public void aHeartbeatThatFailsKeepsThePolicySet() throws Exception {
        heartbeat("App Restriction", "Enable", "1", "App Restriction", "DISALLOW_SMS", "1");
        server.stop();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        long last = preferences.getLong("LastHeartbeatCompletedTime", 0);
        new o_2(4).d(context, "Test", true, false);
        StandInSupport.until(() -> preferences.getLong("LastHeartbeatCompletedTime", 0) != last);
        assertTrue(users.hasUserRestriction(UserManager.DISALLOW_SMS));
        assertEquals("1", new PolicyStore(context).getString("App Restriction", "DISALLOW_SMS"));
    }
}
