package com.zenroren.device.security;

import android.content.SharedPreferences;
import android.view.View;

/**
 * The EULA screen's Agree button: records the acceptance and closes the screen.
 */
public final class EulaAgreeListener implements View.OnClickListener {
    public final EulaPage page;
    public final SharedPreferences prefs;

    public EulaAgreeListener(EulaPage page, SharedPreferences prefs) {
        this.page = page;
        this.prefs = prefs;
    }

    @Override
    public void onClick(View view) {
        prefs.edit().putBoolean("eula_accepted", true).commit();
        page.finish();
    }
}
