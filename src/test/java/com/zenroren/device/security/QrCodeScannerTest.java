/*
 * Exercises QrCodeScanner, which opens QrCodeCaptureActivity for a result and reads the JSON text
 * it returns. A code carrying Android's provisioning admin extras bundle has its values saved to
 * the default preferences and hands on to the class named in targetClass, while a code without
 * that bundle is refused in an alert. scan plays the capture screen's answer through
 * receiveResult. A separate test, without the camera feature, shows the scanner enabling a
 * disabled system app labelled Camera as device owner.
 */
package com.zenroren.device.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.zenroren.device.admin.DeviceAdminPolicy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class QrCodeScannerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Opens the scanner as EnrollPage does, taps Scan and answers the capture screen with the code. */
    private QrCodeScanner scan(String code) {
        // Declaring the camera feature lets the Scan button open the capture screen.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // The targetClass and enrollType extras are the ones the scanner hands on after a good
        // scan.
        Intent intent = new Intent(context, QrCodeScanner.class).putExtra("targetClass", LoginPage.class)
                .putExtra("enrollType", "CorpEnrollment");
        QrCodeScanner scanner = Robolectric.buildActivity(QrCodeScanner.class, intent).setup().get();
        scanner.findViewById(R.id.qr_code_scan_button).performClick();
        ShadowActivity.IntentForResult capture = shadowOf(scanner).getNextStartedActivityForResult();
        assertEquals(QrCodeCaptureActivity.class.getName(), capture.intent.getComponent().getClassName());
        // receiveResult delivers the answer to the scanner's onActivityResult, with the scanned
        // text in SCAN_RESULT.
        shadowOf(scanner).receiveResult(capture.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
        return scanner;
    }

    @Test
    public void aScannedEnrollmentCodeIsSavedAndOpensTheLogin() {
        // custid, loginid and serverurl sit inside the provisioning admin extras bundle, which is
        // where the scanner reads them from.
        QrCodeScanner scanner = scan("{\"android.app.extra.PROVISIONING_ADMIN_EXTRAS_BUNDLE\":"
                + "{\"custid\":\"5150\",\"loginid\":\"ann@example.com\",\"serverurl\":\"https://127.0.0.1:1/AgentService.svc\"}}");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        assertEquals("5150", prefs.getString("custid", ""));
        assertEquals("ann@example.com", prefs.getString("loginid", ""));
        // enrollment-type comes from the intent's enrollType extra, not from the scanned code.
        assertEquals("CorpEnrollment", prefs.getString("enrollment-type", ""));
        Intent login = shadowOf(scanner).getNextStartedActivity();
        assertEquals(LoginPage.class.getName(), login.getComponent().getClassName());
        assertEquals("CorpEnrollment", login.getStringExtra("enrollType"));
        // After handing on to the login, the scanner finishes.
        assertTrue(scanner.isFinishing());
    }

    @Test
    public void withoutACameraTheDisabledSystemAppLabelledCameraIsEnabled() {
        // A system package that is disabled and labelled Camera is the app that must end up
        // enabled.
        PackageInfo camera = new PackageInfo();
        camera.packageName = "com.android.camera2";
        camera.applicationInfo = new ApplicationInfo();
        camera.applicationInfo.packageName = camera.packageName;
        camera.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        camera.applicationInfo.enabled = false;
        camera.applicationInfo.nonLocalizedLabel = "Camera";
        shadowOf(context.getPackageManager()).installPackage(camera);
        // Enabling a system app requires device owner rights, so the admin is made owner first.
        shadowOf(context.getSystemService(DevicePolicyManager.class)).setDeviceOwner(DeviceAdminPolicy.getComponentName(context));
        // The scanner is built without extras and without the camera feature; the click alone must
        // enable the package.
        Robolectric.buildActivity(QrCodeScanner.class).setup().get().findViewById(R.id.qr_code_scan_button).performClick();
        assertTrue(shadowOf(context.getSystemService(DevicePolicyManager.class)).wasSystemAppEnabled(camera.packageName));
    }

    @Test
    public void aCodeWithoutEnrollmentDataIsRefused() {
        // This JSON holds only a group name and no provisioning bundle.
        QrCodeScanner scanner = scan("{\"groupname\":\"Sales\"}");
        TextView message = ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().startsWith("Missing enrollment data"));
        // A refused code stores nothing, so custid keeps its empty default.
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(context).getString("custid", ""));
        // The scanner stays open, so the user can try another code.
        assertFalse(scanner.isFinishing());
    }
}
