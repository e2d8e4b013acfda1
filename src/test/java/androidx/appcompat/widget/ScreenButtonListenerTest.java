/*
 * Robolectric tests of the app's screen buttons. On DisableMDM, the confirm button opens a dialog:
 * its positive choice deactivates the admin and reports an MdmProfileUninstall event, and its
 * neutral choice wipes the device. The OK buttons of NotifyPopup and PolicyEnforceUI finish their
 * activities. chooseOnDisableMdm makes the admin active, opens the screen, clicks through the
 * dialog and drains the main looper, so the assertions that follow see the finished click.
 */
package androidx.appcompat.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;

import agentservice.AgentServiceStandIn;

import com.zenroren.device.admin.DeviceAdminPolicy;
import com.zenroren.device.security.DisableMDM;
import com.zenroren.device.security.NotifyPopup;
import com.zenroren.device.security.PolicyEnforceUI;
import com.zenroren.device.security.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ScreenButtonListenerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);

    /** DisableMDM's button, then one of its dialog's choices. */
    private void chooseOnDisableMdm(int choice) {
        // The admin must be active first, so that the deactivation checked after removal is a real
        // change.
        shadowOf(dpm).setActiveAdmin(DeviceAdminPolicy.getComponentName(app));
        DisableMDM screen = Robolectric.buildActivity(DisableMDM.class).setup().get();
        screen.findViewById(R.id.disableMDMConfirmButton).performClick();
        // The latest dialog is the one the confirm button just opened.
        ShadowAlertDialog.getLatestAlertDialog().getButton(choice).performClick();
        // Runs the work the click posted before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void removeMdmDeactivatesTheAdminAndReportsIt() throws Exception {
        AgentServiceStandIn server = new AgentServiceStandIn().start();
        try {
            server.trustInThisJvm();
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("serverurl", server.httpsUrl()).commit();
            chooseOnDisableMdm(DialogInterface.BUTTON_POSITIVE);
            assertFalse(dpm.isAdminActive(DeviceAdminPolicy.getComponentName(app)));
            List<AgentServiceStandIn.Call> calls = server.calls("UploadEvent");
            // The upload runs off the main thread; polls up to 100 × 100 ms for it.
            for (int i = 0; i < 100 && calls.isEmpty(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
                calls = server.calls("UploadEvent");
            }
            assertEquals("MdmProfileUninstall", calls.get(0).params.get("eventtype"));
            // After removal, a new dialog is the latest one, carrying "MDM is disabled!".
            assertEquals("MDM is disabled!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        } finally {
            server.stop();
        }
    }

    @Test
    public void eraseDeviceWipesIt() {
        chooseOnDisableMdm(DialogInterface.BUTTON_NEUTRAL);
        // Robolectric counts wipe calls; exactly one shows the neutral choice wiped once.
        assertEquals(1, shadowOf(dpm).getWipeCalledTimes());
    }

    @Test
    public void okClosesTheNotificationAndThePolicyNotice() {
        Activity popup = Robolectric.buildActivity(NotifyPopup.class).setup().get();
        popup.findViewById(R.id.notifyOKButton).performClick();
        // isFinishing shows that the click called finish.
        assertTrue(popup.isFinishing());
        Activity notice = Robolectric.buildActivity(PolicyEnforceUI.class).setup().get();
        notice.findViewById(R.id.policyEnforceOKButton).performClick();
        assertTrue(notice.isFinishing());
    }
}
