/*
 * Handles a button press in several setup dialogs, picking the action by the mode given at
 * construction and casting the stored target to the holder type that mode expects. Mode 0 drops
 * this app's device or profile owner status and ends the process, mode 1 logs a message and
 * factory resets, mode 2 records enrollment, starts uploads and an optional signature download and
 * moves on to SetupComplete, mode 3 dismisses the login dialog, and other modes open date
 * settings. A mode paired with the wrong target type fails with a ClassCastException at the cast.
 */
package app.device.setup;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import androidx.appcompat.widget.ScreenButtonListener;
import androidx.appcompat.widget.TargetHolder;
import androidx.appcompat.widget.HeartbeatManager;

import agent.task.AgentTask;
import agent.task.EnrollmentHost;

import app.integrity.AgentLogger;
import app.license.LicensePromptClickListener;
import app.policy.PolicyEnforcer;

import com.zenroren.device.admin.DeviceAdminPolicy;
import com.zenroren.device.admin.SetupComplete;
import com.zenroren.device.admin.UserTerms;
import com.zenroren.device.agent.AgentUtils;
import com.zenroren.device.agent.CustomerIdProvider;
import com.zenroren.device.agent.UploadTask;
import com.zenroren.device.license.LicensePromptActivity;
import com.zenroren.device.security.LoginPage;

import admin.DeviceAdminHelper;

import java.io.FileInputStream;
import java.io.IOException;

public final class MdmActionListener implements DialogInterface.OnClickListener {
    public final Object target;
    /**
     * Chooses the branch in onClick; any value other than 0 to 3 falls through to the date
     * settings branch.
     */
    public final int mode;

    public MdmActionListener(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        int mode = this.mode;
        Object obj = this.target;
        // The target type depends on the mode: ScreenButtonListener for 0, LicensePromptClickListener for 1,
        // EnrollmentHost for 2, LoginPage for 3 and TargetHolder otherwise.
        switch (mode) {
            case 0:
                ScreenButtonListener termsHolder = (ScreenButtonListener) obj;
                UserTerms userTerms = (UserTerms) termsHolder.activity;
                // The device owner check comes first: clearDeviceOwnerApp handles that case, while
                // a profile owner is removed by deactivating the DeviceAdminPolicy admin
                // component.
                DevicePolicyManager devicePolicyManager = (DevicePolicyManager) userTerms.getSystemService(Context.DEVICE_POLICY_SERVICE);
                boolean isDeviceOwner = devicePolicyManager.isDeviceOwnerApp(userTerms.getPackageName());
                if (isDeviceOwner) {
                    devicePolicyManager.clearDeviceOwnerApp(userTerms.getPackageName());
                    Log.d("MDM", "MDM removed successfully (Device Owner).");
                } else if (devicePolicyManager.isProfileOwnerApp(userTerms.getPackageName())) {
                    devicePolicyManager.removeActiveAdmin(new ComponentName(userTerms, DeviceAdminPolicy.class));
                    Log.d("MDM", "MDM removed successfully (Profile Owner).");
                } else {
                    // With neither role nothing is removed, but the activity is still finished and
                    // the process still exits below.
                    Log.w("MDM", "MDM removal not possible, app is not device or profile owner.");
                }
                ((UserTerms) termsHolder.activity).finish();
                // Ends the whole process right after asking the activity to finish, so no other
                // part of the app keeps running in it.
                System.exit(0);
                return;
            case 1:
                LicensePromptActivity activity = ((LicensePromptClickListener) obj).activity;
                // The uploaded message differs by whether the activity runs in a work profile, and
                // it is logged before factoryReset is called.
                if (DeviceAdminHelper.isWorkProfile(activity)) {
                    AgentLogger.logAndUpload(activity, "The work profile was removed by the end user.");
                } else {
                    AgentLogger.logAndUpload(activity, "Device was erased by end user.");
                }
                PolicyEnforcer.factoryReset(activity);
                return;
            case 2:
                EnrollmentHost enrollmentHost = (EnrollmentHost) obj;
                LoginPage loginPage = (LoginPage) enrollmentHost.activity;
                // commit writes synchronously, so the enrolled flag is already stored when the
                // same preferences are read again further down.
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(loginPage).edit();
                editor.putBoolean("enrolled", true);
                editor.commit();
                AgentLogger.logAndUpload(loginPage, "Examplesoft enrollment completed, enrollType=" + loginPage.enrollType);
                // Callback that receives the result of the device property upload below.
                HeartbeatManager heartbeatCallback = new HeartbeatManager(4);
                Log.i("Heartbeat", "Collecting and uploading device properties...");
                AgentUtils agentUtils = new AgentUtils(loginPage);
                String properties = AgentUtils.collectProperties();
                // A null result skips only the property upload and is logged; the enrollment
                // event, signature check and screen change still happen.
                if (properties != null) {
                    new UploadTask(heartbeatCallback, 0).execute(loginPage, properties, AgentUtils.getAgentId(loginPage));
                } else {
                    Log.e("uploadDeviceProp", "Error collecting properties");
                }
                Log.d("LoginPage", "BYOD enrollment in progress, custid = " + CustomerIdProvider.getCustomerId(loginPage) + ", enrollType=" + loginPage.enrollType);
                // Reports the enrollment event as three strings through a separate upload task,
                // whatever happened with the property upload.
                new app.agentutil.UploadTask(new agent.task.PolicyEnforcer(loginPage, false), 0).execute(new String[]{"DeviceEnrollment", "4", "Device enrolled."});
                HeartbeatManager signatureCallback = new HeartbeatManager(26);
                // signatureContext is static, so the signature callback uses the login page as its
                // context.
                HeartbeatManager.signatureContext = loginPage;
                // A non-empty data.dat means signatures are already present, so no download is needed
                FileInputStream existingSignatures = null;
                // openFileInput throws if data.dat does not exist; that exception is caught,
                // leaving existingSignatures null just as for an empty file.
                try (FileInputStream stream = loginPage.openFileInput("data.dat")) {
                    if (stream.available() > 0) {
                        existingSignatures = stream;
                    }
                } catch (IOException ignored) {
                }
                // Signatures already exist: the stream is closed and no download task is started.
                if (existingSignatures != null) {
                    try {
                        existingSignatures.close();
                    } catch (IOException ignored) {
                    }
                } else if (PreferenceManager.getDefaultSharedPreferences(loginPage).getBoolean("enrolled", false)) {
                    Log.i("AgentService", "downloading antivirus signatures.");
                    // The download needs a non-empty stored custid; when it is missing or empty,
                    // no task is started and setup continues.
                    String string = PreferenceManager.getDefaultSharedPreferences(loginPage).getString("custid", "");
                    if (string != null && string.length() > 0) {
                        new AgentTask(signatureCallback, 7).execute(new String[]{string});
                    }
                }
                // SetupComplete opens in every case, whether or not the uploads or the download
                // started, and the login page is finished so Back does not return to it.
                loginPage.startActivity(new Intent(loginPage, SetupComplete.class));
                loginPage.finish();
                return;
            case 3:
                ((LoginPage) obj).loginDialog.dismiss();
                return;
            default:
                TargetHolder dateHolder = (TargetHolder) obj;
                Intent intent = new Intent(Settings.ACTION_DATE_SETTINGS);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                SetupComplete setupComplete = (SetupComplete) dateHolder.target;
                // resolveActivity is null on devices without a date settings screen, and then the
                // click does nothing.
                if (intent.resolveActivity(setupComplete.getPackageManager()) != null) {
                    setupComplete.startActivity(intent);
                    return;
                }
                return;
        }
    }
}
