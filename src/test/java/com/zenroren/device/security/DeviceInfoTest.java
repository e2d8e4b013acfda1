/*
 * Robolectric tests of the DeviceInfo screen. Before each test, external storage is marked
 * mounted, the screen is opened and its report text is awaited. The tests then press copy and
 * save, and read back the clipboard, the report file on external storage, and the alert dialog
 * message that reports each outcome.
 */
package com.zenroren.device.security;

import static agentservice.StandInSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Environment;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
    /**
     * The file the save button writes; one test makes it a directory so the save fails.
     */
    private final File saved = new File(Environment.getExternalStorageDirectory(), "SentrixDeviceInfo.txt");
    private DeviceInfo screen;
    private String report;

    /**
     * Message of the most recent alert dialog, which the copy and save actions each show.
     */
    static String lastMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Before
    public void openTheReport() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        screen = Robolectric.buildActivity(DeviceInfo.class).setup().get();
        TextView text = screen.findViewById(R.id.deviceinfoText);
        // The report text appears after the screen opens, so it is polled with until; if it stays
        // empty, the assertion fails.
        assertTrue(until(() -> text.getText().length() > 0));
        report = text.getText().toString();
    }

    @Test
    public void theReportShowsAndIsCopiedAndSaved() throws Exception {
        // The report is passed as the assertion message, so a failing run prints the whole text.
        assertTrue(report, report.contains("ScreenOrientation=portrait\n") && report.contains("WallpaperSize=480x800\n")
                && report.contains("NetworkAvailable="));

        screen.findViewById(R.id.deviceinfoCopyButton).performClick();
        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(report, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Report is copied to clipboard", lastMessage());

        screen.findViewById(R.id.deviceinfoSaveButton).performClick();
        // The saved file must hold exactly the report shown on screen.
        assertEquals(report, new String(Files.readAllBytes(saved.toPath())));
        assertEquals("Report is saved at: " + saved.getPath(), lastMessage());
    }

    @Test
    public void aSaveThatFailsSaysSo() {
        // a folder stands where the report file would be written
        assertTrue(saved.mkdirs());

        screen.findViewById(R.id.deviceinfoSaveButton).performClick();

        // When the save fails, the dialog gives the same path with a could-not-be-saved message.
        assertEquals("Report could not be saved at: " + saved.getPath(), lastMessage());
    }
}
