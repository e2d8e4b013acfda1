package com.zenroren.device.antivirus;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import androidx.concurrent.futures.ErrorLogger;

import agent.task.EnrollmentHost;
import agent.task.PolicyEnforcer;

import app.agentutil.UploadTask;

import antivirus.scanner.ScanResultEntry;
import antivirus.scanner.ScanThread;
import antivirus.scanner.ScannerButtonListener;

import com.zenroren.device.security.R;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Scan state is kept in static fields so it survives recreation of the activity while the scan
 * thread keeps running.
 */
public class ScannerUI
  extends AppCompatActivity
{
  public static int currentProgress = -1;
  public static int maxProgress = 100;
  public static ProgressDialog progressDialog = null;
  public static ScanThread scanThread = null;
  /**
   * Appended in resumeScan and read by ScanReportUI.
   */
  public static final ArrayList scanResults = new ArrayList();
  public static boolean scanRunning = false;
  public static String infectedPath = null;
  public static String scanMode = null;
  public static String scanRoot = null;
  public static String scanDetail = null;
  public static boolean scanRequested = false;
  public static Dialog virusDialog = null;
  public final EnrollmentHost pendingAction = new EnrollmentHost(this, 2);
  
  /**
   * Maps a scanned file path to the installed app whose APK it is, ignoring case. Returns null
   * when no app's sourceDir matches.
   */
  public final String findPackageName(String paramString)
  {
    Iterator localIterator = getPackageManager().getInstalledApplications(0).iterator();
    for (;;)
    {
      if (!localIterator.hasNext()) {
        return null;
      }
      ApplicationInfo localApplicationInfo = (ApplicationInfo)localIterator.next();
      if (paramString.compareToIgnoreCase(localApplicationInfo.sourceDir) == 0) {
        return localApplicationInfo.packageName;
      }
    }
  }
  
  public final void onActivityResult(int paramInt1, int paramInt2, Intent paramIntent)
  {
    super.onActivityResult(paramInt1, paramInt2, paramIntent);
    // Only request code 0 resumes the paused scan.
    if (paramInt1 == 0) {
      resumeScan();
    }
  }
  
  public final void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    setContentView(R.layout.scanpage);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    // Picks up a ScanThread carried over a configuration change, so a running scan is not
    // restarted.
    Object localObject = getLastNonConfigurationInstance();
    if ((localObject instanceof ScanThread)) {
      scanThread = (ScanThread)localObject;
    }
    localObject = (Button)findViewById(R.id.ScanAllButton);
    ((Button)localObject).setOnClickListener(new ScannerButtonListener(this, 0));
    localObject = (Button)findViewById(R.id.ScanAppsButton);
    ((Button)localObject).setOnClickListener(new ScannerButtonListener(this, 1));
    localObject = (Button)findViewById(R.id.ScanExternalStorageButton);
    ((Button)localObject).setOnClickListener(new ScannerButtonListener(this, 2));
  }
  
  /**
   * Dialog id 1 is the progress dialog and id 2 is the infection prompt. Any other id yields null.
   */
  public final Dialog onCreateDialog(int paramInt)
  {
    if (paramInt != 1)
    {
      if (paramInt != 2) {
        return null;
      }
      virusDialog = new Dialog(this);
      virusDialog.setContentView(R.layout.virusprompt);
      virusDialog.setTitle("Lumasec Mobile Antivirus");
      // The infection prompt shows the owning package when findPackageName finds one, otherwise
      // only the path.
      virusDialog.getWindow().setBackgroundDrawableResource(R.color.Crimson);
      TextView localTextView = (TextView)virusDialog.findViewById(R.id.VirusPromptMessage);
      String str = findPackageName(infectedPath);
      if (str != null) {
        localTextView.setText(ErrorLogger.buildMessage("Infected App: ", str, ", File: ").append(infectedPath).toString());
      } else {
        localTextView.setText("Infected File: " + infectedPath);
      }
      // Not cancelable, so the user must choose Delete or Quarantine before the scan can go on.
      virusDialog.setCancelable(false);
      Button localButton = (Button)virusDialog.findViewById(R.id.ButtonDelete);
      localButton.setOnClickListener(new ScannerButtonListener(this, 3));
      localButton = (Button)virusDialog.findViewById(R.id.ButtonQuarantine);
      localButton.setOnClickListener(new ScannerButtonListener(this, 4));
      virusDialog.show();
      return virusDialog;
    }
    Log.i("scannerUI", "Scan dialog created");
    progressDialog = new ProgressDialog(this);
    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    progressDialog.setMax(maxProgress);
    progressDialog.setProgress(0);
    progressDialog.setCancelable(false);
    progressDialog.setMessage("Initializing...Please wait!");
    // A new thread starts only for a requested scan that is not already running. Otherwise the
    // progress dialog is rebuilt without starting one.
    if ((scanRequested) && (!scanRunning))
    {
      Log.i("scannerUI", "Scan thread created");
      scanThread = new ScanThread(this);
      scanThread.start();
    }
    else
    {
      Log.w("scannerUI", "Scan thread already running");
    }
    return progressDialog;
  }
  
  public final boolean onOptionsItemSelected(MenuItem paramMenuItem)
  {
    if (paramMenuItem.getItemId() == android.R.id.home)
    {
      onBackPressed();
      return true;
    }
    return super.onOptionsItemSelected(paramMenuItem);
  }
  
  public final void onSaveInstanceState(Bundle paramBundle)
  {
    // The progress dialog is dismissed only when no scan is running, so an active scan keeps its
    // dialog.
    if ((progressDialog != null) && (!scanRunning)) {
      progressDialog.dismiss();
    }
    super.onSaveInstanceState(paramBundle);
  }
  
  public final void resumeScan()
  {
    if (virusDialog != null)
    {
      virusDialog.dismiss();
      // Removing dialog 2 forces onCreateDialog to build a new prompt with the next infected path
      // instead of reusing the cached one.
      removeDialog(2);
    }
    ScanResultEntry localScanResultEntry = new ScanResultEntry();
    localScanResultEntry.fileName = infectedPath;
    localScanResultEntry.packageName = scanRoot;
    localScanResultEntry.status = scanDetail;
    scanResults.add(localScanResultEntry);
    // Fields are sent in the order root, path, mode, detail.
    new UploadTask(new PolicyEnforcer(this, false), 2).execute(new String[] { scanRoot, infectedPath, scanMode, scanDetail });
    Log.i("Scanner", "resuming the scan thread");
    // notify must be called while holding scanThread's monitor, or it throws
    // IllegalMonitorStateException. This wakes the thread waiting on it.
    synchronized (scanThread)
    {
      scanThread.notify();
      return;
    }
  }
}
