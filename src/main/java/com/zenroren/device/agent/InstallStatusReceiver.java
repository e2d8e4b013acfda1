/*
 * Receives the PackageInstaller status callback for an install and acts on the result. Pending
 * user action opens the system confirmation screen. Success grants permissions through
 * DeviceUtils3 and can relaunch the app. Any other status is reported as a failure. Each case is
 * logged and uploaded through AgentLogger.
 */
package com.zenroren.device.agent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.util.Log;

import app.agentutil.DeviceUtils3;
import app.integrity.AgentLogger;

public class InstallStatusReceiver extends BroadcastReceiver {

  @Override
  public final void onReceive(Context context, Intent intent) {
    // Intents with any other action are ignored.
    if (!"com.zenroren.device.security.INSTALL_COMPLETE".equals(intent.getAction())) return;

    String pkg = intent.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME);
    // A missing status reads as STATUS_FAILURE, so it falls through to the failure report.
    int    status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
    String msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);

    // When this extra is true, a successful install launches the package again afterwards.
    boolean wasRunning = intent.getBooleanExtra("zenroren.was_running", false);

    Log.d("ApkInstallStatus", "Install status pkg=" + pkg + " status=" + status + " msg=" + msg);

    if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
      Intent confirmIntent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
      if (confirmIntent != null) {
        // NEW_TASK is required because the activity is started from a receiver context rather than
        // an activity.
        confirmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(confirmIntent);
      }

      AgentLogger.logAndUpload(context, "APK install pending user confirmation. [" + pkg + "]");

      return;
    }

    if (status == PackageInstaller.STATUS_SUCCESS) {
      AgentLogger.logAndUpload(context, "App install success. [" + pkg + "]");
      DeviceUtils3.autoGrantPermissions(context, pkg);

		if (wasRunning) {
			// A package without a launcher entry returns null, so only a warning is logged.
			Intent launch = context.getPackageManager().getLaunchIntentForPackage(pkg);
			if (launch != null) {
				launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(launch);
				AgentLogger.logAndUpload(context, "App relaunched after update. [" + pkg + "]");
			} else {
				Log.w("ApkInstallStatus", "No launch intent for " + pkg);
			}
		}

		return;
    }

    AgentLogger.logAndUpload(
		context, "APK install failed. [package: " + pkg + ", result: " + status + ", message: " + msg + "]");

    Log.e("ApkInstallStatus", "Install failed pkg=" + pkg + " status=" + status + " msg=" + msg);
  }
}
