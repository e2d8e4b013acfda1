/*
 * Drives the manual scanner screen from start to finish. It covers a storage scan that prompts for
 * each infected file, an app scan that starts an uninstall, the report list built from scan
 * results, and failures of quarantine and of signature loading. ScannerUI keeps its state in
 * static fields (scanThread, virusDialog, infectedPath, scanResults, scanRequested), so setUp
 * resets them and the loaded signatures before each test, then starts a fresh server with account
 * cust-1. A scan runs on scanThread, which the tests expect to sit in WAITING while a virus dialog
 * is shown. The tests answer the dialog from the main thread and treat a null scanThread as the
 * end of the scan.
 */
package com.zenroren.device.antivirus;

import static agentservice.StandInSupport.await;
import static agentservice.StandInSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import agentservice.AgentServiceStandIn;
import agentservice.StandInSupport;

import antivirus.scanner.ScanResultEntry;
import antivirus.scanner.ScanThread;
import antivirus.scanner.ScannerButtonListener;
import antivirus.scanner.SignatureScanner;

import app.agentutil.DeviceUtils2;

import com.zenroren.device.agent.TestSupport;
import com.zenroren.device.security.R;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScannerUITest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final File storage = Environment.getExternalStorageDirectory();
    private AgentServiceStandIn server;
    private AgentServiceStandIn.Account account;

    /** Runs a scan, answering each virus prompt with the button given for the file's name. */
    void scan(ScannerUI scanner, int scanButton, Map<String, Integer> answers) throws Exception {
        scanner.findViewById(scanButton).performClick();
        assertTrue(until(() -> {
            if (ScannerUI.virusDialog != null && ScannerUI.virusDialog.isShowing()
                    && ScannerUI.scanThread.getState() == Thread.State.WAITING) {
                ScannerUI.virusDialog.findViewById(answers.get(new File(ScannerUI.infectedPath).getName())).performClick();
            }
            // The poll ends once scanThread has been cleared to null, the sign that the scan has
            // finished.
            return ScannerUI.scanThread == null;
        }));
    }

    @Before
    public void setUp() throws Exception {
        ScanTestSupport.reset();
        ScannerUI.scanRequested = false;
        ScannerUI.virusDialog = null;
        ScannerUI.scanResults.clear();
        server = StandInSupport.start(context);
        account = server.addAccount("user@example.com", "secret", "cust-1");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void storageScanPromptsForEachInfectedFileDeletesOrQuarantinesItUploadsItAndReports() throws Exception {
        File deleted = ScanTestSupport.plant(account, "Download/dropper.apk", "infected one", "Trojan.A");
        // The second infected file sits in a subfolder, so the scan must descend into
        // Download/deep to find it.
        File quarantined = ScanTestSupport.plant(account, "Download/deep/payload.bin", "infected two", "Worm.B");
        File clean = ScanTestSupport.plant(account, "Download/notes.txt", "clean text", null);
        ScanTestSupport.downloadSignatures(context, "cust-1");
        Activity scanner = Robolectric.buildActivity(ScannerUI.class).setup().get();

        Map<String, Integer> answers = new HashMap<>();
        answers.put("dropper.apk", R.id.ButtonDelete);
        answers.put("payload.bin", R.id.ButtonQuarantine);
        scan((ScannerUI) scanner, R.id.ScanExternalStorageButton, answers);

        assertFalse(deleted.exists());
        assertFalse(quarantined.exists());
        // Quarantine moves the file into $cpQuarantine$ at the root of external storage under its
        // bare name, keeping its content unchanged.
        assertEquals("infected two", new String(Files.readAllBytes(new File(storage, "$cpQuarantine$/payload.bin").toPath())));
        assertTrue(clean.exists());
        Map<String, String> uploaded = new HashMap<>();
        for (AgentServiceStandIn.Call call : await(server, "UploadInfection", 2)) {
            uploaded.put(call.params.get("filename"), call.params.get("sha1") + " " + call.params.get("actiontaken"));
        }
        assertEquals(DeviceUtils2.sha1Hex("infected one") + " Deleted", uploaded.get(deleted.getPath()));
        assertEquals(DeviceUtils2.sha1Hex("infected two") + " Quarantined", uploaded.get(quarantined.getPath()));
        // Uploads are keyed by path: the clean file produces none, and each infected file's action
        // matches the button pressed for it.
        assertEquals(2, uploaded.size());

        Intent report = shadowOf(scanner).getNextStartedActivity();
        assertEquals(ScanReportUI.class.getName(), report.getComponent().getClassName());
        ListAdapter rows = Robolectric.buildActivity(ScanReportUI.class, report).setup().get().getListAdapter();
        assertEquals(2, rows.getCount());
        TextView status = rows.getView(0, null, null).findViewById(R.id.packagename);
        // The pattern accepts either status, so the check does not depend on which infected file
        // the scan reached first.
        assertTrue(status.getText().toString().matches("Status: (Deleted|Quarantined)"));
        assertFalse(ScannerUI.scanRequested);
    }

    @Test
    public void aFileThatIsCopiedButCannotBeDeletedIsNotReportedAsQuarantined() {
        ScannerUI scanner = Robolectric.buildActivity(ScannerUI.class).setup().get();
        ScannerUI.scanThread = new ScanThread(scanner);
        // readable, so the copy works, but no file of /proc can be deleted
        ScannerUI.infectedPath = "/proc/self/status";
        new ScannerButtonListener(scanner, 4).onClick(null);
        ScannerUI.scanThread = null;
        // Only the first result entry is read, which relies on setUp having cleared scanResults.
        assertEquals("Quarantine Error", ((ScanResultEntry) ScannerUI.scanResults.get(0)).status);
    }

    @Test
    public void aReportRowReusedForAFileWithoutAPackageShowsNoEarlierAppStatus() {
        ScanResultEntry app = new ScanResultEntry();
        app.packageName = "com.example.spy";
        app.status = "AppUninstall Initiated";
        ScanResultEntry file = new ScanResultEntry();
        file.status = "Deleted";
        ScannerUI.scanResults.add(app);
        ScannerUI.scanResults.add(file);
        ListAdapter rows = Robolectric.buildActivity(ScanReportUI.class).setup().get().getListAdapter();
        // Row 0's view is passed back as convertView for row 1, so the adapter must blank the
        // actiontaken text the app row filled in, because the file entry has no packageName.
        View row = rows.getView(1, rows.getView(0, null, null), null);
        assertEquals("Status: Deleted", ((TextView) row.findViewById(R.id.packagename)).getText().toString());
        assertEquals("", ((TextView) row.findViewById(R.id.actiontaken)).getText().toString());
    }

    @Test
    public void appScanStartsTheUninstallOfAnInfectedAppAndGoesOnWhenItReturns() throws Exception {
        File apk = ScanTestSupport.plant(account, "apps/base.apk", "infected app", "Spy.C");
        ScanTestSupport.downloadSignatures(context, "cust-1");
        PackageInfo app = new PackageInfo();
        app.packageName = "com.example.spy";
        app.applicationInfo = new android.content.pm.ApplicationInfo();
        app.applicationInfo.packageName = app.packageName;
        app.applicationInfo.sourceDir = apk.getPath();
        shadowOf(context.getPackageManager()).installPackage(app);
        ScannerUI scanner = Robolectric.buildActivity(ScannerUI.class).setup().get();

        scanner.findViewById(R.id.ScanAppsButton).performClick();
        // Waits until the prompt exists and the scan thread is blocked, so the Delete click is
        // handled while the scan is paused.
        assertTrue(until(() -> ScannerUI.virusDialog != null && ScannerUI.scanThread.getState() == Thread.State.WAITING));
        ScannerUI.virusDialog.findViewById(R.id.ButtonDelete).performClick();
        // For an app, Delete starts ACTION_DELETE for the package through startActivityForResult,
        // and the APK file itself stays on disk.
        Intent uninstall = shadowOf(scanner).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:com.example.spy", uninstall.getDataString());
        assertTrue(apk.exists());

        // Returning RESULT_OK from the uninstall screen lets the paused scan continue to its end,
        // after which the upload records AppUninstall Initiated.
        shadowOf(scanner).receiveResult(uninstall, Activity.RESULT_OK, null);
        assertTrue(until(() -> ScannerUI.scanThread == null));
        AgentServiceStandIn.Call upload = await(server, "UploadInfection", 1).get(0);
        assertEquals("com.example.spy", upload.params.get("packagename"));
        assertEquals(DeviceUtils2.sha1Hex("infected app"), upload.params.get("sha1"));
        assertEquals("AppUninstall Initiated", upload.params.get("actiontaken"));
    }

    @Test
    public void aSignatureFileThatDoesNotDecryptLeavesNoSignaturesLoaded() throws Exception {
        File infected = ScanTestSupport.plant(account, "Download/dropper.apk", "infected one", "Trojan.A");
        ScanTestSupport.downloadSignatures(context, "cust-1");
        // the file was encrypted for cust-1; a device of another customer cannot open it
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("custid", "cust-10").commit();

        // loadSignatures is called directly, so the failure can be checked without running a scan.
        SignatureScanner.loadSignatures(context);

        assertFalse(SignatureScanner.signaturesLoaded);
        // With no signatures loaded, scanFile reports a known infected file as not infected.
        assertFalse(new SignatureScanner().scanFile(infected.getPath()));
        List<String> log = TestSupport.activityLog(context);
        assertEquals("Failed to load antivirus signatures.", log.get(log.size() - 1));
        // A failed load must not leave a scan thread behind.
        assertNull(ScannerUI.scanThread);
    }
}
