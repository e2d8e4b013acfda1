package com.zenroren.device.security;

import android.app.Activity;
import android.os.Bundle;

import androidx.appcompat.widget.ScreenButtonListener;

/**
 * Main menu's "Disable MDM": its button opens the dialog (ScreenButtonListener role 9) that either erases the
 * device or removes the device administrator and reports MdmProfileUninstall
 * (MdmDialogClickListener).
 */
public class DisableMDM extends Activity {
    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.setContentView(R.layout.disablemdm);
        this.findViewById(R.id.disableMDMConfirmButton).setOnClickListener(new ScreenButtonListener(this, 9));
    }
}
