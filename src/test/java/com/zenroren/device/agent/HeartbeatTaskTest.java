/*
 * Robolectric tests of the agent's heartbeat, run against an AgentServiceStandIn server started
 * through StandInSupport. The first test schedules the repeating heartbeat alarm and fires it by
 * hand. It then reads the server's recorded calls and the default shared preferences to check that
 * a heartbeat, a property upload, a command download, a stored latitude and a completion time all
 * followed. The second test pushes Agent Settings policies through a heartbeat, then uses the main
 * menu and an unlock to check that SSL authentication and the real-time scanner follow them, both
 * when set and after they are cleared.
 */
package com.zenroren.device.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;

import agentservice.AgentServiceStandIn;
import agentservice.StandInSupport;

import androidx.appcompat.widget.HeartbeatManager;

import com.zenroren.device.antivirus.RealTimeScanService;
import com.zenroren.device.security.MainPage;
import com.zenroren.device.security.R;
import com.zenroren.device.security.SSLAuthenticate;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class HeartbeatTaskTest {
    @Test
    public void theAlarmSendsHeartbeatAndPropertiesThenChecksCommandsFetchesTheLocationAndStoresTheTime() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The server must be running before the alarm fires, because every heartbeat call checked
        // below is read back from it.
        AgentServiceStandIn server = StandInSupport.start(context);
        try {
            // The latitude placed here, 48.5, is what the test later expects under
            // location-latitude, as the string "48.5".
            StandInSupport.placeDevice(context, 48.5);
            // Scheduling has to come first so that the shadow AlarmManager holds an alarm to peek
            // at and fire.
            HeartbeatManager.setHeartbeatAlarm(context, true);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager).peekNextScheduledAlarm();
            // 30 * 60 * 1000 = 1,800,000 ms, so the alarm repeats every half hour.
            assertEquals(30 * 60 * 1000L, alarm.getIntervalMs());
            shadowOf(alarmManager).fireAlarm(alarm);

            // The test waits for exactly one DownloadCommands call. Because the test name puts
            // that call after the heartbeat and the properties, the HeartBeat and UploadProperties
            // calls read next are expected to be recorded by then.
            assertEquals(1, StandInSupport.await(server, "DownloadCommands", 1).size());
            // A heartbeat fired by the alarm reports source Interval and ondemand false.
            assertEquals("Interval", server.calls("HeartBeat").get(0).params.get("source"));
            assertEquals("false", server.calls("HeartBeat").get(0).params.get("ondemand"));
            String properties = server.calls("UploadProperties").get(0).params.get("properties");
            // The property blob is sent as markup text. The registration token must appear as a
            // name/value pair, and the blob must end with its closing tag, so it is complete.
            assertTrue(properties.contains("name=\"GoogleC2DMRegId\" value=\"token-1\""));
            assertTrue(properties.endsWith("</propertyblob>"));
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            assertEquals("48.5", preferences.getString("location-latitude", ""));
            // This only proves that a completion time was written; its exact value is not checked.
            assertTrue(preferences.getLong("LastHeartbeatCompletedTime", 0) > 0);
        } finally {
            // Stopping in finally keeps a failed assertion from leaving the server running for
            // later tests.
            server.stop();
        }
    }

    /** Shows the main menu, says whether it offers SSL authentication, and unlocks the device: the services started. */
    private List<String> menuThenUnlock(Context context, boolean sslAuthOffered) throws InterruptedException {
        // setup() takes the activity through create, start and resume, so its views exist before
        // their visibility is read.
        MainPage page = Robolectric.buildActivity(MainPage.class).setup().get();
        assertEquals(sslAuthOffered ? View.VISIBLE : View.GONE, page.findViewById(R.id.SSLAuthButton).getVisibility());
        // ACTION_USER_PRESENT is the broadcast Android sends when the device is unlocked.
        context.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        // The condition is already true, so this call gives until only its first pass before the
        // started services are read.
        StandInSupport.until(() -> true);
        List<String> started = new ArrayList<>();
        // getNextStartedService removes each intent it returns, so this loop empties the queue. A
        // later call therefore sees only services started after this one, which keeps the scanner
        // from the first check out of the second.
        for (Intent start; (start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            started.add(start.getComponent().getClassName());
        }
        return started;
    }

    @Test
    public void theAgentSettingsSectionSwitchesSslAuthenticationAndTheRealTimeScannerOnAndOff() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AgentServiceStandIn server = StandInSupport.start(context);
        try {
            // Device ownership is needed because the package suspension is checked below through
            // DevicePolicyManager with this admin.
            ComponentName admin = TestSupport.becomeDeviceOwner(context);
            // The mail app has to be installed so that there is a package to suspend.
            TestSupport.installApp(context, "com.example.mail", "Mail");
            Settings.Global.putInt(context.getContentResolver(), "device_provisioned", 1);
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("enrolled", true).commit();
            // The arguments come in section, key, value triples: SSL auth on, com.example.mail on
            // the suspend list, and the real-time scan on.
            StandInSupport.heartbeat(context, server, "Agent Settings", "EnableSSLAuth", "1",
                    "Agent Settings", "SSLAuthSuspendPkgList", "com.example.mail", "Agent Settings", "EnableRealtimeScan", "true");
            // Passing true asserts that the SSL button is visible, and the scanner must be among
            // the services the unlock started.
            assertTrue(menuThenUnlock(context, true).contains(RealTimeScanService.class.getName()));
            // Clicking enable on the SSL screen is what suspends the packages on the list; the
            // next line checks the result.
            Robolectric.buildActivity(SSLAuthenticate.class).setup().get().findViewById(R.id.sslauthenablebutton).performClick();
            assertTrue(context.getSystemService(DevicePolicyManager.class).isPackageSuspended(admin, "com.example.mail"));

            // A null value clears the policy for agent-1. The heartbeat with no triples that
            // follows is what brings the change to the device.
            server.setPolicy("agent-1", "Agent Settings", "EnableSSLAuth", null);
            server.setPolicy("agent-1", "Agent Settings", "EnableRealtimeScan", null);
            StandInSupport.heartbeat(context, server);
            // Now the SSL button must be gone and the scanner must not start.
            assertFalse(menuThenUnlock(context, false).contains(RealTimeScanService.class.getName()));
        } finally {
            server.stop();
        }
    }
}
