/*
 * Tests PkgInstallUninstallReceiver. First, uploadInstallApp is called directly and must send the
 * package details over HTTPS and return the server's result. Then onReceive handles added and
 * removed broadcasts on an enrolled device-owner device with a permission policy. The test checks
 * the camera grant, the UploadInstallApp calls, the UploadEvent events and the activity log, and
 * that the agent's own package is not reported. A removal flagged as part of an update must report
 * nothing at all.
 */
package com.zenroren.device.agent;

import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import agentservice.AgentServiceStandIn;
import agentservice.StandInSupport;

import java.util.Arrays;
import java.util.List;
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
        // This server is started directly, not through StandInSupport, so the preferences the
        // receiver reads are set by hand below.
        AgentServiceStandIn server = new AgentServiceStandIn().start();
        try {
            server.trustInThisJvm();
            // The server URL, customer id and agent id go into the default preferences. The ids
            // reappear as request parameters checked below.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("serverurl", server.httpsUrl())
                    .putString("custid", "1234").putString("agentid", "agent-1").commit();
            PkgInstallUninstallReceiver receiver = new PkgInstallUninstallReceiver();
            // The context field is set by hand because uploadInstallApp is called here without
            // going through onReceive.
            receiver.context = context;

            // Arguments map in order to name, pkgname, version, type, targetsdk, size and
            // operation. The returned "1" is the server's result.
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

    @Test
    public void anEnrolledDeviceGrantsByPolicyAndReportsInstallsAndRemovalsButNotItsOwn() throws Exception {
        AgentServiceStandIn server = StandInSupport.start(context);
        try {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("enrolled", true).commit();
            ComponentName admin = TestSupport.becomeDeviceOwner(context);
            // The camera grant asserted below depends on this Permission Policy row stored in
            // tbPolicy.
            TestSupport.putPolicy(context, "Permission Policy", "setPermissionPolicy", "1");
            TestSupport.installApp(context, "com.example.maps", "Maps");
            PkgInstallUninstallReceiver receiver = new PkgInstallUninstallReceiver();

            // (Robolectric registers the manifest's receivers without their data scheme, so it is delivered here)
            receiver.onReceive(context, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + context.getPackageName())));
            receiver.onReceive(context, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.maps")));
            receiver.onReceive(context, new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.maps")));

            DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            // installApp left the camera ungranted, so the grant here comes from the receiver
            // acting on the policy.
            assertEquals(DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED,
                    dpm.getPermissionGrantState(admin, "com.example.maps", Manifest.permission.CAMERA));
            // The uploads may arrive after onReceive returns, so the test waits for two before
            // reading them.
            List<AgentServiceStandIn.Call> uploads = StandInSupport.await(server, "UploadInstallApp", 2);
            assertEquals(2, uploads.size());
            Map<String, String> added = uploads.get(0).params;
            // The version 2.1 comes from the PackageInfo that installApp built. The type value is
            // filled in by the receiver itself.
            assertEquals("Maps com.example.maps 2.1 2 PACKAGE_ADDED", added.get("name") + " " + added.get("pkgname") + " "
                    + added.get("version") + " " + added.get("type") + " " + added.get("operation"));
            assertEquals("PACKAGE_REMOVED", uploads.get(1).params.get("operation"));
            // One event is expected per Maps broadcast, the install naming the label and the
            // uninstall only the package.
            assertEquals(Arrays.asList("InstalledApp: App: Maps [com.example.maps]", "UninstalledApp: App: com.example.maps"),
                    TestSupport.events(server));
            assertEquals(Arrays.asList("App Installed", "App Uninstalled"), TestSupport.activityLog(context));
        } finally {
            server.stop();
        }
    }

    @Test
    public void theRemovalThatAnUpdateSendsIsNoUninstall() throws Exception {
        AgentServiceStandIn server = StandInSupport.start(context);
        try {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("enrolled", true).commit();
            TestSupport.installApp(context, "com.example.maps", "Maps");
            new PkgInstallUninstallReceiver().onReceive(context, new Intent(Intent.ACTION_PACKAGE_REMOVED,
                    Uri.parse("package:com.example.maps")).putExtra(Intent.EXTRA_REPLACING, true));
            TestSupport.drainBackground();
            // A zero sum means neither an install upload nor an event was sent.
            assertEquals(0, server.calls("UploadInstallApp").size() + server.calls("UploadEvent").size());
            assertEquals(0, TestSupport.activityLog(context).size());
        } finally {
            server.stop();
        }
    }
}
