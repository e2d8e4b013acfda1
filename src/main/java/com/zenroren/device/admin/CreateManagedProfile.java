/*
 * Builds a bundle from the saved enrollment preferences and launches the system managed-profile
 * provisioning flow, but only on a fresh start. The activity closes when no activity can handle
 * that request, or once the provisioning result comes back; the failure paths log, upload and show
 * a toast.
 */
package com.zenroren.device.admin;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import app.integrity.AgentLogger;

/**
 * SetupMDM's managed-profile choice, opened by QrCodeScanner once the scanned enrollment data is
 * saved: starts Android's managed-profile provisioning with DeviceAdminPolicy as the profile owner.
 * The saved enrollment keys go along as the admin extras, which ProvisioningComplete reads inside
 * the new profile.
 */
public class CreateManagedProfile extends Activity {
    public static final int REQUEST_PROVISION_MANAGED_PROFILE = 1;
    /**
     * Each key is read from the default preferences and a missing one is sent as an empty string,
     * so every key is present in the bundle.
     */
    public static final String[] ENROLLMENT_KEYS = {"enrollment-type", "enrollment-method", "custid", "nodeid",
            "agentid", "groupname", "displaynametype", "loginid", "password", "serverurl", "useremail",
            "username", "platform", "timestamp", "generatedby", "notes"};

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // A non-null bundle means the activity was recreated with provisioning already under way;
        // launching again would start a second flow, while the pending result still reaches
        // onActivityResult.
        if (bundle != null) {
            return;
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        PersistableBundle adminExtras = new PersistableBundle();
        for (String key : ENROLLMENT_KEYS) {
            adminExtras.putString(key, preferences.getString(key, ""));
        }
        Intent intent = new Intent(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE);
        intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME, DeviceAdminPolicy.getComponentName(this));
        intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, adminExtras);
        // With no handler for the provisioning action, startActivityForResult would throw
        // ActivityNotFoundException, so the activity stops here instead.
        if (intent.resolveActivity(this.getPackageManager()) == null) {
            AgentLogger.logAndUpload(this, "Managed profile provisioning is not supported on this device.");
            Toast.makeText(this, "This device does not support a managed profile.", Toast.LENGTH_LONG).show();
            this.finish();
            return;
        }
        AgentLogger.logAndUpload(this, "Managed profile provisioning started.");
        this.startActivityForResult(intent, REQUEST_PROVISION_MANAGED_PROFILE);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PROVISION_MANAGED_PROFILE) {
            // Any result other than RESULT_OK, including the user backing out, counts as canceled;
            // success just closes the activity.
            if (resultCode != RESULT_OK) {
                AgentLogger.logAndUpload(this, "Managed profile provisioning was canceled.");
                Toast.makeText(this, "Managed profile provisioning was canceled.", Toast.LENGTH_LONG).show();
            }
            this.finish();
        }
    }
}
