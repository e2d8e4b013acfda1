/*
 * Covers the setup choices on SetupMDM and the activities behind them: the answer to Android's
 * provisioning mode request, the device owner instructions, device admin activation, managed
 * profile provisioning after a QR scan, and how a provisioned profile is shown and its removal
 * reported to the server. clickOnSetup builds a fresh SetupMDM and presses one button, and the
 * tests then read the next started activity or dialog from Robolectric's shadows.
 */
package com.zenroren.device.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.PersistableBundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import agentservice.AgentServiceStandIn;

import com.zenroren.device.security.MainPage;
import com.zenroren.device.security.QrCodeScanner;
import com.zenroren.device.security.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SetupMDMTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Returns the activity so the caller can read what the click started.
     */
    private SetupMDM clickOnSetup(int button) {
        SetupMDM setup = Robolectric.buildActivity(SetupMDM.class).setup().get();
        setup.findViewById(button).performClick();
        return setup;
    }

    @Test
    public void getProvisioningModeAnswersAProfileForUserEnrollmentElseAFullyManagedDevice() {
        PersistableBundle extras = new PersistableBundle();
        extras.putString("enrollment-type", "UserEnrollment");
        Intent request = new Intent(DevicePolicyManager.ACTION_GET_PROVISIONING_MODE)
                .putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, extras);
        // Only create() runs, so the answer is in place as soon as onCreate returns.
        Activity answer = Robolectric.buildActivity(GetProvisioningMode.class, request).create().get();
        assertEquals(Activity.RESULT_OK, shadowOf(answer).getResultCode());
        // An enrollment-type of UserEnrollment in the admin extras asks for a managed profile.
        assertEquals(DevicePolicyManager.PROVISIONING_MODE_MANAGED_PROFILE,
                shadowOf(answer).getResultIntent().getIntExtra(DevicePolicyManager.EXTRA_PROVISIONING_MODE, -1));

        // Without admin extras the saved enrollment type decides.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("enrollment-type", "DeviceOwner").commit();
        answer = Robolectric.buildActivity(GetProvisioningMode.class, new Intent(DevicePolicyManager.ACTION_GET_PROVISIONING_MODE)).create().get();
        // DeviceOwner from the preferences maps to a fully managed device, and the activity
        // finishes after answering.
        assertEquals(DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE,
                shadowOf(answer).getResultIntent().getIntExtra(DevicePolicyManager.EXTRA_PROVISIONING_MODE, -1));
        assertTrue(answer.isFinishing());
    }

    @Test
    public void deviceOwnerShowsTheFactoryResetInstructions() {
        clickOnSetup(R.id.setupdeviceowner);
        // Confirming the first dialog leads to a second one, whose message carries the
        // instructions.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the click's posted work show the next dialog.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("factory reset the device"));
    }

    @Test
    public void deviceAdminAsksAndroidToActivateTheAdminThenReturnsToMainPage() {
        SetupMDM setup = clickOnSetup(R.id.setupdeviceadmin);
        Intent next = shadowOf(setup).getNextStartedActivity();
        assertEquals(EnableDeviceAdmin.class.getName(), next.getComponent().getClassName());

        EnableDeviceAdmin enable = Robolectric.buildActivity(EnableDeviceAdmin.class, next).setup().get();
        // EnableDeviceAdmin asks Android to add the app's admin component and waits for a result.
        Intent request = shadowOf(enable).getNextStartedActivityForResult().intent;
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.getAction());
        assertEquals(DeviceAdminPolicy.getComponentName(app), request.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        // Simulates the user accepting; the page then opens MainPage and finishes.
        shadowOf(enable).receiveResult(request, Activity.RESULT_OK, null);
        assertEquals(MainPage.class.getName(), shadowOf(enable).getNextStartedActivity().getComponent().getClassName());
        assertTrue(enable.isFinishing());
    }

    @Test
    public void managedProfileScansTheQrCodeThenStartsProfileProvisioningWithTheEnrollment() {
        SetupMDM setup = clickOnSetup(R.id.setupmanagedprofile);
        Intent scan = shadowOf(setup).getNextStartedActivity();
        assertEquals(QrCodeScanner.class.getName(), scan.getComponent().getClassName());
        // The scanner is told to go on to CreateManagedProfile as a user enrollment.
        assertEquals(CreateManagedProfile.class, scan.getSerializableExtra("targetClass"));
        assertEquals("UserEnrollment", scan.getStringExtra("enrollType"));

        // What the scanner saved, and Android's provisioning screen to answer.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("custid", "cust-9").putString("groupname", "Sales").commit();
        // Registers a managed provisioning activity so that the ACTION_PROVISION_MANAGED_PROFILE
        // intent resolves on this host.
        ResolveInfo provisioning = new ResolveInfo();
        provisioning.activityInfo = new ActivityInfo();
        provisioning.activityInfo.packageName = "com.android.managedprovisioning";
        provisioning.activityInfo.name = "ProvisioningActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE), provisioning);
        CreateManagedProfile create = Robolectric.buildActivity(CreateManagedProfile.class).setup().get();
        // CreateManagedProfile starts provisioning for a result, naming the app's admin component.
        Intent request = shadowOf(create).getNextStartedActivityForResult().intent;
        assertEquals(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE, request.getAction());
        assertEquals(DeviceAdminPolicy.getComponentName(app), request.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME));
        // The saved custid and groupname reach provisioning inside the admin extras bundle.
        PersistableBundle extras = request.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);
        assertEquals("cust-9", extras.getString("custid"));
        assertEquals("Sales", extras.getString("groupname"));
    }

    @Test
    public void aProvisionedProfileShowsAsActiveAndItsRemovalIsReported() throws Exception {
        AgentServiceStandIn server = new AgentServiceStandIn().start();
        try {
            server.trustInThisJvm();
            // Points the app at this server so that the removal event is recorded there.
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("serverurl", server.httpsUrl()).commit();
            // A fresh process: nothing registered yet.
            ProfileMonitorWorker.receiver = null;
            // Only a receiver registered at run time can get the removal broadcast below, so this
            // step has to leave one registered.
            app.sendBroadcast(new Intent(DevicePolicyManager.ACTION_MANAGED_PROFILE_PROVISIONED).setPackage(app.getPackageName()));
            // Delivers the broadcast before SetupMDM is built.
            shadowOf(Looper.getMainLooper()).idle();
            SetupMDM setup = Robolectric.buildActivity(SetupMDM.class).setup().get();
            // The page shows the profile as active and hides the managed profile button.
            assertTrue(((TextView) setup.findViewById(R.id.setupMDMTitle)).getText().toString().contains("already active"));
            assertEquals(View.GONE, setup.findViewById(R.id.setupmanagedprofile).getVisibility());

            // Android tells only run-time receivers that the profile is gone.
            app.sendBroadcast(new Intent(Intent.ACTION_MANAGED_PROFILE_REMOVED).addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY));
            List<AgentServiceStandIn.Call> calls = server.calls("UploadEvent");
            // Polls up to 100 times, 100 ms apart, for the upload, running the main looper each
            // round.
            for (int i = 0; i < 100 && calls.isEmpty(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
                calls = server.calls("UploadEvent");
            }
            // The mdmstate preference is expected to read 2 after the removal.
            assertEquals("2", PreferenceManager.getDefaultSharedPreferences(app).getString("mdmstate", ""));
            // Exactly one upload, for the profile uninstall.
            assertEquals(1, calls.size());
            assertEquals("MdmProfileUninstall", calls.get(0).params.get("eventtype"));
        } finally {
            server.stop();
        }
    }
}
