/*
 * Dialog button handler for the SetupComplete screen that opens a system settings page chosen by
 * mode: usage access settings for mode 0, waiting for a result, and location source settings for
 * any other mode.
 */
package app.device.setup;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import com.zenroren.device.admin.SetupComplete;

public final class SetupCompleteClickListener implements DialogInterface.OnClickListener {
    public final SetupComplete setupComplete;
    public final int mode;

    public SetupCompleteClickListener(SetupComplete setupComplete, int mode) {
        this.mode = mode;
        this.setupComplete = setupComplete;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        int mode = this.mode;
        switch (mode) {
            case 0:
                Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                // Request code 1972 lets SetupComplete recognise this result when it returns.
                setupComplete.startActivityForResult(intent, 1972);
                return;
            default:
                Intent intent2 = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                setupComplete.startActivity(intent2);
                return;
        }
    }
}
