package com.zenroren.device.security;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import app.agentutil.PackageUtils;

/**
 * Shows the EULA the user accepted at enrollment (files/eula.txt).
 */
public class ShowEULA extends Activity {
    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.setContentView(R.layout.showeula);
        ((TextView)this.findViewById(R.id.eulaText)).setText(PackageUtils.readEulaText(this));
    }
}
