/*
 * Handles clicks on LicensePromptActivity buttons, with the mode given at construction choosing
 * the action. Mode 0 asks for confirmation before an erase. Every other mode starts an AgentTask
 * with a new LicenseChecker over the activity and the stored customer and device ids, then closes
 * the activity.
 */
package app.license;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

import agent.task.AgentTask;

import app.device.setup.MdmActionListener;

import com.zenroren.device.agent.CustomerIdProvider;
import com.zenroren.device.agent.SmsPromptListener;
import com.zenroren.device.license.LicensePromptActivity;

import admin.DeviceAdminHelper;

public final class LicensePromptClickListener implements View.OnClickListener {
    public final int mode;
    public final LicensePromptActivity activity;

    public LicensePromptClickListener(LicensePromptActivity licensePromptActivity, int i) {
        this.mode = i;
        this.activity = licensePromptActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View v) {
        switch (this.mode) {
            case 0:
                LicensePromptActivity activity = this.activity;
                String title = "";
                String message = "";
                // Chooses the wording by whether the activity runs in a work profile, so the
                // positive button reads Erase Work Profile or Erase and Factory Reset.
                if (DeviceAdminHelper.isWorkProfile(activity)) {
                    message = "Are you sure you want to erase your work profile? All work-related apps will be deleted.";
                    title = "Erase Work Profile";
                } else {
                    message = "Are you sure you want to erase all the apps and content? Your device will be factory reset.";
                    title = "Erase and Factory Reset";
                }
                // Not cancelable, so the dialog closes only through one of its two buttons; the
                // positive one hands this listener to MdmActionListener.
                new AlertDialog.Builder(activity).setMessage(message).setCancelable(false).setPositiveButton(title, new MdmActionListener(this,1)).setNegativeButton("Not Now", new SmsPromptListener(2)).create().show();
                return;
            default:
                Activity context = this.activity;
                LicenseChecker checker = new LicenseChecker(context);
                String customerId = CustomerIdProvider.getCustomerId(context);
                String customerSecret = CustomerIdProvider.getDeviceId(context);
                // The arguments go in order: the customer id, then the device id.
                new AgentTask(checker, 9).execute(customerId, customerSecret);
                context.finish();
        }
    }
}
