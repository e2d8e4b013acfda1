package com.zenroren.device.agent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Date;

import androidx.concurrent.futures.ErrorLogger;
import app.integrity.AgentLogger;
import app.license.LicenseChecker;
import agent.task.AgentTask;

/**
 * When an enrolled device is unlocked, this logs activity and reapplies the locally stored MDM
 * license. At most once every 8 hours it also asks the server for the license status.
 */
public class UserInteractionReceiver extends BroadcastReceiver {
    public final String tag = this.getClass().getSimpleName();

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String message = "User Action Receiver: " + action;
        Log.d(tag, message);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean enrolled = prefs.getBoolean("enrolled", false);

        // Unenrolled devices get only the debug log above.
        if (!enrolled) return;

        if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
            String activeMsg = "User is active - MDM";
            AgentLogger.logAndUpload(context, activeMsg);
            Log.d(tag, "Checking MDM license");

            LicenseChecker checker = new LicenseChecker(context);
            String checkerTag = (String) checker.value;
            // A failure applying the local license is logged and does not stop the server check
            // below.
            try {
                String license = PreferenceManager.getDefaultSharedPreferences(context)
                        .getString("MDMLicense", "");
                Log.d(checkerTag, "Local license status: " + license);
                checker.notifyAccountStatus(license);
            } catch (Throwable th) {
                ErrorLogger.logError(th, new StringBuilder("checkAccountStatusLocally exp: "),
                        checkerTag);
            }

            Context checkerContext = (Context) checker.other;
            // AgentTask mode 9 writes the timestamp with the status it got. With the default of 0
            // the first unlock always checks. 28800 s is 8 h; integer division drops
            // milliseconds, so 28799.9 s still counts as too soon.
            long lastCheck = PreferenceManager.getDefaultSharedPreferences(checkerContext)
                    .getLong("LastAccountStatusCheckTime", 0L);
            // check with the server at most once every 8 hours
            if ((new Date().getTime() - lastCheck) / 1000L >= 28800L) {
                Log.d(checkerTag, "checking MDM license status with server");
                String[] params = {CustomerIdProvider.getCustomerId(checkerContext),
                        CustomerIdProvider.getDeviceId(checkerContext)};
                new AgentTask(checker, 9).execute(params);
            } else {
                Log.d(checkerTag, "Already checked the license status with server");
            }
        }
    }
}
