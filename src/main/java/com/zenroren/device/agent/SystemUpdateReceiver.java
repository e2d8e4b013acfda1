/*
 * Reports an Android OS build change to the server. When this app's own package is replaced, it
 * compares Build.VERSION.INCREMENTAL with the value stored under AndroidBuildNumber. The first
 * time it only stores the build, and after that a different build is stored and uploaded as a
 * SystemUpdate event.
 */
package com.zenroren.device.agent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import app.agentutil.UploadTask;
import agent.task.PolicyEnforcer;

public class SystemUpdateReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (!action.equals(Intent.ACTION_MY_PACKAGE_REPLACED)) return;

        Log.d("SystemUpdateReceiver", "Intent.ACTION_MY_PACKAGE_REPLACED received");

        String buildVersion = Build.VERSION.INCREMENTAL;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String buildKey = "AndroidBuildNumber";
        String lastBuild = prefs.getString(buildKey, "");
        // No stored build means there is nothing to compare against, so the current build is
        // recorded without an alert.
        if (TextUtils.isEmpty(lastBuild)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(buildKey, buildVersion);
            editor.apply();
            return;
        }

        // Example: a stored 1234 with a current 1300 stores 1300 and uploads the message, and a
        // later broadcast while still on 1300 stops here.
        if (buildVersion.equals(lastBuild)) return;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(buildKey, buildVersion);
        editor.apply();

        UploadTask uploadTask = new UploadTask(new PolicyEnforcer(context, false), 0);
        uploadTask.execute(new String[] { "SystemUpdate", "3",
                "Android OS has been updated to build: " + buildVersion });
    }
}
