/*
 * Checks the final setup screen on a device the app owns with location off: it must first ask to
 * ignore battery optimizations, show prompts for the disabled location and for the manual date and
 * time, activate a reset password token, report a SetupComplete event to the server, and lead to
 * MainPage when its button is pressed.
 */
package com.zenroren.device.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.TextView;

import agentservice.AgentServiceStandIn;

import com.zenroren.device.security.MainPage;
import com.zenroren.device.security.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SetupCompleteTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void theLastScreenPromptsForWhatIsOffAndReportsTheSetupAsComplete() throws Exception {
        AgentServiceStandIn server = new AgentServiceStandIn().start();
        try {
            server.trustInThisJvm();
            // Points the app at this server, so that its upload shows up in server.calls.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("serverurl", server.httpsUrl()).commit();
            ComponentName admin = DeviceAdminPolicy.getComponentName(context);
            shadowOf(context.getSystemService(DevicePolicyManager.class)).setDeviceOwner(admin);
            // Location is off so that the location prompt appears.
            shadowOf(context.getSystemService(LocationManager.class)).setLocationEnabled(false);
            SetupComplete page = Robolectric.buildActivity(SetupComplete.class).setup().get();

            assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(page).getNextStartedActivity().getAction());
            List<String> prompts = new ArrayList<>();
            // Collects the message text of every dialog shown, so the checks below do not depend
            // on their order.
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                prompts.add(((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            }
            // Passing the collected prompts as the message shows all of them if the check fails.
            assertTrue(prompts.toString(), prompts.contains("Location tracking is currently disabled. Do you want to enable it?."));
            assertTrue(prompts.toString(), prompts.contains("Your device's date and time is set to manual. Please make sure it is up-to-date"));
            assertTrue(context.getSystemService(DevicePolicyManager.class).isResetPasswordTokenActive(admin));
            // The upload is not done by the end of setup; this polls up to 100 times, 50 ms apart,
            // about 5 seconds, running the main looper each round.
            for (int i = 0; i < 100 && server.calls("UploadEvent").isEmpty(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            assertEquals("SetupComplete", server.calls("UploadEvent").get(0).params.get("eventtype"));

            page.findViewById(R.id.setupcomplete).performClick();
            assertEquals(MainPage.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        } finally {
            server.stop();
        }
    }
}
