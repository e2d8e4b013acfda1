/*
 * Click handler for buttons on the MDM setup and QR scanner screens, where the mode chosen at
 * construction picks both the action and the activity type to cast to (SetupMDM for modes 0 to 2,
 * QrCodeScanner otherwise). Mode 0 shows a prompt to factory reset, mode 1 opens device admin
 * activation or the main page, and mode 2 starts the QR scanner for user enrollment. The default
 * mode first makes sure a camera feature exists, enabling a disabled system camera app through the
 * device policy API if needed, and only then launches the QR capture activity.
 */
package app.device.setup;

import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import app.integrity.AgentLogger;

import com.zenroren.device.admin.CreateManagedProfile;
import com.zenroren.device.admin.DeviceAdminPolicy;
import com.zenroren.device.admin.EnableDeviceAdmin;
import com.zenroren.device.admin.SetupMDM;
import com.zenroren.device.security.MainPage;
import com.zenroren.device.security.QrCodeScanner;
import com.zenroren.device.utils.UIUTils;
import com.google.zxing.client.android.Intents;

import admin.DeviceAdminHelper;

import dialogs.ActivityDialogListener;

import java.util.Locale;

public final class MdmSetupClickListener implements View.OnClickListener {
    public final AppCompatActivity activity;
    public final int mode;

    public MdmSetupClickListener(AppCompatActivity appCompatActivity, int mode) {
        this.mode = mode;
        this.activity = appCompatActivity;
    }

    @Override
    public final void onClick(View view) {
        int mode = this.mode;
        AppCompatActivity appCompatActivity = this.activity;
        switch (mode) {
            case 0:
                AlertDialog.Builder builder = new AlertDialog.Builder(((SetupMDM) appCompatActivity));
                // Back and outside touches can't close this dialog; only its two buttons do, and
                // the negative one uses DismissClickListener, which adds no action of its own.
                builder.setMessage("Please factory reset the device to continue the device owner mode setup.").setCancelable(false).setPositiveButton("Show me instructions", new ActivityDialogListener((SetupMDM) appCompatActivity, 1)).setNegativeButton("Cancel", new DismissClickListener(0)).create().show();
                return;
            case 1:
                SetupMDM setupMDM = (SetupMDM) appCompatActivity;
                // Device admin must be active before the main page opens; otherwise the
                // EnableDeviceAdmin screen is shown instead.
                if (!DeviceAdminHelper.isAdminActive(setupMDM)) {
                    setupMDM.startActivity(new Intent(setupMDM, EnableDeviceAdmin.class));
                    return;
                } else {
                    setupMDM.startActivity(new Intent(setupMDM, MainPage.class));
                    return;
                }
            case 2:
                SetupMDM setupMDM2 = (SetupMDM) appCompatActivity;
                Intent intent = new Intent(setupMDM2, QrCodeScanner.class);
                // A Class object is Serializable, so putExtra stores the target class as a
                // serializable extra for the scanner to read after the scan.
                intent.putExtra("targetClass", CreateManagedProfile.class);
                intent.putExtra("enrollType", "UserEnrollment");
                setupMDM2.startActivity(intent);
                return;
            default:
                QrCodeScanner qrCodeScanner = (QrCodeScanner) appCompatActivity;
                // When the camera feature is already present this whole block is skipped and
                // scanning starts at once.
                if (!qrCodeScanner.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                    DevicePolicyManager devicePolicyManager = (DevicePolicyManager) qrCodeScanner.getSystemService(Context.DEVICE_POLICY_SERVICE);
                    // enableSystemApp needs this app's admin component and only works when the app
                    // is a device or profile owner.
                    ComponentName componentName = new ComponentName(qrCodeScanner, DeviceAdminPolicy.class);
                    // Try enabling a disabled system camera app until the camera feature shows up
                    boolean cameraEnabled = false;
                    // Disabled system apps are listed too.
                    for (ApplicationInfo applicationInfo : qrCodeScanner.getPackageManager().getInstalledApplications(PackageManager.MATCH_UNINSTALLED_PACKAGES | PackageManager.MATCH_DISABLED_COMPONENTS)) {
                        try {
                            // Only system apps whose label contains "camera", in any case (the
                            // usual label is "Camera"), are enabled.
                            if ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM) {
                                String label = applicationInfo.loadLabel(qrCodeScanner.getPackageManager()).toString();
                                if (label != null && label.toLowerCase(Locale.ROOT).contains("camera")) {
                                    AgentLogger.logAndUpload(qrCodeScanner, "enabling camera app: " + applicationInfo.packageName);
                                    devicePolicyManager.enableSystemApp(componentName, applicationInfo.packageName);
                                    // The feature is checked again after each enable; the loop
                                    // stops at the first app that makes it appear, otherwise it
                                    // tries every matching app.
                                    if (qrCodeScanner.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                                        cameraEnabled = true;
                                        break;
                                    }
                                }
                            }
                        } catch (Throwable th) {
                            // A failure for one app, such as a SecurityException from
                            // enableSystemApp, is printed and the loop goes on to the next app.
                            th.printStackTrace();
                        }
                    }
                    // No app made the feature appear, so the user sees a message and the scanner
                    // is not started.
                    if (!cameraEnabled) {
                        UIUTils.showMessageDialog(qrCodeScanner, "The camera feature may not be available.", "OK");
                        return;
                    }
                }
                // The extras set the capture screen's prompt, beep, saved barcode image, locked
                // orientation and QR-only decoding.
                Intent intent2 = new Intent(qrCodeScanner, com.zenroren.device.security.QrCodeCaptureActivity.class);
                intent2.putExtra(Intents.Scan.PROMPT_MESSAGE, "Scan the Examplesoft\u00ae QR Code");
                intent2.putExtra(Intents.Scan.BEEP_ENABLED, true);
                intent2.putExtra(Intents.Scan.BARCODE_IMAGE_ENABLED, true);
                intent2.putExtra("ORIENTATION_LOCKED", true);
                intent2.putExtra(Intents.Scan.FORMATS, "QR_CODE");
                // Request code 101 comes back with the scan result to QrCodeScanner's
                // onActivityResult.
                qrCodeScanner.startActivityForResult(intent2, 101);
                return;
        }
    }
}
