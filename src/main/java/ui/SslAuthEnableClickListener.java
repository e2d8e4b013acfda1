package ui;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.zenroren.device.admin.DeviceAdminPolicy;
import com.zenroren.device.security.R;
import com.zenroren.device.security.SSLAuthenticate;
import com.zenroren.device.utils.UIUTils;

import app.integrity.AgentLogger;

/**
 * SSLAuthenticate's Enable button: starts a session (at most 5 a day). The global proxy goes off,
 * the packages in SSLAuthSuspendPkgList are suspended, and the timeout alarm is set;
 * SSLAuthenticate.disableSslAuth undoes it.
 */
public final class SslAuthEnableClickListener implements View.OnClickListener {
    public final SSLAuthenticate activity;
    public final SharedPreferences preferences;
    public final TextView statusView;

    public SslAuthEnableClickListener(SSLAuthenticate activity, SharedPreferences preferences, TextView statusView) {
        this.activity = activity;
        this.preferences = preferences;
        this.statusView = statusView;
    }

    @Override
    public final void onClick(View view) {
        String attemptKey = SSLAuthenticate.getDailyAttemptKey();
        long attempts = preferences.getLong(attemptKey, 0L);
        if (attempts >= 5L) {
            statusView.setText("Status: No more attempts left!");
            activity.findViewById(R.id.sslauthenablebutton).setEnabled(false);
            return;
        }
        try {
            DevicePolicyManager dpm = (DevicePolicyManager) activity.getSystemService(Context.DEVICE_POLICY_SERVICE);
            ComponentName admin = new ComponentName(activity, DeviceAdminPolicy.class);
            dpm.setRecommendedGlobalProxy(admin, null);
            SSLAuthenticate.runProxyResetCommands(activity);
            String packageList = preferences.getString("SSLAuthSuspendPkgList", "");
            if (!packageList.isEmpty()) {
                dpm.setPackagesSuspended(admin, packageList.split("[;,]"), true);
            }
            preferences.edit().putLong(attemptKey, attempts + 1L).putBoolean("SSLAuthEnable", true).commit();
            SSLAuthenticate.scheduleAuthTimeout(activity, activity);
        } catch (Throwable throwable) {
            Log.e("EnableSSLAuth", "Error: " + throwable.toString());
            AgentLogger.logAndUpload(activity, "Could not start SSL authentication session, Error: " + throwable.getMessage());
            statusView.setText("Status: Could not start SSL authentication session.");
            UIUTils.showMessageDialog(activity, "Could not start SSL authentication session. Please check the activity log for errors.", "Okay");
            return;
        }
        activity.findViewById(R.id.sslauthenablebutton).setEnabled(attempts + 1L < 5L);
        activity.findViewById(R.id.sslauthdisablebutton).setEnabled(true);
        statusView.setText("Status: SSL authentication session started.");
        AgentLogger.logAndUpload(activity, "SSL authentication session started.");
    }
}
