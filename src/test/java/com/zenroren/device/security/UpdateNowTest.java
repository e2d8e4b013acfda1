package com.zenroren.device.security;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.widget.TextView;

import agentservice.AgentServiceStandIn;
import agentservice.StandInSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateNowTest {
    @Test
    public void updateNowRunsOneFullHeartbeatAndInstallAppsAsksTheServer() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        AgentServiceStandIn server = StandInSupport.start(context);
        try {
            UpdateNow screen = Robolectric.buildActivity(UpdateNow.class).setup().get();
            TextView status = screen.findViewById(R.id.updatenowstatus);
            screen.findViewById(R.id.updatenowstartbutton).performClick();
            // The status text changes as soon as the button is clicked, before any server call
            // returns.
            assertEquals("Heartbeat with server started... Please wait...!", status.getText().toString());
            // A second press while the update runs starts nothing.
            screen.findViewById(R.id.updatenowstartbutton).performClick();
            // Waits until a DownloadCommands call is recorded, by which point the status reads
            // complete; a HeartBeat count of 1 then shows that the second press added nothing.
            StandInSupport.await(server, "DownloadCommands", 1);
            assertEquals("Heartbeat with server complete...", status.getText().toString());
            assertEquals(1, server.calls("HeartBeat").size());
            assertEquals("UpdateNow", server.calls("HeartBeat").get(0).params.get("source"));
            assertEquals(1, server.calls("UploadProperties").size());

            screen.findViewById(R.id.installappsstartbutton).performClick();
            assertEquals("Installing the apps assigned to this device...", status.getText().toString());
            // Install apps makes exactly one afwAutoInstallApps call.
            assertEquals(1, StandInSupport.await(server, "afwAutoInstallApps", 1).size());
        } finally {
            server.stop();
        }
    }
}
