/*
 * Robolectric tests of the Android Enterprise setup that LoginPage starts on a work profile.
 * Before each test, an AgentServiceStandIn server is started and the preferences are pointed at
 * it. The app is made profile owner with managed users available, and each test installs the Play
 * Store and Play services at chosen versions before opening LoginPage. The setup's progress is
 * read from what it leaves behind: toasts, alert dialogs, dpcsupport log lines, registered
 * receivers, bound services and download requests. LoginPageTest.await drives the main looper
 * between checks, ShadowSystemClock moves time forward where the setup waits on a timer, and
 * WorkAccountClientStandIn is a shadow for every test.
 */
package com.zenroren.device.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.DownloadManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import agent.task.ActionReceiver;
import agent.task.DownloadTask;
import agent.task.TrustedSignatures;
import agentservice.AgentServiceStandIn;

import com.zenroren.device.admin.DeviceAdminPolicy;
import com.zenroren.device.admin.SetupComplete;
import com.zenroren.device.agent.TestSupport;

import update.ipc.PackageUpdateApi;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WorkAccountClientStandIn.class)
public class AndroidEnterpriseTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The tests write serverurl and fcm_token into these default preferences and read the enrolled
     * flag back from them.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    /**
     * The app's admin component: it is made profile owner before each test and device owner in one
     * test, and application restrictions are read back under it.
     */
    private final ComponentName admin = DeviceAdminPolicy.getComponentName(context);
    private AgentServiceStandIn server;

    @Before
    public void startServerOnAWorkProfile() throws Exception {
        server = new AgentServiceStandIn().start();
        server.trustInThisJvm();
        // An active account lets a login with these credentials go on to enrolment.
        server.addAccount("ann@example.com", "secret", "5150").status = "active";
        prefs.edit().putString("serverurl", server.httpsUrl()).putString("fcm_token", "push-token-1").commit();
        // Profile owner plus FEATURE_MANAGED_USERS is the case in which LoginPage starts the
        // setup.
        shadowOf(context.getSystemService(DevicePolicyManager.class)).setProfileOwner(admin);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MANAGED_USERS, true);
        // LoginPage.statusMessage is static, so it is cleared here or it would carry over from an
        // earlier test.
        LoginPage.statusMessage = "";
    }

    @After
    public void stopServer() {
        // Runs after every test, passing or failing, so each test gets a new server.
        server.stop();
    }

    /**
     * Registers an enabled package at the given versionCode with the shadow package manager. Tests
     * call it again for the same name to model an update.
     */
    private void install(String packageName, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.enabled = true;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    @Test
    public void withPlayReadyTheWorkAccountIsAddedFromTheTokenAndTheLoginGoesOn() throws Exception {
        // With these two versions, the setup goes straight on to success without updating
        // anything.
        install("com.android.vending", 81531400);
        install("com.google.android.gms", 12800000);
        LoginPage page = Robolectric.buildActivity(LoginPage.class).setup().get();
        // The success toast is the setup's finishing signal; await idles the main looper while
        // polling for it.
        LoginPageTest.await(() -> "Android Enterprise environment initialization success.".equals(ShadowToast.getTextOfLatestToast()));
        // The setup sets enableWorkAccountAdmin in the application restrictions for Play services,
        // under the app's admin component.
        assertTrue(context.getSystemService(DevicePolicyManager.class).getApplicationRestrictions(admin, "com.google.android.gms")
                .getBoolean("enableWorkAccountAdmin"));

        ((EditText) page.findViewById(R.id.userideditor)).setText("ann@example.com");
        ((EditText) page.findViewById(R.id.passwordeditor)).setText("secret");
        page.findViewById(R.id.loginbutton).performClick();
        // The page finishes once enrolment is done. By then there is exactly one afwEnroll call,
        // and its token has produced one com.google.work account through WorkAccountClientStandIn.
        LoginPageTest.await(page::isFinishing);
        assertEquals(1, server.calls("afwEnroll").size());
        assertEquals(1, AccountManager.get(context).getAccountsByType("com.google.work").length);
        assertTrue(page.initialized);
        assertTrue(prefs.getBoolean("enrolled", false));
        assertEquals(SetupComplete.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }

    /** Opens the login page, whose setup thread checks the preconditions, and returns what it shows. */
    private String setupError() throws Exception {
        // Clearing the latest dialog makes the await below wait for a dialog shown by this page,
        // not one left from an earlier call.
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(LoginPage.class).setup();
        LoginPageTest.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Returns the dialog's message text; callers check the error code at its end.
        return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void aMissingPlayStoreAndThenMissingPlayServicesAreShownOnTheLoginPage() throws Exception {
        // With no Play Store, the setup fails on the store. Installing the store moves the failure
        // on to Play services, which shows the two checks run in that order.
        assertTrue(setupError().endsWith("[Error: PLAY_STORE_NOT_FOUND]"));
        install("com.android.vending", 81531400);
        assertTrue(setupError().endsWith("[Error: PLAY_SERVICES_NOT_FOUND]"));
    }

    /** Opens the login page with Play ready and returns whether the setup stopped with the logged reason. */
    private boolean stoppedWithAPrecondition(String reason) throws Exception {
        // These are the same versions as the success case, so only the condition the test breaks
        // can stop the setup.
        install("com.android.vending", 81531400);
        install("com.google.android.gms", 12800000);
        Robolectric.buildActivity(LoginPage.class).setup();
        LoginPageTest.await(() -> ShadowToast.getTextOfLatestToast() != null);
        // The toast alone does not say why the setup stopped, so an exact dpcsupport log message
        // equal to the reason is required too.
        return ShadowToast.getTextOfLatestToast().startsWith("Updating the Google playservices software in the background.")
                && ShadowLog.getLogsForTag("dpcsupport").stream().anyMatch(log -> log.msg.equals(reason));
    }

    @Test
    public void aPermissionMissingFromTheManifestStopsTheSetup() throws Exception {
        // Edits the app's own package info in place. Removing GET_ACCOUNTS from
        // requestedPermissions makes the setup log that permission's name as the missing one.
        PackageInfo self = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        List<String> requested = new ArrayList<>(Arrays.asList(self.requestedPermissions));
        requested.remove(Manifest.permission.GET_ACCOUNTS);
        self.requestedPermissions = requested.toArray(new String[0]);
        assertTrue(stoppedWithAPrecondition("Missing required permission from manifest: android.permission.GET_ACCOUNTS"));
    }

    @Test
    @Config(shadows = {WorkAccountClientStandIn.class, OldClientLibrary.class})
    public void anOutdatedClientLibraryStopsTheSetup() throws Exception {
        // With OldClientLibrary added as a shadow, the setup logs the minimum gmscore sdk version,
        // 11200000, as its reason.
        assertTrue(stoppedWithAPrecondition("Must have gmscore sdk version at least 11200000"));
    }

    /**
     * Moves the Robolectric clock forward and always returns true, so it can sit first in an &&
     * inside an await condition. Each poll then advances time once before the dialog check.
     */
    private static boolean advancedBy(Duration step) {
        ShadowSystemClock.advanceBy(step);
        return true;
    }

    /**
     * True while an ActionReceiver is registered on the application, which is how the setup waits
     * for the checkin broadcast.
     */
    private boolean waitsForCheckin() {
        return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .anyMatch(wrapper -> wrapper.broadcastReceiver instanceof ActionReceiver);
    }

    @Test
    public void anOldPlayServicesWaitsForCheckinAndTimesOut() throws Exception {
        install("com.android.vending", 81531400);
        // At 12000000, Play services is old enough that the setup registers for the checkin and
        // waits.
        install("com.google.android.gms", 12000000);
        Robolectric.buildActivity(LoginPage.class).setup();
        LoginPageTest.await(this::waitsForCheckin);
        assertTrue(waitsForCheckin());
        // The timeout is posted just after the receiver is registered: the clock moves on until it fires.
        LoginPageTest.await(() -> advancedBy(Duration.ofMinutes(2)) && ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString()
                .endsWith("[Error: CHECKIN_TIMEOUT]"));
        // After the timeout, the ActionReceiver is no longer registered.
        assertTrue(!waitsForCheckin());
    }

    /** Google services framework's settings, the host's part: the android id a checkin gives. */
    public static class GservicesStandIn extends TestSupport.QueryOnlyProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"key", "value"});
            cursor.addRow(new Object[]{args[0], "3a4f1c9e2b7d6058"});
            return cursor;
        }
    }

    @Test
    public void afterCheckinThePlayStoreUpdatesPlayServicesAndTheSetupSucceeds() throws Exception {
        install("com.android.vending", 81531400);
        install("com.google.android.gms", 12000000);
        List<String> updated = new ArrayList<>();
        // The Play Store's package update service: it updates the package it is asked for.
        Binder store = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                // enforceInterface throws if the caller wrote a different descriptor, so only
                // calls on the update interface are recorded.
                data.enforceInterface(PackageUpdateApi.DESCRIPTOR);
                updated.add(data.readString());
                // Installing the requested package at 12800000 is what lets the setup's later
                // status check find Play services updated.
                install(updated.get(0), 12800000);
                // Follows the AIDL reply layout: no exception, then 1 to mark a non-null Bundle,
                // then the Bundle itself with success set to true.
                reply.writeNoException();
                reply.writeInt(1);
                Bundle answer = new Bundle();
                answer.putBoolean("success", true);
                answer.writeToParcel(reply, 0);
                return true;
            }
        };
        // Any bind to the Play Store's PackageUpdateService now receives this binder.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "PackageUpdateService"), store);
        Robolectric.buildActivity(LoginPage.class).setup();
        LoginPageTest.await(this::waitsForCheckin);
        // The gservices provider is created once the setup is waiting, and only then is the
        // checkin-complete broadcast sent. The setup can then read the android id from the
        // provider.
        Robolectric.buildContentProvider(GservicesStandIn.class).create("com.google.android.gsf.gservices");
        context.sendBroadcast(new Intent("com.google.android.checkin.CHECKIN_COMPLETE"));
        LoginPageTest.await(() -> !updated.isEmpty());
        // Exactly one update was requested, and it was for Play services.
        assertEquals(List.of("com.google.android.gms"), updated);
        // The update's status is checked every 10 s.
        LoginPageTest.await(() -> advancedBy(Duration.ofSeconds(10)) && ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Android Enterprise environment initialization success.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Returns the registered DownloadTask receiver, or null once it has been unregistered.
     */
    private DownloadTask download() {
        return (DownloadTask) shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .map(wrapper -> wrapper.broadcastReceiver).filter(receiver -> receiver instanceof DownloadTask)
                .findFirst().orElse(null);
    }

    @Test
    public void aDeviceOwnerDownloadsAndInstallsANewerPlayStore() throws Exception {
        // Robolectric's DevicePolicyManager holds both owners, so LoginPage starts the setup (it does
        // for a profile owner) and SetupTask takes the device owner's steps.
        shadowOf(context.getSystemService(DevicePolicyManager.class)).setDeviceOwner(admin);
        // A Play Store at 80000000 leads the setup, as device owner, to download a newer one.
        install("com.android.vending", 80000000);
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo("com.android.vending").signatures =
                new Signature[]{TrustedSignatures.GMS_SIGNATURE};
        install("com.google.android.gms", 12800000);
        Robolectric.buildActivity(LoginPage.class).setup();
        // Waits until the DownloadTask is registered and has queued its download, because its id
        // is needed next.
        LoginPageTest.await(() -> download() != null && download().downloadId != null);
        DownloadTask download = download();
        DownloadManager downloads = context.getSystemService(DownloadManager.class);
        // The download manager's request for that id gives the destination path. Writing bytes
        // there and marking the request successful completes the download.
        ShadowDownloadManager.ShadowRequest request = Shadow.extract(shadowOf(downloads).getRequest(download.downloadId));
        Files.write(new File(request.getDestination().getPath()).toPath(), "play-store-apk".getBytes());
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // Robolectric's package installer reports a committed session as installed at once: the
        // Play Store it brings is in place by then.
        install("com.android.vending", 81531400);
        // The completion broadcast carries the id as a long, the type DownloadManager uses for
        // download ids.
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, (long) download.downloadId));
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        LoginPageTest.await(() -> ShadowToast.getTextOfLatestToast() != null);
        // The first install session belongs to the Play Store package.
        assertEquals("com.android.vending", installer.getAllSessions().get(0).getAppPackageName());
        // After the install, the DownloadTask is unregistered and the downloaded APK file is
        // deleted.
        assertTrue(download() == null && !download.apkFile.exists());

        assertEquals("Android Enterprise environment initialization success.", ShadowToast.getTextOfLatestToast());
    }
}
