/*
 * Tests what happens on unlock. Without enrollment, nothing happens. Once enrolled, the first
 * unlock at once starts an activity with the stored MDMLicense status. It then asks the server
 * with GetAccountStatus, stores the answer and the check time, and starts a second activity with
 * the new status. An unlock soon after reuses the stored status without asking the server again.
 */
package com.zenroren.device.agent;

import static agentservice.StandInSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import agentservice.AgentServiceStandIn;
import agentservice.StandInSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserInteractionReceiverTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void unlockAppliesTheStoredStatusAndAsksTheServerAtMostEveryEightHours() throws Exception {
        AgentServiceStandIn server = StandInSupport.start(context);
        try {
            // The server will answer suspended while the stored status is cancelled. The
            // difference shows which source each started activity used.
            server.addAccount("user@example.com", "secret", "cust-1").status = "suspended";
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            prefs.edit().putString("MDMLicense", "cancelled").commit();

            // not enrolled: nothing
            context.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
            TestSupport.drainBackground();
            assertNull(shadowOf(context).getNextStartedActivity());
            assertEquals(0, server.calls("GetAccountStatus").size());

            prefs.edit().putBoolean("enrolled", true).commit();
            // Capturing the time first lets the check time be bounded from below afterwards.
            long before = System.currentTimeMillis();
            context.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
            // Only the main looper is idled, not the background work. This lets the activity with
            // the stored status be read before the server's answer arrives.
            shadowOf(Looper.getMainLooper()).idle();
            // the stored status at once (read now: the next prompt's notification rewrites this
            // intent's extras on this host), then the one the server answered
            assertEquals("cancelled", shadowOf(context).getNextStartedActivity().getStringExtra("status"));
            // The second activity comes after the server round trip, so the test waits until one
            // is queued.
            assertTrue(until(() -> shadowOf(context).peekNextStartedActivity() != null));
            assertEquals("suspended", shadowOf(context).getNextStartedActivity().getStringExtra("status"));
            assertEquals("suspended", prefs.getString("MDMLicense", ""));
            assertTrue(prefs.getLong("LastAccountStatusCheckTime", 0) >= before);

            // The check time was just written, so this unlock must not call the server. The stored
            // status is now suspended.
            context.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
            TestSupport.drainBackground();
            assertEquals("suspended", shadowOf(context).getNextStartedActivity().getStringExtra("status"));
            // The single call is still the one from the earlier unlock.
            assertEquals(1, server.calls("GetAccountStatus").size());
        } finally {
            server.stop();
        }
    }
}
