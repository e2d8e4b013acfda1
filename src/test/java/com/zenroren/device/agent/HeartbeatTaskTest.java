package com.zenroren.device.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import agentservice.AgentServiceStandIn;
import agentservice.StandInSupport;

import androidx.appcompat.widget.o_2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class HeartbeatTaskTest {
    @Test
    public void theAlarmSendsHeartbeatAndPropertiesThenChecksCommandsFetchesTheLocationAndStoresTheTime() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AgentServiceStandIn server = StandInSupport.start(context);
        try {
            StandInSupport.placeDevice(context, 48.5);
            o_2.j(context, true);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager).peekNextScheduledAlarm();
            assertEquals(30 * 60 * 1000L, alarm.getIntervalMs());
            shadowOf(alarmManager).fireAlarm(alarm);

            assertEquals(1, StandInSupport.await(server, "DownloadCommands", 1).size());
            assertEquals("Interval", server.calls("HeartBeat").get(0).params.get("source"));
            assertEquals("false", server.calls("HeartBeat").get(0).params.get("ondemand"));
            String properties = server.calls("UploadProperties").get(0).params.get("properties");
            assertTrue(properties.contains("name=\"GoogleC2DMRegId\" value=\"token-1\""));
            assertTrue(properties.endsWith("</propertyblob>"));
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            assertEquals("48.5", preferences.getString("location-latitude", ""));
            assertTrue(preferences.getLong("LastHeartbeatCompletedTime", 0) > 0);
        } finally {
            server.stop();
        }
    }
}
