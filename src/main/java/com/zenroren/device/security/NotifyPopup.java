/*
 * Shows the text from the "message" intent extra, plays one beep at full volume on the
 * notification stream, and hands the OK button to a ScreenButtonListener.
 */
package com.zenroren.device.security;

import android.app.Activity;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.BaseBundle;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.ScreenButtonListener;

public class NotifyPopup extends Activity {
    private ToneGenerator toneGenerator;

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.setContentView(R.layout.notifypopup);
        BaseBundle extras = this.getIntent().getExtras();
        // With no extras the text is empty. With extras but no "message" key, getString returns
        // null, which the TextView shows as empty text.
        String string = extras != null ? extras.getString("message") : "";
        TextView textView = (TextView)this.findViewById(R.id.notifyMesgText);
        textView.setText(string);
        toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
        toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP);
        Button button = (Button)this.findViewById(R.id.notifyOKButton);
        button.setOnClickListener(new ScreenButtonListener(this, 12));
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // The tone generator holds native audio resources until it is released.
        toneGenerator.release();
    }
}
