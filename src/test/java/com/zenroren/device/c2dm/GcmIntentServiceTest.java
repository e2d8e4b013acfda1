/*
 * Checks that the legacy C2DM push path reaches the server for the same three commands as the
 * Firebase path: full-properties heartbeat, plain heartbeat and command centre. push sends the
 * RECEIVE broadcast with the command in the message extra and runs the main looper so the receiver
 * handles it. It then builds and starts the service the receiver asked for.
 */
package com.zenroren.device.c2dm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import agentservice.AgentServiceStandIn;
import agentservice.StandInSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GcmIntentServiceTest {
    private final Application context = RuntimeEnvironment.getApplication();

    /** Delivers a legacy push message as Android does: the broadcast, then the service it starts. */
    private void push(String message) {
        context.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(context.getPackageName())
                .addCategory(context.getPackageName()).putExtra("message", message));
        // Idling the main looper delivers the broadcast; without this, no service start would be
        // recorded for the next line to take.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent started = shadowOf(context).getNextStartedService();
        Robolectric.buildService(GcmIntentService.class, started).create().startCommand(0, 1);
    }

    @Test
    public void theThreeLegacyCommandsReachTheServer() throws Exception {
        AgentServiceStandIn server = StandInSupport.start(context);
        try {
            push("cmdHeartBeatFullProps");
            assertEquals(1, StandInSupport.await(server, "UploadProperties", 1).size());
            assertEquals("Update received from the administrator.", ShadowToast.getTextOfLatestToast());
            push("cmdHeartBeat");
            // Two DownloadCommands calls are awaited before cmdCenter, so its own call is counted
            // as the third and is not mistaken for a heartbeat's.
            StandInSupport.await(server, "DownloadCommands", 2);
            push("cmdCenter");
            assertEquals(3, StandInSupport.await(server, "DownloadCommands", 3).size());
            assertEquals("cmdHeartBeat", server.calls("HeartBeat").get(1).params.get("source"));
            assertEquals(1, server.calls("UploadProperties").size());
        } finally {
            server.stop();
        }
    }
}
