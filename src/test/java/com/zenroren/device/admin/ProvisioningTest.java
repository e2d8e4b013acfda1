/*
 * Follows work profile provisioning through the app's activities: the provisioning-done intent
 * must resolve to ProvisioningSuccess, which forwards once to ProvisioningComplete. That page
 * stores the admin extras in the default preferences, marks zero-touch provisioning, opens
 * UserTerms for a user enrollment that ends on LoginPage, and finishes with RESULT_OK. A second
 * test launches ProvisioningComplete directly and checks that the organization name from the
 * extras is set.
 */
package com.zenroren.device.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PersistableBundle;
import android.preference.PreferenceManager;

import com.zenroren.device.security.LoginPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDevicePolicyManager;

@RunWith(RobolectricTestRunner.class)
public class ProvisioningTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aProvisionedWorkProfileStoresTheExtrasOnceAndGoesOnToTheTerms() {
        ShadowDevicePolicyManager dpm = shadowOf(context.getSystemService(DevicePolicyManager.class));
        // The app is made profile owner, as after a work profile has been set up.
        dpm.setProfileOwner(DeviceAdminPolicy.getComponentName(context));
        PersistableBundle extras = new PersistableBundle();
        extras.putString("custid", "5150");
        extras.putString("loginid", "ann@example.com");
        extras.putString("password", "secret");
        extras.putString("serverurl", "https://127.0.0.1:1/AgentService.svc");
        // What Android sends when the provisioning is done, to the activity the manifest names.
        Intent done = new Intent(DevicePolicyManager.ACTION_PROVISIONING_SUCCESSFUL).setPackage(context.getPackageName())
                .putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, extras);
        // Checks that the manifest routes the intent to ProvisioningSuccess before the test
        // launches it directly.
        assertEquals(ProvisioningSuccess.class.getName(),
                context.getPackageManager().resolveActivity(done, 0).activityInfo.name);

        ProvisioningSuccess success = Robolectric.buildActivity(ProvisioningSuccess.class, done).setup().get();
        // This intent is handed unchanged to the launch of ProvisioningComplete below, so what it
        // carries decides what that page stores.
        Intent complete = shadowOf(success).getNextStartedActivity();
        assertEquals(ProvisioningComplete.class.getName(), complete.getComponent().getClassName());
        // It runs once: a second launch finishes at once.
        ProvisioningSuccess again = Robolectric.buildActivity(ProvisioningSuccess.class, done).setup().get();
        assertNull(shadowOf(again).getNextStartedActivity());
        assertTrue(again.isFinishing());

        ProvisioningComplete page = Robolectric.buildActivity(ProvisioningComplete.class, complete).setup().get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        assertEquals("5150", prefs.getString("custid", ""));
        assertEquals("ann@example.com", prefs.getString("loginid", ""));
        assertEquals("https://127.0.0.1:1/AgentService.svc", prefs.getString("serverurl", ""));
        // Besides the extras, the page records that this was a zero-touch provisioning.
        assertTrue(prefs.getBoolean("zero-touch-provisioning", false));
        Intent terms = shadowOf(page).getNextStartedActivity();
        assertEquals(UserTerms.class.getName(), terms.getComponent().getClassName());
        // UserTerms is told to go on to LoginPage with a user enrollment.
        assertEquals(LoginPage.class, terms.getSerializableExtra("targetClass"));
        assertEquals("UserEnrollment", terms.getStringExtra("enrollType"));
        // The page reports success to its caller and finishes.
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        assertTrue(page.isFinishing());
    }

    @Test
    public void theOrganizationNameOfTheExtrasIsSet() {
        ComponentName admin = DeviceAdminPolicy.getComponentName(context);
        shadowOf(context.getSystemService(DevicePolicyManager.class)).setProfileOwner(admin);
        PersistableBundle extras = new PersistableBundle();
        extras.putString("custid", "5150");
        extras.putString("orgname", "Example Corp");
        // Launched straight at ProvisioningComplete, without going through ProvisioningSuccess.
        Robolectric.buildActivity(ProvisioningComplete.class, new Intent(context, ProvisioningComplete.class)
                .putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, extras)).setup();
        // String.valueOf makes a missing name compare as the text null rather than throw.
        assertEquals("Example Corp", String.valueOf(context.getSystemService(DevicePolicyManager.class).getOrganizationName(admin)));
    }
}
