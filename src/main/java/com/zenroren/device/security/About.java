package com.zenroren.device.security;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

/**
 * The main menu's options item "About": the app's name and version.
 */
public class About extends Activity {
    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.setContentView(R.layout.about);
        String version = "";
        try {
            version = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException nameNotFoundException) {
            // the label then reads "Version: "
        }
        ((TextView)this.findViewById(R.id.aboutText)).setText(this.getString(R.string.app_name) + "\nVersion: " + version);
    }
}
