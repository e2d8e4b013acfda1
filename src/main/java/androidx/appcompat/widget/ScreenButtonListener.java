package androidx.appcompat.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import app.device.setup.MdmActionListener;
import app.enrollment.MdmDialogClickListener;

import com.zenroren.device.security.LoginPage;
import com.zenroren.device.security.MainPage;

/**
 * The app's merged click listener: the role given to the constructor picks what a click does on the
 * activity it holds.
 */
public final class ScreenButtonListener implements View.OnClickListener {
    public final Object activity;
    public final int role;

    public ScreenButtonListener(Object activity, int role) {
        this.activity = activity;
        this.role = role;
    }

    @Override
    public final void onClick(View view) {
        switch (role) {
            // role 7: SetupComplete's continue button opens the main menu
            case 7: {
                Activity setupComplete = (Activity) activity;
                setupComplete.startActivity(new Intent(setupComplete, MainPage.class));
                setupComplete.finish();
                break;
            }
            // role 8: UserTerms' reject button asks before MdmActionListener mode 0 removes the MDM
            case 8:
                new AlertDialog.Builder((Activity) activity)
                        .setMessage("Rejecting the terms removes the MDM from this device and closes the app. Continue?")
                        .setPositiveButton("Reject", new MdmActionListener(this, 0))
                        .setNegativeButton("Cancel", null)
                        .create().show();
                break;
            // role 9: DisableMDM offers to erase the device (0) or to remove the admin only (1)
            case 9:
                new AlertDialog.Builder((Activity) activity)
                        .setTitle("Disable MDM")
                        .setMessage("Remove the MDM from this device, or erase all data on it?")
                        .setPositiveButton("Remove MDM", new MdmDialogClickListener(this, 1))
                        .setNeutralButton("Erase device", new MdmDialogClickListener(this, 0))
                        .setNegativeButton("Cancel", null)
                        .create().show();
                break;
            // role 11: LoginPage's login button; dialog 1 checks the fields and runs LoginThread
            case 11:
                ((LoginPage) activity).showDialog(1);
                break;
            // roles 12 and 13: the OK buttons of NotifyPopup and PolicyEnforceUI close them
            case 12:
            case 13:
                ((Activity) activity).finish();
                break;
            default:
                break;
        }
    }
}
