/*
 * Wipes device data through DevicePolicyManager when the app's device admin is active, and
 * otherwise does nothing. Both index branches behave the same, and the dialog's which argument is
 * ignored.
 */
package app.enrollment;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.DialogInterface;

import agent.task.EnrollmentHost;

import com.zenroren.device.security.LoginPage;

import admin.DeviceAdminHelper;

public final class WipeDataClickListener implements DialogInterface.OnClickListener {
    public final int id;
    public final EnrollmentHost holder;

    public WipeDataClickListener(EnrollmentHost host, int which) {
        this.id = which;
        this.holder = host;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Context context = null;
        switch (id) {
            case 0:
                // The host's activity must be a LoginPage for this cast to succeed. Flag value 0
                // asks for a wipe with none of the optional wipe flags set.
                context = (LoginPage) holder.activity;
                if (DeviceAdminHelper.isAdminActive(context)) {
                    ((DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE)).wipeData(0);
                }
                break;
            default:
                context = (LoginPage) holder.activity;
                if (DeviceAdminHelper.isAdminActive(context)) {
                    ((DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE)).wipeData(0);
                    break;
                }
                break;
        }
    }

}
