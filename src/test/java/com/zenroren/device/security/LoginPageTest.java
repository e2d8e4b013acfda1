package com.zenroren.device.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import agentservice.AgentServiceStandIn;
import app.agentutil.DeviceUtils2;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginPageTest {
    @Test
    public void loginAccountStatusAndWorkAccountEnrollmentAskTheServer() throws Exception {
        AgentServiceStandIn server = new AgentServiceStandIn().start();
        try {
            server.addAccount("user@example.com", "secret", "1234").status = "suspended";
            LoginPage page = Robolectric.buildActivity(LoginPage.class).get();
            PreferenceManager.getDefaultSharedPreferences(page).edit().putString("serverurl", server.httpUrl()).commit();

            assertEquals(1234L, page.userLogin("user@example.com", DeviceUtils2.sha1Hex("secret")));
            assertEquals("user@example.com", server.calls("UserLogin").get(0).params.get("userid"));

            assertEquals("suspended", LoginPage.getAccountStatus(page, "1234", "agent-1"));
            assertEquals("agent-1", server.calls("GetAccountStatus").get(0).params.get("agentid"));

            String token = page.enrollWithAfw("1234", "user@example.com", "agent-1", "Front desk");
            assertTrue(token.startsWith("afw-"));
            Map<String, String> afw = server.calls("afwEnroll").get(0).params;
            assertEquals("1234", afw.get("custid"));
            assertEquals("user@example.com", afw.get("email"));
            assertEquals("agent-1", afw.get("agentid"));
            assertEquals("Front desk", afw.get("displayname"));
        } finally {
            server.stop();
        }
    }
}
