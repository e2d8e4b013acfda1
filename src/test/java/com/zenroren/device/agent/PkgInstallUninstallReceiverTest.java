package com.zenroren.device.agent;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.preference.PreferenceManager;

import agentservice.AgentServiceStandIn;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PkgInstallUninstallReceiverTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void uploadInstallAppSendsThePackageOverHttpsAndReturnsTheServersResult() throws Exception {
        AgentServiceStandIn server = new AgentServiceStandIn().start();
        try {
            server.trustInThisJvm();
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("serverurl", server.httpsUrl())
                    .putString("custid", "1234").putString("agentid", "agent-1").commit();
            PkgInstallUninstallReceiver receiver = new PkgInstallUninstallReceiver();
            receiver.context = context;

            assertEquals("1", receiver.uploadInstallApp("Maps", "com.example.maps", "2.1", "user", "33", "4096", "PACKAGE_ADDED"));
            Map<String, String> params = server.calls("UploadInstallApp").get(0).params;
            assertEquals("1234", params.get("custid"));
            assertEquals("agent-1", params.get("agentid"));
            assertEquals("Maps", params.get("name"));
            assertEquals("com.example.maps", params.get("pkgname"));
            assertEquals("2.1", params.get("version"));
            assertEquals("user", params.get("type"));
            assertEquals("33", params.get("targetsdk"));
            assertEquals("4096", params.get("size"));
            assertEquals("PACKAGE_ADDED", params.get("operation"));
        } finally {
            server.stop();
        }
    }
}
