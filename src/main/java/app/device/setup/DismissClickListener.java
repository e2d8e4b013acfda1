package app.device.setup;

import android.content.DialogInterface;

import agent.task.EnrollmentHost;

import com.zenroren.device.admin.SetupMDM;

public final class DismissClickListener implements DialogInterface.OnClickListener {
    public final int mode;

    public DismissClickListener(int mode) {
        this.mode = mode;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        // Both modes only read a static code and return, so the dialog closes with no other
        // effect.
        switch (this.mode) {
            case 0:
                int setupCode = SetupMDM.defaultValue;
                return;
            default:
                int hostCode = EnrollmentHost.defaultCode;
                return;
        }
    }
}
