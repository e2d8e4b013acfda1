package agent.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import agentservice.AgentServiceStandIn;

import com.zenroren.device.security.MainPage;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProvisionExceptionHandlerTest {
    @Test
    public void anUncaughtExceptionOnTheMainThreadReachesTheServerAsLogError() throws Exception {
        AgentServiceStandIn server = new AgentServiceStandIn().start();
        try {
            Context context = RuntimeEnvironment.getApplication();
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putString("serverurl", server.httpUrl()).putString("custid", "cust-7").commit();
            // MainPage installs the handler first thing in onCreate.
            Robolectric.buildActivity(MainPage.class).create();
            // Calling the handler directly, instead of throwing, keeps the test thread alive while
            // the report is sent.
            Thread.getDefaultUncaughtExceptionHandler()
                    .uncaughtException(Looper.getMainLooper().getThread(), new IllegalStateException("boom"));

            List<AgentServiceStandIn.Call> calls = server.calls("LogError");
            // Up to 100 rounds of running the main looper and sleeping 100 ms, about 10 s, until
            // the call arrives.
            for (int i = 0; i < 100 && calls.isEmpty(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
                calls = server.calls("LogError");
            }
            assertEquals(1, calls.size());
            assertTrue(calls.get(0).params.get("error").contains("java.lang.IllegalStateException: boom"));
            // otherinfo carries the preferences, including custid=cust-7.
            assertTrue(calls.get(0).params.get("otherinfo").contains("custid=cust-7"));
        } finally {
            server.stop();
        }
    }
}
