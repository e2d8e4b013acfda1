package dialogs;

import android.app.Activity;
import android.content.DialogInterface;

import com.zenroren.device.utils.UIUTils;

/**
 * A dialog button that acts on an activity; mode 1 (SetupMDM's device-owner dialog) shows how to
 * set up device owner mode after a factory reset.
 */
public final class ActivityDialogListener implements DialogInterface.OnClickListener {
    public final Activity activity;
    public final int mode;

    public ActivityDialogListener(Activity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        if (mode == 1) {
            UIUTils.showMessageDialog(activity, "1. Back up your data, then factory reset the device.\n"
                    + "2. On the welcome screen, tap the same spot six times to open the QR code reader.\n"
                    + "3. Scan the enrollment QR code from your management console.", "OK");
        }
    }
}
