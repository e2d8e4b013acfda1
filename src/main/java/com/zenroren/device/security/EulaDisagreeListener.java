package com.zenroren.device.security;

import android.view.View;

/**
 * The EULA screen's Do-not-agree button: closes the screen without recording an acceptance.
 */
public final class EulaDisagreeListener implements View.OnClickListener {
    public final EulaPage page;

    public EulaDisagreeListener(EulaPage page) {
        this.page = page;
    }

    @Override
    public void onClick(View view) {
        page.finish();
    }
}
