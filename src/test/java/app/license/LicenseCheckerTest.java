package app.license;

import static agentservice.StandInSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import agentservice.AgentServiceStandIn;
import agentservice.StandInSupport;

import com.zenroren.device.admin.DeviceAdminPolicy;
import com.zenroren.device.agent.TestSupport;
import com.zenroren.device.license.LicensePromptActivity;
import com.zenroren.device.security.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LicenseCheckerTest {
    private final Application context = RuntimeEnvironment.getApplication();

    /** Hands the status to the checker and returns the prompt it opened (null if none), checking its notification. */
    Intent prompt(String status) {
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cleared first, so the count checked below covers only this call's notification.
        notifications.cancelAll();
        boolean handled = new LicenseChecker(context).notifyAccountStatus(status);
        Intent opened = shadowOf(context).getNextStartedActivity();
        // An activity must start exactly when notifyAccountStatus returns true.
        assertEquals(handled, opened != null);
        assertEquals(handled ? 1 : 0, shadowOf(notifications).size());
        return opened;
    }

    @Test
    public void eachStatusThatEndsTheServiceOpensThePromptWithItsNotificationAndOthersDoNothing() {
        // suspended and cancelled open an "account" prompt, while retired opens a "license" one.
        assertEquals("account", prompt("suspended").getStringExtra("type"));
        assertEquals("account", prompt("cancelled").getStringExtra("type"));
        assertEquals("license", prompt("retired").getStringExtra("type"));
        Intent deleted = prompt("deletedDevice");
        assertEquals(LicensePromptActivity.class.getName(), deleted.getComponent().getClassName());
        // deletedDevice opens LicensePromptActivity and passes the status itself as an extra.
        assertEquals("deletedDevice", deleted.getStringExtra("status"));

        // For active and onHold, no activity starts and no notification is posted.
        assertNull(prompt("active"));
        assertNull(prompt("onHold"));
    }

    @Test
    public void notNowAsksTheServerAgainAndEraseWipesTheDevice() throws Exception {
        AgentServiceStandIn server = StandInSupport.start(context);
        try {
            // Later status requests for cust-1 are answered with "active".
            server.addAccount("user@example.com", "secret", "cust-1").status = "active";
            Intent intent = prompt("suspended");
            LicensePromptActivity screen = Robolectric.buildActivity(LicensePromptActivity.class, intent).setup().get();
            // The screen shows the message extra that the checker put in the intent.
            assertEquals(intent.getStringExtra("message"), ((TextView) screen.findViewById(R.id.accountStatusText)).getText().toString());

            DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            // The admin is made active before erasing, as in the DisableMDM test.
            shadowOf(dpm).setActiveAdmin(new ComponentName(context, DeviceAdminPolicy.class));
            screen.findViewById(R.id.RemoveMDM).performClick();
            AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // The newest activity log entry records the end user's erase.
            assertEquals("Device was erased by end user.", TestSupport.activityLog(context).get(0));
            assertEquals(1, shadowOf(dpm).getWipeCalledTimes());

            screen.findViewById(R.id.NotNow).performClick();
            assertTrue(screen.isFinishing());
            // await waits for the background GetAccountStatus call, which carries the customer id
            // set by StandInSupport.start.
            assertEquals("cust-1", await(server, "GetAccountStatus", 1).get(0).params.get("custid"));
            // The server's "active" answer ends up in the MDMLicense preference.
            assertTrue(StandInSupport.until(() -> "active".equals(PreferenceManager.getDefaultSharedPreferences(context).getString("MDMLicense", ""))));
        } finally {
            server.stop();
        }
    }
}
