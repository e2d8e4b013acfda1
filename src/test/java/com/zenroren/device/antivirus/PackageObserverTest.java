/*
 * Checks that the install-time app scan reacts to newly added packages: a clean app is only
 * logged, while an infected one is logged, notified and reported to the server. The test plants
 * two APK files, and the account lists only one of their SHA-1s. It then downloads signatures and
 * commits the enrolment and install-time scan preferences. Each package is installed through
 * install, which registers it with the shadow package manager and hands PackageObserver the
 * ACTION_PACKAGE_ADDED broadcast directly. Results are read from the activity log, the posted
 * notifications and the server's recorded calls.
 */
package com.zenroren.device.antivirus;

import static agentservice.StandInSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.preference.PreferenceManager;

import agentservice.AgentServiceStandIn;
import agentservice.StandInSupport;

import app.agentutil.DeviceUtils2;

import com.zenroren.device.agent.TestSupport;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PackageObserverTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Registers a package whose sourceDir points at the planted file, so a scan of the app reads
     * that file's bytes, then delivers the package-added broadcast with a package: URI.
     */
    void install(String packageName, File apk) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.sourceDir = apk.getPath();
        shadowOf(context.getPackageManager()).installPackage(info);
        // (Robolectric registers the manifest's receivers without their data scheme, so it is delivered here)
        new PackageObserver().onReceive(context, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + packageName)));
    }

    @Test
    public void anInfectedNewAppIsNotifiedAndUploadedAndACleanOneIsOnlyLogged() throws Exception {
        ScanTestSupport.reset();
        // lastPackageName is a static field, so it is cleared to keep a value from an earlier test
        // from carrying into this one.
        PackageObserver.lastPackageName = null;
        AgentServiceStandIn server = StandInSupport.start(context);
        try {
            AgentServiceStandIn.Account account = server.addAccount("user@example.com", "secret", "cust-1");
            File cleanApk = ScanTestSupport.plant(account, "apps/clean.apk", "a clean app", null);
            // Only the spy file is given a virus id, so only its SHA-1 becomes a signature and the
            // clean file stays unlisted.
            File spyApk = ScanTestSupport.plant(account, "apps/spy.apk", "a spying app", "Spy.C");
            ScanTestSupport.downloadSignatures(context, "cust-1");
            // Both flags are committed before the first install, so they are in place when each
            // broadcast is handled.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("enrolled", true)
                    .putBoolean("EnableInstallTimeAppScan", true).commit();

            install("com.example.clean", cleanApk);
            install("com.example.spy", spyApk);

            assertEquals(2, TestSupport.activityLog(context).size());
            assertEquals("Lumasec Antivirus scanned app: com.example.clean", TestSupport.activityLog(context).get(0));
            assertEquals("Lumasec Antivirus detected malicious app: com.example.spy", TestSupport.activityLog(context).get(1));
            List<Notification> shown = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
            assertEquals(1, shown.size());
            // The notification's tap intent carries the infected package name in its mesgtext
            // extra.
            assertEquals("com.example.spy", shadowOf(shown.get(0).contentIntent).getSavedIntent().getStringExtra("mesgtext"));
            assertEquals("Infected App: com.example.spy", await(server, "UploadEvent", 1).get(0).params.get("eventdata"));
            AgentServiceStandIn.Call upload = await(server, "UploadInfection", 1).get(0);
            // The upload is compared as one joined string of package, file path, SHA-1 of the
            // content and action, so a mismatch shows all four fields at once.
            assertEquals("com.example.spy " + spyApk.getPath() + " " + DeviceUtils2.sha1Hex("a spying app") + " Notified",
                    upload.params.get("packagename") + " " + upload.params.get("filename") + " " + upload.params.get("sha1") + " "
                            + upload.params.get("actiontaken"));
        } finally {
            server.stop();
        }
    }
}
