package agent.task;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.preference.PreferenceManager;

import agentservice.AgentServiceStandIn;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PolicyEnforcerSoapTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private AgentServiceStandIn server;

    @Before
    public void pointTheAppAtTheStandIn() throws Exception {
        server = new AgentServiceStandIn().start();
        // commit rather than apply, so the settings are stored before the test body runs.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("serverurl", server.httpUrl())
                .putString("custid", "1234").putString("agentid", "agent-1").commit();
    }

    @After
    public void stopTheStandIn() {
        server.stop();
    }

    @Test
    public void uploadEventSendsTheEventOfThisDeviceAndCustomer() {
        assertEquals("1", new PolicyEnforcer(context, false).uploadEvent("DeviceEnrollment", "0", "Enrolled"));

        List<AgentServiceStandIn.Call> calls = server.calls("UploadEvent");
        assertEquals(1, calls.size());
        assertEquals("agent-1", calls.get(0).params.get("agentid"));
        assertEquals("1234", calls.get(0).params.get("custid"));
        assertEquals("DeviceEnrollment", calls.get(0).params.get("eventtype"));
        assertEquals("0", calls.get(0).params.get("severity"));
        assertEquals("Enrolled", calls.get(0).params.get("eventdata"));
    }

    @Test
    public void aServerThatDoesNotAnswerTurnsTheEventUploadIntoAFailure() {
        // The URL now names a port with nothing listening, so the upload fails and uploadEvent
        // returns "0" rather than throwing.
        server.stop();
        assertEquals("0", new PolicyEnforcer(context, false).uploadEvent("DeviceEnrollment", "0", "Enrolled"));
    }
}
