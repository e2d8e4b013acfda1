/*
 * Click handler shared by the terms screen and the SSL authentication screen, with the mode
 * choosing which. Mode 0 saves the trimmed text of the given TextView as eula.txt in internal
 * storage, marks the terms accepted and opens the next screen. Any other mode tries to end the SSL
 * authentication session and writes the outcome into the same TextView as a status line, plus a
 * message dialog.
 */
package app.device.setup;

import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zenroren.device.admin.UserTerms;
import com.zenroren.device.security.R;
import com.zenroren.device.security.SSLAuthenticate;
import com.zenroren.device.utils.UIUTils;

import app.integrity.AgentLogger;

import java.io.File;
import java.io.FileOutputStream;

public final class TermsClickListener implements View.OnClickListener {
    public final AppCompatActivity activity;
    public final int mode;
    /**
     * Holds the terms text in mode 0 and shows the status line in the other modes.
     */
    public final TextView textView;

    public TermsClickListener(AppCompatActivity appCompatActivity, TextView textView, int mode) {
        this.mode = mode;
        this.activity = appCompatActivity;
        this.textView = textView;
    }

    @Override
    public final void onClick(View view) {
        int mode = this.mode;
        AppCompatActivity appCompatActivity = this.activity;
        TextView textView = this.textView;
        switch (mode) {
            case 0:
                String string = textView.getText().toString().trim();
                boolean isEmpty = string.isEmpty();
                UserTerms userTerms = (UserTerms) appCompatActivity;
                // Terms that are empty after trimming save nothing and leave eula-accepted unset,
                // but the next screen is still launched.
                if (!isEmpty) {
                    try {
                        // Each save overwrites eula.txt, and getBytes encodes the text with the
                        // platform default charset.
                        File file = new File(userTerms.getFilesDir(), "eula.txt");
                        try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                            fileOutputStream.write(string.getBytes());
                        }
                        Log.d("EulaHelper", "EULA saved successfully in internal storage");
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e("EulaHelper", "Error saving EULA", e);
                    }
                    // apply writes in the background, so the flag may reach storage after the next
                    // screen has started.
                    PreferenceManager.getDefaultSharedPreferences(UserTerms.instance).edit().putBoolean("eula-accepted", true).apply();
                    Log.d("UserTerms", "EULA terms saved successfully");
                } else {
                    Log.w("UserTerms", "EULA terms are empty, not saving");
                }
                userTerms.launchNextScreen(userTerms);
                userTerms.finish();
                return;
            default:
                SSLAuthenticate sslAuthenticate = (SSLAuthenticate) appCompatActivity;
                // On success the disable button is turned off so the session can't be ended twice;
                // on failure it stays enabled so the user can try again.
                if (SSLAuthenticate.disableSslAuth(sslAuthenticate)) {
                    int buttonId = R.id.sslauthdisablebutton;
                    sslAuthenticate.findViewById(buttonId).setEnabled(false);
                    StringBuilder endedStatus = new StringBuilder("Status: ");
                    endedStatus.append("SSL authentication session ended.");
                    textView.setText(endedStatus.toString());
                    AgentLogger.logAndUpload(sslAuthenticate, "SSL authentication session ended manually.");
                    UIUTils.showMessageDialog(sslAuthenticate, "SSL authentication session ended manually.", "Okay");
                    return;
                }
                StringBuilder failedStatus = new StringBuilder("Status: ");
                failedStatus.append("Could not end SSL authentication session.");
                textView.setText(failedStatus.toString());
                UIUTils.showMessageDialog(sslAuthenticate, "Could not end SSL authentication session. Please check the activity log for errors.", "Okay");
                return;
        }
    }
}
