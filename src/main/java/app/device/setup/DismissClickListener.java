/*
 * Dialog button handler whose onClick does nothing, so pressing the button only closes the dialog
 * as AlertDialog does after any click.
 */
package app.device.setup;

import android.content.DialogInterface;

public final class DismissClickListener implements DialogInterface.OnClickListener {
    public final int mode;

    public DismissClickListener(int mode) {
        this.mode = mode;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        // The dialog closes with no other effect.
    }
}
