/*
 * Checks that unlocking the device starts the real-time scan service and that its folder watchers
 * scan each written file by its full path. The test plants a clean file and an infected file under
 * Download, then enables enrolment and realtime scanning. It broadcasts ACTION_USER_PRESENT, takes
 * the service start this causes and builds the service from that intent. It then finds the watcher
 * whose watchedPath is the Download folder and feeds it CLOSE_WRITE events by bare file name.
 * Last, it checks the activity log, the single notification and the infection upload.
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
import android.os.FileObserver;
import android.preference.PreferenceManager;

import agentservice.AgentServiceStandIn;
import agentservice.StandInSupport;

import antivirus.scanner.RealtimeFileObserver;

import app.agentutil.DeviceUtils2;

import com.zenroren.device.agent.TestSupport;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RealTimeScanServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void unlockStartsTheWatchAndEachWrittenFileIsCheckedByItsFullPath() throws Exception {
        ScanTestSupport.reset();
        AgentServiceStandIn server = StandInSupport.start(context);
        try {
            AgentServiceStandIn.Account account = server.addAccount("user@example.com", "secret", "cust-1");
            File clean = ScanTestSupport.plant(account, "Download/notes.txt", "clean text", null);
            File infected = ScanTestSupport.plant(account, "Download/payload.bin", "infected two", "Worm.B");
            ScanTestSupport.downloadSignatures(context, "cust-1");
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("enrolled", true)
                    .putBoolean("EnableRealtimeScan", true).commit();

            context.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
            StandInSupport.until(() -> true);
            // The unlock broadcast is expected to start RealTimeScanService; Robolectric only
            // records the start, so the test builds and starts the service itself from the
            // recorded intent.
            Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertEquals(RealTimeScanService.class.getName(), start.getComponent().getClassName());
            RealTimeScanService service = Robolectric.buildService(RealTimeScanService.class, start).create().startCommand(0, 1).get();
            assertEquals("Lumasec Antivirus Realtime scanner is ON", ShadowToast.getTextOfLatestToast());
            RealtimeFileObserver downloads = null;
            // watchers holds untyped objects, so each one is cast; the loop keeps the last watcher
            // whose path equals the folder both files were planted in, and downloads stays null if
            // none matches.
            for (Object watcher : service.watchers) {
                if (((RealtimeFileObserver) watcher).watchedPath.equals(clean.getParent())) {
                    downloads = (RealtimeFileObserver) watcher;
                }
            }

            // Android tells the observer of a written file by its name in the watched folder.
            downloads.onEvent(FileObserver.CLOSE_WRITE, "notes.txt");
            // The infected file is reported last, so its detection must be the newest log entry;
            // the clean file's entry is only checked to be present somewhere in the log.
            downloads.onEvent(FileObserver.CLOSE_WRITE, "payload.bin");

            List<String> log = TestSupport.activityLog(context);
            assertTrue(log.contains("Shieldware Antivirus scanned file : " + clean.getPath()));
            assertEquals("Shieldware Antivirus detected malicious file: " + infected.getPath(), log.get(log.size() - 1));
            List<Notification> shown = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
            assertEquals(1, shown.size());
            assertEquals(infected.getPath(), shadowOf(shown.get(0).contentIntent).getSavedIntent().getStringExtra("mesgtext"));
            // await waits for one UploadInfection call to reach the server, so the upload may
            // finish after onEvent has returned.
            AgentServiceStandIn.Call upload = await(server, "UploadInfection", 1).get(0);
            assertEquals(infected.getPath() + " " + DeviceUtils2.sha1Hex("infected two") + " Notified",
                    upload.params.get("filename") + " " + upload.params.get("sha1") + " " + upload.params.get("actiontaken"));
        } finally {
            server.stop();
        }
    }
}
