/*
 * Checks the screen opened by tapping a virus notification. For an infected file, its Delete
 * button removes the file; for an infected app, it starts the uninstall; in both cases the screen
 * then finishes. Each test posts the notification through DeviceUtils2.showVirusNotification,
 * pulls the saved intent out of the first notification's content intent, and builds ScanNotifyUI
 * with that intent.
 */
package com.zenroren.device.antivirus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import app.agentutil.DeviceUtils2;

import com.zenroren.device.security.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScanNotifyUITest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Posts the virus notification as a detection does and opens the screen the user's tap opens. */
    Activity openFromNotification(String name, boolean isApp) {
        DeviceUtils2.showVirusNotification(context, name, isApp);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Only the first posted notification is read, so each test relies on starting with no
        // earlier notifications.
        Intent tap = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();
        return Robolectric.buildActivity(ScanNotifyUI.class, tap).setup().get();
    }

    @Test
    public void deleteRemovesTheInfectedFileAndCloses() throws Exception {
        File infected = new File(context.getCacheDir(), "payload.bin");
        // A real three-byte file is written to the cache folder, so its deletion can be observed
        // through exists().
        Files.write(infected.toPath(), new byte[]{1, 2, 3});
        Activity screen = openFromNotification(infected.getPath(), false);

        assertEquals("Malicious file detected", ((TextView) screen.findViewById(R.id.NotifyTitle)).getText().toString());
        TextView button = screen.findViewById(R.id.NotifyActionButton);
        assertEquals("Delete", button.getText().toString());
        button.performClick();

        assertFalse(infected.exists());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void deleteOfAnInfectedAppStartsItsUninstall() {
        Activity screen = openFromNotification("com.example.spy", true);

        screen.findViewById(R.id.NotifyActionButton).performClick();

        Intent uninstall = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        // The uninstall request names the notified package as a package: URI under ACTION_DELETE.
        assertEquals("package:com.example.spy", uninstall.getDataString());
        assertTrue(screen.isFinishing());
    }
}
