/*
 * Runs the SSL authentication session through its screen. Enable suspends each package listed in
 * SSLAuthSuspendPkgList, counts one daily attempt and sets an alarm SSLAuthDuration minutes ahead.
 * Either that alarm or the disable button lifts the suspension. The counter, stored under
 * SSLAuthenticate.getDailyAttemptKey, allows five sessions a day. setUp makes the app device
 * owner, which package suspension requires, and installs the two listed apps.
 */
package com.zenroren.device.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.zenroren.device.agent.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

/** The SSL authentication session, as the SSLAuthenticate screen's buttons and its alarm run it. */
@RunWith(RobolectricTestRunner.class)
public class SSLAuthenticateTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final DevicePolicyManager dpm = context.getSystemService(DevicePolicyManager.class);
    private final AlarmManager alarms = context.getSystemService(AlarmManager.class);
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
    private ComponentName admin;

    @Before
    public void setUp() {
        admin = TestSupport.becomeDeviceOwner(context);
        TestSupport.installApp(context, "com.example.mail", "Mail");
        TestSupport.installApp(context, "com.example.chat", "Chat");
        // Package names are separated by semicolons; SSLAuthDuration 5 means five minutes, as the
        // alarm check below shows.
        preferences.edit().putString("SSLAuthSuspendPkgList", "com.example.mail;com.example.chat").putString("SSLAuthDuration", "5").commit();
    }

    private SSLAuthenticate enable() {
        SSLAuthenticate screen = Robolectric.buildActivity(SSLAuthenticate.class).setup().get();
        screen.findViewById(R.id.sslauthenablebutton).performClick();
        return screen;
    }

    @Test
    public void enableStartsASessionThatTheAlarmOrDisableEnds() throws Exception {
        // start is taken before enabling, so the alarm's trigger time must be at least start plus
        // 300,000 ms.
        long start = System.currentTimeMillis();
        SSLAuthenticate screen = enable();
        assertEquals("Status: SSL authentication session started.", ((TextView) screen.findViewById(R.id.sslauthstatus)).getText().toString());
        assertTrue(dpm.isPackageSuspended(admin, "com.example.mail"));
        assertTrue(dpm.isPackageSuspended(admin, "com.example.chat"));
        assertEquals(1, preferences.getLong(SSLAuthenticate.getDailyAttemptKey(), 0));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertTrue(alarm.getTriggerAtMs() >= start + 5 * 60 * 1000L);

        // Firing the alarm sends its broadcast; idling the main looper lets the receiver run
        // before the checks.
        shadowOf(alarms).fireAlarm(alarm);
        ShadowLooper.idleMainLooper();
        assertFalse(dpm.isPackageSuspended(admin, "com.example.mail"));
        // The end of the session also writes SSLAuthEnable as false; the default of true makes a
        // missing key fail the check.
        assertFalse(preferences.getBoolean("SSLAuthEnable", true));

        // A second session on the same day raises the counter to 2.
        screen = enable();
        assertTrue(dpm.isPackageSuspended(admin, "com.example.chat"));
        screen.findViewById(R.id.sslauthdisablebutton).performClick();
        assertFalse(dpm.isPackageSuspended(admin, "com.example.chat"));
        // Once the session is disabled, its disable button is turned off.
        assertFalse(screen.findViewById(R.id.sslauthdisablebutton).isEnabled());
        assertEquals(2, preferences.getLong(SSLAuthenticate.getDailyAttemptKey(), 0));
    }

    @Test
    public void theFifthAttemptOfTheDayIsTheLast() throws Exception {
        // Four earlier attempts today make this enable the fifth: it still suspends the apps, and
        // then the enable button is disabled.
        preferences.edit().putLong(SSLAuthenticate.getDailyAttemptKey(), 4).commit();
        SSLAuthenticate screen = enable();
        assertTrue(dpm.isPackageSuspended(admin, "com.example.mail"));
        assertFalse(screen.findViewById(R.id.sslauthenablebutton).isEnabled());

        // A fresh screen reads the counter when it is created and offers no further attempt.
        screen = Robolectric.buildActivity(SSLAuthenticate.class).setup().get();
        assertEquals("Status: No more attempts left!", ((TextView) screen.findViewById(R.id.sslauthstatus)).getText().toString());
        assertFalse(screen.findViewById(R.id.sslauthenablebutton).isEnabled());
    }
}
