/*
 * Checks that the erase choice on the DisableMDM screen wipes a device the app owns even after
 * DISALLOW_FACTORY_RESET was set: the restriction must be gone and exactly one wipe recorded. The
 * nested shadow counts wipes through wipeDevice in the same tally as wipeData, so a wipe through
 * either method is counted.
 */
package app.policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.UserManager;

import com.zenroren.device.agent.TestSupport;
import com.zenroren.device.security.DisableMDM;
import com.zenroren.device.security.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDevicePolicyManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FactoryResetTest.HostDevicePolicyManager.class)
public class FactoryResetTest {
    /** Robolectric's DevicePolicyManager counts wipeData only; from API 34 a device owner wipes with wipeDevice. */
    @Implements(DevicePolicyManager.class)
    public static class HostDevicePolicyManager extends ShadowDevicePolicyManager {
        /**
         * Takes effect only when the test runs at API 34 or higher.
         */
        @Implementation(minSdk = 34)
        protected void wipeDevice(int flags) {
            // Delegates to the inherited wipeData, which updates the count that getWipeCalledTimes
            // reads.
            wipeData(flags);
        }
    }

    @Test
    public void eraseDeviceOnDisableMdmWipesADeviceOwnersDeviceDespiteTheResetRestriction() {
        Context context = RuntimeEnvironment.getApplication();
        DevicePolicyManager dpm = context.getSystemService(DevicePolicyManager.class);
        ComponentName admin = TestSupport.becomeDeviceOwner(context);
        // Sets the restriction the wipe must get past; the assertion below expects the app to have
        // cleared it.
        dpm.addUserRestriction(admin, UserManager.DISALLOW_FACTORY_RESET);
        DisableMDM screen = Robolectric.buildActivity(DisableMDM.class).setup().get();
        screen.findViewById(R.id.disableMDMConfirmButton).performClick();
        // The neutral button of the dialog that the confirm button opened is the erase choice this
        // test exercises.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Runs what the click posted to the main looper so its effects are visible to the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(context.getSystemService(UserManager.class).hasUserRestriction(UserManager.DISALLOW_FACTORY_RESET));
        assertEquals(1, shadowOf(dpm).getWipeCalledTimes());
    }
}
