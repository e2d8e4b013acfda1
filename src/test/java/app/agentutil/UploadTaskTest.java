/*
 * Checks UploadTask in its two modes, chosen by the second constructor argument. With 2, it sends
 * UploadInfection with the package, file, hash and action, taken from the argument array in that
 * order. With 1, it sends a MalwareDetected event for the package, and a second run for another
 * package sends nothing more. Each execute(...).get() blocks until the task has finished, so the
 * server's record is complete when it is read.
 */
package app.agentutil;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.preference.PreferenceManager;

import agent.task.PolicyEnforcer;
import agentservice.AgentServiceStandIn;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UploadTaskTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void anInfectionIsUploadedWithItsFileAndReportedAsAnEventOnceADay() throws Exception {
        AgentServiceStandIn server = new AgentServiceStandIn().start();
        try {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("serverurl", server.httpUrl())
                    .putString("agentid", "agent-1").commit();
            PolicyEnforcer reporter = new PolicyEnforcer(context, false);

            // .get() waits for the task's result; 1 is what it returns after the infection upload.
            assertEquals(1, new UploadTask(reporter, 2).execute(new String[]{"com.bad.app", "/data/app/bad.apk", "0a1b2c", "Quarantined"}).get());
            List<AgentServiceStandIn.Call> infections = server.calls("UploadInfection");
            assertEquals(1, infections.size());
            assertEquals("agent-1", infections.get(0).params.get("agentid"));
            assertEquals("com.bad.app", infections.get(0).params.get("packagename"));
            assertEquals("/data/app/bad.apk", infections.get(0).params.get("filename"));
            assertEquals("0a1b2c", infections.get(0).params.get("sha1"));
            assertEquals("Quarantined", infections.get(0).params.get("actiontaken"));

            new UploadTask(reporter, 1).execute(new String[]{"com.bad.app"}).get();
            new UploadTask(reporter, 1).execute(new String[]{"com.other.app"}).get();
            List<AgentServiceStandIn.Call> events = server.calls("UploadEvent");
            // Two mode-1 runs produce exactly one UploadEvent, and it names com.bad.app.
            assertEquals(1, events.size());
            assertEquals("MalwareDetected", events.get(0).params.get("eventtype"));
            assertEquals("com.bad.app", events.get(0).params.get("eventdata"));
        } finally {
            server.stop();
        }
    }
}
