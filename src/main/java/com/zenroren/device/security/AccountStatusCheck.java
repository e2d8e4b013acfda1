package com.zenroren.device.security;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import common.device.app.admin.DeviceAdminManager;
import app.integrity.AgentLogger;

/**
 * Shows an account status message and lets the user either factory reset the device or just close
 * the screen.
 */
public class AccountStatusCheck extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.accountstatuscheck);

        c().c(false);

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
        removeManagednow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                AlertDialog.Builder alertUnlockDialog = new AlertDialog.Builder(AccountStatusCheck.this);
                // Not cancelable, so the back key cannot dismiss it; the user must choose one of
                // the two buttons.
                alertUnlockDialog.setMessage("Are you sure you want to erase all the apps and content? Your device will be factory reset.")
                        .setCancelable(false)
                        .setPositiveButton("Erase and Factory Reset", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Logged before the wipe so the event is recorded while the device
                                // can still record it.
                                AgentLogger.logUpload(AccountStatusCheck.this, "Device was erased by end user.", "");
                                DeviceAdminManager mAdmin = new DeviceAdminManager();
                                mAdmin.wipeDevice(AccountStatusCheck.this);
                            }
                        })
                        .setNegativeButton("Not Now", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                AlertDialog alertUnlock = alertUnlockDialog.create();
                alertUnlock.show();


            }
        });

        Button notNowbtn = findViewById(R.id.NotNow);
        notNowbtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Closes only this screen; nothing is wiped or changed.
                finish();
            }
        });
    }
}
