package com.zenroren.device.admin;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.preference.PreferenceManager;

import java.util.ArrayList;

/**
 * Answers Android's android.app.action.GET_PROVISIONING_MODE during provisioning: a managed
 * profile for a "UserEnrollment", else a fully managed device. The enrollment type comes from the
 * admin extras of the provisioning (the QR code's "enrollment-type"), else from the saved
 * "enrollment-type" preference. The admin extras are handed on, so ProvisioningComplete gets them.
 */
public class GetProvisioningMode extends Activity {
    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Intent request = this.getIntent();
        PersistableBundle adminExtras = request.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);
        String enrollmentType = adminExtras != null ? adminExtras.getString("enrollment-type", "") : "";
        if (enrollmentType.isEmpty()) {
            enrollmentType = PreferenceManager.getDefaultSharedPreferences(this).getString("enrollment-type", "");
        }
        int mode = "UserEnrollment".equals(enrollmentType)
                ? DevicePolicyManager.PROVISIONING_MODE_MANAGED_PROFILE
                : DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE;
        // Android offers the modes it allows; a mode outside them is replaced by the first one.
        ArrayList<Integer> allowed = request.getIntegerArrayListExtra(DevicePolicyManager.EXTRA_PROVISIONING_ALLOWED_PROVISIONING_MODES);
        if (allowed != null && !allowed.isEmpty() && !allowed.contains(mode)) {
            mode = allowed.get(0);
        }
        Intent result = new Intent();
        result.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_MODE, mode);
        if (adminExtras != null) {
            result.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, adminExtras);
        }
        this.setResult(RESULT_OK, result);
        this.finish();
    }
}
