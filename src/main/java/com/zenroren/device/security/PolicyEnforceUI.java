/*
 * Shows the policyenforceui layout with a full-volume notification beep, stores the "UIPolicy"
 * intent extra in uiPolicy, and hands the OK button to a ScreenButtonListener.
 */
package com.zenroren.device.security;

import android.app.Activity;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.BaseBundle;
import android.os.Bundle;
import android.widget.Button;

import androidx.appcompat.widget.ScreenButtonListener;

public class PolicyEnforceUI extends Activity {
    public final String logTag = "PolicyEnforceUI";
    /**
     * Starts as "" from the constructor and keeps that value when the intent has no extras. With
     * extras but no "UIPolicy" key it becomes null, since getString returns null for a missing
     * key.
     */
    public String uiPolicy;
    private ToneGenerator toneGenerator;

    public PolicyEnforceUI() {
        this.uiPolicy = "";
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.setContentView(R.layout.policyenforceui);
        BaseBundle extras = this.getIntent().getExtras();
        if (extras != null) {
            this.uiPolicy = extras.getString("UIPolicy");
        }
        toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
        toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP);
        Button button = (Button)this.findViewById(R.id.policyEnforceOKButton);
        button.setOnClickListener(new ScreenButtonListener(this, 13));
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // The tone generator holds native audio resources until it is released.
        toneGenerator.release();
    }
}
