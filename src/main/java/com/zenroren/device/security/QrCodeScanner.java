/*
 * Handles enrollment by QR code. onCreate reads the target screen class and enrollType from the
 * launching intent and wires the scan button. onActivityResult takes the scanned text from request
 * 101, saves it as "enrollment-blob", parses it into a map and passes the map to
 * applyEnrollmentData. That method accepts the data only if it holds a customer or login id, saves
 * it, and opens the target screen, or LoginPage when no target was given.
 */
package com.zenroren.device.security;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.policy.PolicyEnforcer;

import app.device.setup.MdmSetupClickListener;
import app.integrity.AgentLogger;

import com.google.zxing.client.android.Intents;
import com.zenroren.device.utils.UIUTils;

import java.util.HashMap;

import org.json.JSONException;

public class QrCodeScanner
extends AppCompatActivity {
    public Class targetClass;
    public String enrollType;

    /**
     * Accepts the map when either "custid" or "loginid" is non-empty. Because && binds tighter
     * than ||, custid "" with loginid "u1" still passes. Missing keys default to "", so a map with
     * neither key shows the dialog and leaves this screen open for another scan.
     */
    public final void applyEnrollmentData(HashMap hashMap) {
        String custId = (String)hashMap.getOrDefault("custid", "");
        String loginId = (String)hashMap.getOrDefault("loginid", "");
        if (custId != null && !custId.isEmpty() || loginId != null && !loginId.isEmpty()) {
            PolicyEnforcer.saveProvisioningExtras(this, hashMap, this.enrollType);
            if (this.targetClass != null) {
                Intent intent = new Intent(this, this.targetClass);
                intent.putExtra("enrollType", this.enrollType);
                this.startActivity(intent);
            } else {
                Intent intent = new Intent(this, LoginPage.class);
                intent.putExtra("enrollType", this.enrollType);
                this.startActivity(intent);
            }
            // finish removes the scanner from the back stack once the next screen starts.
            // enrollType is forwarded even when it is null.
            this.finish();
            return;
        }
        UIUTils.showMessageDialog(this, "Missing enrollment data in the QR Code, Please generate a new QR code", "OK");
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // 101 must match the request code used to launch the scan. Any other result is ignored
        // silently. The toast below covers only an OK result without SCAN_RESULT.
        if (requestCode == 101 && resultCode == RESULT_OK && intent != null) {
            String string = intent.getStringExtra(Intents.Scan.RESULT);
            intent.getStringExtra(Intents.Scan.RESULT_FORMAT);
            if (string != null) {
                Log.i("QrCodeScanner", "scanContent: ".concat(string));
                // The raw text is stored before parsing, so it is kept even when parsing fails
                // below.
                PreferenceManager.getDefaultSharedPreferences(this).edit().putString("enrollment-blob", string).apply();
                try {
                    this.applyEnrollmentData(PolicyEnforcer.parseProvisioningExtras(string));
                    return;
                }
                catch (JSONException jSONException) {
                    Log.e("QrCodeScanner", "QR code parsing error: " + jSONException.getMessage());
                    Toast.makeText(this, "Error parsing QR Code", Toast.LENGTH_SHORT).show();
                    AgentLogger.logAndUpload(this, "QR code scan error: " + jSONException.getMessage());
                    return;
                }
            }
            Toast.makeText(this, "Scan canceled or no result", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.setContentView(R.layout.qrcodescanner);
        if (this.getSupportActionBar() != null) {
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // A missing "targetClass" extra leaves targetClass null, which sends the user to LoginPage
        // after a valid scan.
        this.targetClass = (Class)this.getIntent().getSerializableExtra("targetClass");
        this.enrollType = this.getIntent().getStringExtra("enrollType");
        ((Button)this.findViewById(R.id.qr_code_scan_button)).setOnClickListener(new MdmSetupClickListener(this, 3));
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            this.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }
}
