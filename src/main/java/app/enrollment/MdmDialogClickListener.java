/*
 * Handles the buttons of the MDM disable dialog. The action comes from the index fixed at
 * construction, and the dialog's own which argument is ignored. Index 0 logs the event and
 * factory-resets the device. Any other index removes device administration if it is active, tells
 * the user, and reports the removal to the server through an upload task.
 */
package app.enrollment;

import android.content.DialogInterface;
import android.os.Build;

import app.agentutil.UploadTask;
import app.integrity.AgentLogger;
import app.policy.PolicyEnforcer;

import com.zenroren.device.security.DisableMDM;
import com.zenroren.device.utils.UIUTils;

import admin.DeviceAdminHelper;

public final class MdmDialogClickListener implements DialogInterface.OnClickListener {
    public final int index;
    public final androidx.appcompat.widget.ScreenButtonListener owner;

    public MdmDialogClickListener(androidx.appcompat.widget.ScreenButtonListener dialogOwner, int which) {
        this.index = which;
        this.owner = dialogOwner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        DisableMDM context;
        switch (index) {
            case 0:
                // The owner's activity must be a DisableMDM, or this cast throws
                // ClassCastException.
                context = (DisableMDM) owner.activity;
                AgentLogger.logAndUpload(context, "Device was erased by user.");
                PolicyEnforcer.factoryReset(context);
                break;
            default:
                context = (DisableMDM) owner.activity;
                // A false return means administration was not active, so nothing is uploaded and
                // only the "not active" dialog is shown.
                if (DeviceAdminHelper.removeAdminIfActive(context)) {
                    UIUTils.showMessageDialog(context,
                            "MDM is disabled!", "OK");
                    String mdmInfo = Build.MANUFACTURER + " "
                            + Build.MODEL;
                    String message = "Device Administration removed on Android Device ["
                            + mdmInfo + "]";
                    // The upload arguments are the event name, a "1" flag, and a message naming
                    // manufacturer and model, e.g. "Device Administration removed on Android
                    // Device [Maker Model]".
                    UploadTask uploadTask = new UploadTask(
                            new agent.task.PolicyEnforcer(context, false),
                            0);
                    uploadTask.execute(new String[]{
                            "MdmProfileUninstall", "1", message
                    });
                } else {
                    UIUTils.showMessageDialog(context,
                            "Can not disable. MDM is not active!", "Close");
                }
                break;
        }
    }
}
