/*
 * Tests how the agent reports what the package installer answers for an APK install. Each case
 * delivers a status, drains the background work and reads the outcome as the newest activity-log
 * entry. The cases are a failing session, a pending user confirmation that starts the installer's
 * confirm activity as a new task, a success for an app that was running, and a bare broadcast with
 * no extras. The success case grants the app the camera and relaunches it.
 */
package com.zenroren.device.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;

import app.agentutil.PackageUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InstallStatusReceiverTest {
    private final Application context = RuntimeEnvironment.getApplication();

    /** What the installer sends through the status receiver of a committed install. */
    void installerAnswers(boolean wasRunning, Intent status) throws Exception {
        // The wasRunning flag travels with the sender: the success case below passes true and
        // expects the app to be relaunched.
        IntentSender sender = PackageUtils.createInstallStatusSender(context, 7, "com.example.maps", wasRunning);
        sender.sendIntent(context, 0, status, null, null);
        // The receiver's work may continue off the main thread, so it is drained before anything
        // is checked.
        TestSupport.drainBackground();
    }

    String lastLog() {
        List<String> log = TestSupport.activityLog(context);
        // activityLog orders its entries by _id, so the last element is the newest entry.
        return log.get(log.size() - 1);
    }

    @Test
    public void aCommittedInstallIsReportedWithItsOutcome() throws Exception {
        File apk = new File(context.getCacheDir(), "maps.apk");
        // A four-byte file is enough here, because the session is made to fail before any content
        // is installed.
        Files.write(apk.toPath(), new byte[]{'P', 'K', 3, 4});
        assertTrue(PackageUtils.installApk(context, apk.getPath(), "com.example.maps"));
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        // installApk opened the only session in this test, so index 0 is that session.
        shadowOf(installer).setSessionFails(installer.getAllSessions().get(0).getSessionId());
        TestSupport.drainBackground();
        // Only the prefix is pinned: result 1 and the package name. The installer's message text
        // is left free.
        assertTrue(lastLog().startsWith("APK install failed. [package: com.example.maps, result: 1, message: "));

        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // A pending status that carries EXTRA_INTENT must make the receiver start that intent so
        // the user can confirm.
        installerAnswers(false, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm));
        Intent started = shadowOf(context).getNextStartedActivity();
        assertEquals(confirm.getAction(), started.getAction());
        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a non-activity context such
        // as a receiver.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals("APK install pending user confirmation. [com.example.maps]", lastLog());

        // installApp registers Maps with a launcher activity and an ungranted camera request. The
        // success case needs both, one for the grant and one for the relaunch.
        TestSupport.installApp(context, "com.example.maps", "Maps");
        ComponentName admin = TestSupport.becomeDeviceOwner(context);
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);

        installerAnswers(true, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        assertEquals(DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED,
                dpm.getPermissionGrantState(admin, "com.example.maps", android.Manifest.permission.CAMERA));
        // com.example.maps.Main is the launcher activity that installApp registered.
        assertEquals("com.example.maps.Main", shadowOf(context).getNextStartedActivity().getComponent().getClassName());
        assertEquals("App relaunched after update. [com.example.maps]", lastLog());
    }

    @Test
    public void aStatusWithoutExtrasCountsAsAFailure() throws Exception {
        // Sending the action with no extras reaches the receiver without a status, package or
        // message.
        context.sendBroadcast(new Intent("com.zenroren.device.security.INSTALL_COMPLETE"));
        TestSupport.drainBackground();

        // The missing extras become package null, message null and result 1, the same result code
        // as the failed session.
        assertEquals("APK install failed. [package: null, result: 1, message: null]", lastLog());
    }
}
