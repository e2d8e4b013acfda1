/*
 * Tests consent for SMS uploads. The first SMS broadcast shows a prompt. Allow stores "1" and
 * uploads that message and later ones without asking again. Refuse stores "0" and uploads nothing.
 * The server starts before every test with fcm_token set to token-1, which the upload must send
 * back as its token parameter.
 */
package com.zenroren.device.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Telephony;

import agentservice.AgentServiceStandIn;
import agentservice.StandInSupport;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SMSReceiverTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    private AgentServiceStandIn server;

    /** The broadcast Android sends for an SMS from +31612345678 through the centre +31624000000. */
    static Intent sms(String body) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // centre address, SMS-DELIVER, sender (11 digits, international, semi-octets), PID, UCS-2
        pdu.writeBytes(new byte[]{7, (byte) 0x91, 0x13, 0x26, 0x04, 0, 0, (byte) 0xF0, 0x04, 11, (byte) 0x91,
                0x13, 0x16, 0x32, 0x54, 0x76, (byte) 0xF8, 0, 0x08, 0x52, 0x10, 0x71, 0x21, 0x43, 0x65, 0});
        // The body is encoded as UTF-16BE to match the UCS-2 coding named above. The length byte
        // written before it counts bytes: "Meeting at 10" has 13 characters, so 26.
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        pdu.write(text.length);
        pdu.writeBytes(text);
        // The format extra tells the platform's PDU parser which SMS encoding the pdus use.
        return new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION).putExtra("pdus", new Object[]{pdu.toByteArray()})
                .putExtra("format", "3gpp");
    }

    /** Delivers the broadcast; returns the consent prompt it showed, if any. */
    AlertDialog receive(Intent intent) throws InterruptedException {
        // The reset keeps a dialog left over from an earlier receive from being returned as this
        // one's prompt.
        ShadowAlertDialog.reset();
        context.sendBroadcast(intent);
        TestSupport.drainBackground();
        // This returns null when the broadcast showed no prompt.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    void press(AlertDialog prompt, int button) throws InterruptedException {
        prompt.getButton(button).performClick();
        // Idling the main looper runs the click handler. The drain that follows lets any upload it
        // started finish.
        shadowOf(Looper.getMainLooper()).idle();
        TestSupport.drainBackground();
    }

    @Before
    public void start() throws Exception {
        server = StandInSupport.start(context);
        prefs.edit().putString("fcm_token", "token-1").commit();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void theFirstSmsAsksAndAllowUploadsItAndTheNextOnes() throws Exception {
        // A broadcast without pdus shows no prompt. Since only two uploads are counted later, it
        // also uploads nothing.
        assertNull(receive(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)));

        press(receive(sms("Meeting at 10")), AlertDialog.BUTTON_POSITIVE);
        assertEquals("1", prefs.getString("SMSUploadAllowedByUser", ""));
        // With consent stored, the second SMS is uploaded without a new prompt.
        assertNull(receive(sms("Moved to 11")));

        assertEquals(2, server.calls("UploadSMS").size());
        Map<String, String> first = server.calls("UploadSMS").get(0).params;
        // The sender and centre numbers are the ones the PDU from sms() carries, and the token is
        // the one set in start().
        assertEquals("+31612345678|Meeting at 10|+31624000000|token-1",
                first.get("sender") + "|" + first.get("body") + "|" + first.get("code") + "|" + first.get("token"));
        assertEquals("Moved to 11", server.calls("UploadSMS").get(1).params.get("body"));
    }

    @Test
    public void refuseStoresTheRefusalAndNothingIsUploaded() throws Exception {
        press(receive(sms("Meeting at 10")), AlertDialog.BUTTON_NEGATIVE);
        assertEquals("0", prefs.getString("SMSUploadAllowedByUser", ""));
        // Once refused, later messages show no prompt either.
        assertNull(receive(sms("Moved to 11")));

        assertEquals(0, server.calls("UploadSMS").size());
    }
}
