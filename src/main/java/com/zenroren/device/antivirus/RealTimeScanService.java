package com.zenroren.device.antivirus;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.FileObserver;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import antivirus.scanner.RealtimeFileObserver;

/**
 * Watches the external storage tree for file events. It keeps one observer per directory because a
 * FileObserver does not watch subdirectories.
 */
public class RealTimeScanService
  extends Service
{
  public final ArrayList<RealtimeFileObserver> watchers = new ArrayList<>();
  
  public final IBinder onBind(Intent paramIntent)
  {
    return null;
  }
  
  public final void onCreate()
  {
    Log.i("RealTimeScanService", "service started");
    // If storage is not mounted, no observers are created, so onStart and onDestroy only show
    // their toasts.
    if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
    {
      Log.i("RealTimeScanService", "SDCARD storage is not available!");
      return;
    }
    // the storage whose state was just checked (the scanner and the quarantine use it too)
    File localFile = Environment.getExternalStorageDirectory();
    this.watchers.clear();
    scanDirectory(localFile);
  }
  
  public final void onDestroy()
  {
    for (int i = 0;; i++)
    {
      if (i >= this.watchers.size())
      {
        Toast.makeText(getApplicationContext(), "Lumasec Antivirus Realtime scanner os OFF", Toast.LENGTH_LONG).show();
        return;
      }
      this.watchers.get(i).stopWatching();
    }
  }
  
  public final void onStart(Intent paramIntent, int paramInt)
  {
    // Observers are built in onCreate but begin watching only here, once per start request.
    for (int i = 0;; i++)
    {
      if (i >= this.watchers.size())
      {
        Toast.makeText(getApplicationContext(), "Lumasec Antivirus Realtime scanner is ON", Toast.LENGTH_LONG).show();
        return;
      }
      this.watchers.get(i).startWatching();
    }
  }
  
  // registers an observer for every directory below the given one
  public final void scanDirectory(File paramFile)
  {
    // A directory whose listing returns null cannot be read and gets no observer. Plain files fail
    // isDirectory and end the recursion.
    if ((paramFile.isDirectory()) && (paramFile.listFiles() != null))
    {
      Context localContext = getApplicationContext();
      String path = paramFile.getAbsolutePath();
      RealtimeFileObserver localRealtimeFileObserver = new RealtimeFileObserver(path, FileObserver.ALL_EVENTS);
      localRealtimeFileObserver.watchedPath = path;
      localRealtimeFileObserver.context = localContext;
      this.watchers.add(localRealtimeFileObserver);
      try
      {
        // Directories created after this walk get no observer until the service is created again.
        for (File localChild : paramFile.listFiles()) {
          if (localChild != null) {
            scanDirectory(localChild);
          }
        }
      }
      catch (Exception localException)
      {
        // A failure part way through the children leaves the observers already added in place.
        Log.e("RealTimeScanService", localException.toString());
      }
    }
  }
}
