/*
 * Tests that UploadTask fetches a customer's EULA from the server over HTTPS. The task runs with a
 * context, a customer id and an enroll type, and its result is the EULA text. Exactly one GetEULA
 * call must reach the server, carrying those two ids.
 */
package com.zenroren.device.agent;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.preference.PreferenceManager;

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
    public void theEulaOfTheCustomerIsFetchedOverHttps() throws Exception {
        AgentServiceStandIn server = new AgentServiceStandIn().start();
        try {
            server.trustInThisJvm();
            // The account for customer 1234 holds the EULA. The ampersand in it checks that the
            // text comes back unaltered.
            server.addAccount("user@example.com", "secret", "1234").eula = "Terms & conditions";
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("serverurl", server.httpsUrl()).commit();

            // get() blocks until the task finishes. The "1234" and "2" become the custid and
            // enrolltype parameters checked below.
            assertEquals("Terms & conditions", new UploadTask(context, 1).execute(context, "1234", "2").get());
            List<AgentServiceStandIn.Call> calls = server.calls("GetEULA");
            assertEquals(1, calls.size());
            assertEquals("1234", calls.get(0).params.get("custid"));
            assertEquals("2", calls.get(0).params.get("enrolltype"));
        } finally {
            server.stop();
        }
    }
}
