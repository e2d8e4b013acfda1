package com.zenroren.device.security;

import android.app.Activity;
import android.os.Bundle;

import androidx.appcompat.widget.c_2;

/**
 * Main menu's "Disable MDM": its button opens the dialog (c_2 role 9) that either erases the
 * device or removes the device administrator and reports MdmProfileUninstall
 * (MdmDialogClickListener).
 */
public class DisableMDM extends Activity {
    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.setContentView(R.layout.disablemdm);
        this.findViewById(R.id.disableMDMConfirmButton).setOnClickListener(new c_2(this, 9));
    }
}
