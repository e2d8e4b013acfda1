package com.zenroren.device.antivirus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import agent.task.PolicyEnforcer;

import antivirus.scanner.SignatureScanner;

import app.agentutil.DeviceUtils2;
import app.agentutil.UploadTask;

import app.integrity.AgentLogger;

/**
 * Runs an install-time signature scan of a newly added or replaced package, but only while the
 * device is enrolled.
 */
public class PackageObserver
  extends BroadcastReceiver
{
  public static String lastPackageName;
  
  public final void onReceive(Context context, Intent intent)
  {
    String action = intent.getAction();
    Log.i("PackageObserver", "Received Intent Action: " + action);
    // strip the "package:" prefix of the data URI
    String packageName = intent.getDataString().substring(8);
    // When not enrolled, every action is ignored, including PACKAGE_REMOVED, so lastPackageName is
    // not reset.
    if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("enrolled", false)) {
      if ((action.equals(Intent.ACTION_PACKAGE_ADDED)) || (action.equals(Intent.ACTION_PACKAGE_REPLACED)))
      {
        // One update can deliver both PACKAGE_ADDED and PACKAGE_REPLACED for the same package, so
        // a repeat of the last name is skipped. A removal clears the name so a reinstall is
        // scanned again.
        if ((lastPackageName == null) || (!lastPackageName.equals(packageName)))
        {
          // The name is recorded before the setting is checked, so a package seen while scanning
          // was off is still skipped on its next broadcast.
          lastPackageName = packageName;
          if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("EnableInstallTimeAppScan", false)) {
            return;
          }
          SignatureScanner localSignatureScanner = new SignatureScanner();
          try
          {
            PackageInfo localPackageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            Log.i("PackageObserver", "Scanning app: " + localPackageInfo.applicationInfo.sourceDir);
            // Signatures are reloaded before every scan, so scanFile always sees the current set.
            SignatureScanner.loadSignatures(context);
            if (localSignatureScanner.scanFile(localPackageInfo.applicationInfo.sourceDir))
            {
              DeviceUtils2.showVirusNotification(context, localPackageInfo.applicationInfo.packageName, true);
              Log.i("PackageObserver", "App is infected: " + localPackageInfo.applicationInfo.packageName);
              AgentLogger.writeLog(context, "Lumasec Antivirus detected malicious app: " + localPackageInfo.applicationInfo.packageName);
              Toast.makeText(context, "Lumasec Antivirus detected malicious app: " + localPackageInfo.applicationInfo.packageName, Toast.LENGTH_LONG).show();
              new UploadTask(new PolicyEnforcer(context, false), 0).execute(new String[] { "MalwareDetected", "0", "Infected App: " + localPackageInfo.applicationInfo.packageName });
              String[] infectionDetails = new String[4];
              infectionDetails[0] = localPackageInfo.applicationInfo.packageName;
              infectionDetails[1] = localPackageInfo.applicationInfo.sourceDir;
              // sha1Hash is read only after scanFile has run on this file.
              infectionDetails[2] = localSignatureScanner.sha1Hash;
              infectionDetails[3] = "Notified";
              // The second upload sends package name, APK path, hash and "Notified", in that
              // order.
              new UploadTask(new PolicyEnforcer(context, false), 2).execute(infectionDetails);
              return;
            }
            AgentLogger.writeLog(context, "Lumasec Antivirus scanned app: " + localPackageInfo.applicationInfo.packageName);
            Log.i("PackageObserver", "App is clean: " + localPackageInfo.applicationInfo.packageName);
            return;
          }
          catch (Exception localException)
          {
            localException.printStackTrace();
            // Not scanned, so a following broadcast for the same package is not skipped.
            lastPackageName = null;
          }
        }
      }
      else
      {
        if (action.equals(Intent.ACTION_PACKAGE_REMOVED))
        {
          lastPackageName = null;
          return;
        }
      }
    }
  }
}
