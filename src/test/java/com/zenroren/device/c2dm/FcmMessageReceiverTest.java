/*
 * Checks how FcmMessageReceiver handles Firebase data messages and token updates against the
 * server started in setUp. push builds a RemoteMessage from a Bundle holding a command and
 * optional data, then calls onMessageReceived directly. The tests then wait for the server calls a
 * command causes, or inspect the activities it starts. They cover the heartbeat and command-centre
 * commands, remote access with its install fallbacks, the location and licence commands, and the
 * cached token.
 */
package com.zenroren.device.c2dm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.PreferenceManager;

import agentservice.AgentServiceStandIn;
import agentservice.StandInSupport;

import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.provider.FirebaseInitProvider;
import com.zenroren.device.license.LicensePromptActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class FcmMessageReceiverTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private AgentServiceStandIn server;
    private FcmMessageReceiver receiver;

    @Before
    public void setUp() throws Exception {
        server = StandInSupport.start(context);
        // setupService creates the service and runs its onCreate, so each test gets a receiver
        // that has been through its normal start.
        receiver = Robolectric.setupService(FcmMessageReceiver.class);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Hands the service a data message as Firebase does once Google has delivered it. */
    private void push(String command, String data) {
        Bundle bundle = new Bundle();
        bundle.putString("command", command);
        // Without data, the key is left out of the bundle rather than stored as null.
        if (data != null) {
            bundle.putString("data", data);
        }
        receiver.onMessageReceived(new RemoteMessage(bundle));
    }

    @Test
    public void heartbeatAndCommandCentreCommandsReachTheServer() throws Exception {
        push("cmdHeartBeatFullProps", null);
        assertEquals(1, StandInSupport.await(server, "UploadProperties", 1).size());
        push("cmdHeartBeat", null);
        // Each heartbeat checks for commands when it ends; cmdCenter checks once more.
        StandInSupport.await(server, "DownloadCommands", 2);
        push("cmdCenter", null);
        assertEquals(3, StandInSupport.await(server, "DownloadCommands", 3).size());
        // Index 1 is the second HeartBeat, the one pushed as cmdHeartBeat; its source and ondemand
        // params mark it as requested by a push.
        assertEquals("cmdHeartBeat", server.calls("HeartBeat").get(1).params.get("source"));
        assertEquals("true", server.calls("HeartBeat").get(1).params.get("ondemand"));
        // Only the full-properties command uploads properties; the plain heartbeat and cmdCenter
        // add no further uploads.
        assertEquals(1, server.calls("UploadProperties").size());
    }

    @Test
    public void remoteAccessTriesASilentInstallThenThePlayStoreAndStartsTheAppOnceInstalled() throws Exception {
        push("cmdRemoteAccess", null);
        // The first request opens no activity; only the second one opens the remote-access app's
        // Play Store page.
        assertNull(shadowOf(context).getNextStartedActivity());
        push("cmdRemoteAccess", null);
        assertEquals("https://play.google.com/store/apps/details?id=com.zenroren.cr",
                shadowOf(context).getNextStartedActivity().getDataString());

        ComponentName remote = new ComponentName("com.zenroren.cr", "com.zenroren.cr.Main");
        // The app counts as installed once an activity with a MAIN/LAUNCHER filter is registered
        // for its package, giving the third request a launcher activity to start.
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(remote);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(remote, launcher);
        push("cmdRemoteAccess", null);
        assertEquals(remote, shadowOf(context).getNextStartedActivity().getComponent());
    }

    @Test
    public void locationAndLicenceCommands() throws Exception {
        // placeDevice is given latitude -33.9. After the main looper runs, the same value is
        // expected as the string stored under location-latitude.
        StandInSupport.placeDevice(context, -33.9);
        push("cmdRequestLocation", null);
        ShadowLooper.idleMainLooper();
        assertEquals("-33.9", PreferenceManager.getDefaultSharedPreferences(context).getString("location-latitude", ""));

        // With data, the licence command opens the prompt at once with that status. Without data,
        // it asks the server, and the account's suspended status is shown and also stored as
        // MDMLicense.
        push("cmdEnforceLicenseUpdate", "cancelled");
        Intent prompt = shadowOf(context).getNextStartedActivity();
        assertEquals(LicensePromptActivity.class.getName(), prompt.getComponent().getClassName());
        assertEquals("cancelled", prompt.getStringExtra("status"));

        server.addAccount("user@example.com", "secret", "cust-1").status = "suspended";
        push("cmdEnforceLicenseUpdate", null);
        // The status comes from a server call, so the test waits until an activity start is
        // recorded before taking it.
        StandInSupport.until(() -> shadowOf(context).peekNextStartedActivity() != null);
        assertEquals("suspended", shadowOf(context).getNextStartedActivity().getStringExtra("status"));
        assertEquals("suspended", PreferenceManager.getDefaultSharedPreferences(context).getString("MDMLicense", ""));
    }

    @Test
    public void aNewTokenIsCachedAndReturned() {
        // Android installs the app's providers when its process starts; Robolectric leaves that to the test.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.zenroren.device.security.firebaseinitprovider");
        // The cached token is removed, so the first read takes the path with nothing cached.
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove("fcm_token").commit();
        // Nothing cached: Firebase, initialised from the app's settings, is asked for a token and "" returned.
        assertEquals("", FcmMessageReceiver.getCachedToken(context));
        // onNewToken stores the new token, and the next read returns it.
        receiver.onNewToken("token-2");
        assertEquals("token-2", FcmMessageReceiver.getCachedToken(context));
    }
}
