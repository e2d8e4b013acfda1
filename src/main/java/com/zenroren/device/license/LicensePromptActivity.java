package com.zenroren.device.license;

import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.license.LicensePromptClickListener;

import com.zenroren.device.security.R;

/**
 * The licence prompt (AccountStatusCheck of another version, joined here): shows the account status
 * message of the extras; Erase asks to factory reset or remove the work profile, Not Now checks the
 * account with the server again and closes (LicensePromptClickListener modes 0 and 1).
 */
public class LicensePromptActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.accountstatuscheck);

        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        Bundle extras = getIntent().getExtras();
        // The message text is shown only when the launching intent carries a "type" extra.
        if (extras != null && extras.containsKey("type")) {

            String type = extras.getString("type");
            String status = extras.getString("status");
            String message = extras.getString("message");

            TextView txtAccountStatus = findViewById(R.id.accountStatusText);
            txtAccountStatus.setText(message);

        }

        Button removeManagednow = findViewById(R.id.RemoveMDM);
        removeManagednow.setOnClickListener(new LicensePromptClickListener(this, 0));

        Button notNowbtn = findViewById(R.id.NotNow);
        notNowbtn.setOnClickListener(new LicensePromptClickListener(this, 1));
    }
}
