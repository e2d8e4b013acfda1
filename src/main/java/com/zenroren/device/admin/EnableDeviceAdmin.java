/*
 * Launches the system prompt to activate this app's device administrator with an explanation text.
 * When the prompt returns, whatever the user chose, it reopens MainPage and closes.
 */
package com.zenroren.device.admin;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.os.Bundle;

import com.zenroren.device.security.MainPage;
import com.zenroren.device.security.R;

/**
 * SetupMDM's device-admin choice: asks Android to activate DeviceAdminPolicy, then goes back to
 * MainPage, which routes on from the new admin state.
 */
public class EnableDeviceAdmin extends Activity {
    public static final int REQUEST_ADD_DEVICE_ADMIN = 1;

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Only a fresh start shows the prompt; after recreation the earlier request's result is
        // still delivered, so asking again would stack a second prompt.
        if (bundle == null) {
            Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
            intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, DeviceAdminPolicy.getComponentName(this));
            intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, this.getString(R.string.enable_device_admin_explanation));
            this.startActivityForResult(intent, REQUEST_ADD_DEVICE_ADMIN);
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is ignored: MainPage reopens after both acceptance and refusal.
        if (requestCode == REQUEST_ADD_DEVICE_ADMIN) {
            this.startActivity(new Intent(this, MainPage.class));
            this.finish();
        }
    }
}
