/*
 * Runs a signature scan off the UI thread and reports to ScannerUI through its pendingAction
 * handler. run picks a full, installed-apps or storage scan from ScannerUI.currentProgress and
 * holds a partial wake lock and a Wi-Fi lock while scanning. Afterwards it sends a type 0 message,
 * opens the report screen and clears the static scan flags. Every file goes through scanPath,
 * which sends a type 1 progress message for the file. On a match it also sends a type 2 message
 * and blocks on this thread object until notified.
 */
package antivirus.scanner;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

import agent.task.EnrollmentHost;

import com.zenroren.device.antivirus.ScanReportUI;
import com.zenroren.device.antivirus.ScannerUI;
import com.zenroren.device.security.R;
import com.zenroren.device.utils.FileUtils;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public final class ScanThread extends Thread {
    public final ScannerUI scannerUi;
    /**
     * Running count of paths passed to scanPath with a handler, sent as "total" in progress
     * messages; it is never reset on this instance.
     */
    public int fileCount;
	/**
	 * This instance holds the hash and virus id of the latest match, which scanPath copies into
	 * the type 2 message.
	 */
	public final SignatureScanner signatureScanner = new SignatureScanner();

    public ScanThread(ScannerUI scannerui) {
		super();
		scannerUi = scannerui;
    }

    public final void scanEverything() {
        SignatureScanner.loadSignatures(scannerUi.getApplicationContext());

        File filesToScan = Environment.getExternalStorageDirectory();
        String startDir = filesToScan.toString();

        // The file list is used only to count files for the progress maximum; scanDirectory walks
        // the tree again to scan it. For example, 500 files and 40 apps give a maximum of 540.
        Vector vector = FileUtils.getAllFiles(new File(startDir));
        File files[] = (File[]) vector.toArray(new File[vector.size()]);

    	
		
		PackageManager pm = scannerUi.getPackageManager();
		
    	// Get a list of all the installed applications
    	List<ApplicationInfo> packages = pm.getInstalledApplications(0);
    	
    	int length = files.length + packages.size();
		// The maximum is stored in the static dialog and in maxProgress before any file is
		// scanned.
		ScannerUI.progressDialog.setMax(length);
		ScannerUI.maxProgress = length;
    	
    	// let's scan apk files
    	for (Iterator iterator = packages.iterator(); iterator.hasNext();) {
    		ApplicationInfo appInfo = (ApplicationInfo) iterator.next();
    		// sourceDir is the APK path of each installed app, scanned like any other file.
    		scanPath(scannerUi.pendingAction, appInfo.sourceDir);
    	}
    	
    	// let's scan the storage files
        scanDirectory(scannerUi.pendingAction, filesToScan);

    }
    
    public final void scanInstalledApps() {
        SignatureScanner.loadSignatures(scannerUi.getApplicationContext());
        
		PackageManager pm = scannerUi.getPackageManager();
		
    	// Get a list of all the installed applications
    	List<ApplicationInfo> packages = pm.getInstalledApplications(0);
    	
    	// Only installed apps are counted here, so the maximum matches the number of scanPath
    	// calls in the loop.
    	int length = packages.size();
		ScannerUI.progressDialog.setMax(length);
		ScannerUI.maxProgress = length;
    	
    	// let's scan apk files
    	for (Iterator iterator = packages.iterator(); iterator.hasNext();) {
    		ApplicationInfo appInfo = (ApplicationInfo) iterator.next();
    		scanPath(scannerUi.pendingAction, appInfo.sourceDir);
    	}
    }
    
    public final void scanStorage() {
        SignatureScanner.loadSignatures(scannerUi.getApplicationContext());
        
        String startDir = Environment.getExternalStorageDirectory().toString();

        Vector vector = FileUtils.getAllFiles(new File(startDir));
        File files[] = (File[]) vector.toArray(new File[vector.size()]);

		// The storage count comes from getAllFiles, while scanDirectory skips the quarantine
		// directory, so the maximum can include files that are never scanned.
		int length = files.length;
		ScannerUI.progressDialog.setMax(length);
		ScannerUI.maxProgress = length;
    	
    	// let's scan the storage files
    	File dir = new File(startDir);
        scanDirectory(scannerUi.pendingAction, dir);
    }
    
    /**
     * handler may be null; progress is then neither sent nor counted.
     */
    public final void scanPath(EnrollmentHost handler, String sourceDir) {
        if (handler != null) {
			Message msgObj = handler.obtainMessage();
			Bundle bundle = new Bundle();
			bundle.putInt("type", 1);
			++fileCount;
			bundle.putInt("total", fileCount);
			bundle.putString("file", sourceDir);
			msgObj.setData(bundle);
			handler.sendMessage(msgObj);
		}

		// let's scan the file
    	// A match needs a non-null handler, because obtainMessage is called on it without a check.
    	if (signatureScanner.scanFile(sourceDir)) {
			Message msgObj1 = handler.obtainMessage();
			Bundle bundle = new Bundle();
			bundle.putInt("type", 2);
			bundle.putString("file", sourceDir);
			bundle.putString("vid", signatureScanner.virusId);
			bundle.putString("sha1", signatureScanner.sha1Hash);
			msgObj1.setData(bundle);
			handler.sendMessage(msgObj1);
			Log.i("Scanner", "pausing the scan thread");
			// The scan stays paused until another thread calls notify or notifyAll on this
			// ScanThread; an interrupt also ends the wait, and scanning continues.
			synchronized(this) {
				try {
					wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
    	}
    }
    
    public final void scanDirectory(EnrollmentHost handler, File file) {
        if (file.isDirectory()) {
            // The quarantine directory and everything below it are skipped, so quarantined copies
            // are not detected again.
            if (!file.getAbsolutePath().contains ("$cpQuarantine$")) {
                File[] childFiles = file.listFiles();
                // listFiles returns null for unreadable directories; these and empty ones are
                // passed over without error.
                if (childFiles != null && childFiles.length > 0) {
                        
                        for (File childFile : childFiles) {
                            if (childFile.isDirectory())
                                scanDirectory(handler, childFile);
                            else
                                scanPath(handler, childFile.getAbsolutePath());
                        }
                }
            }
        } else {
            // A plain file given as the starting point is scanned directly.
            scanPath(handler, file.getAbsolutePath());
        }
    }
    
    @Override
    public final void run() {
    	Log.i("Scanner", "scanning thread started");
    	// Static flags are shared with ScannerUI, so they describe the single current scan.
    	ScannerUI.scanRunning = true;
    	
    	// clear the previous list
    	ScannerUI.scanResults.clear();
    	
    	// prevent the Screen orientation change by the user
    	scannerUi.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
    	
    	PowerManager powerMgr = null;
    	WifiManager.WifiLock wlock = null;
        PowerManager.WakeLock lock = null;
    	try
    	{
    		powerMgr = (PowerManager) scannerUi.getSystemService(Context.POWER_SERVICE);
    		WifiManager wifiManager = (WifiManager) scannerUi.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        	
    		lock = powerMgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, scannerUi.getString(R.string.scan_wake_lock_name));
        	// Each lock is acquired only if not already held, and the finally block releases it
        	// only if held, so a single acquire is matched by a single release.
        	lock.setReferenceCounted(true);
        	if (!lock.isHeld())
        		lock.acquire();
        	
        	wlock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, scannerUi.getString(R.string.scan_wifi_lock_name));
            wlock.setReferenceCounted(true);
            if (!wlock.isHeld())
            	wlock.acquire();
            
            // The inner catch takes any Throwable from the scan itself, so run still reaches the
            // lock release and the completion steps; the outer catch covers failures while getting
            // services or locks.
            try
            {
                // Values 1 to 3 are set by the scan buttons; any other value scans nothing but
                // still sends completion and opens the report.
                switch (ScannerUI.currentProgress)
                {
                    case 1:
                        scanEverything();
                        break;
                    
                    case 2:
                        scanInstalledApps();
                        break;
                    
                    case 3:
                        scanStorage();
                        break;
                    
                    default:
                        break;
                }
            }
            catch (Throwable t)
            {
                Log.e("ScannerThread", "Scan was Interrupted", t);
            }
    		
    	} catch (Exception ex) {
    		Log.e("ScannerThread", ex.toString());
    	} finally {
            if (lock != null && lock.isHeld())
            	lock.release();
            if (wlock != null && wlock.isHeld())
            	wlock.release();
        }
    	
    	// Type 0 tells the handler the scan is finished; types 1 and 2 are the progress and match
    	// messages from scanPath.
    	Message msgObj = scannerUi.pendingAction.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putInt("type", 0);
        msgObj.setData(bundle);
        scannerUi.pendingAction.sendMessage(msgObj);
        
        Log.i("Scanner", "scanning thread ended");
        
        // allow the Screen orientation change by the user
        scannerUi.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        
        Intent intent = new Intent(scannerUi, ScanReportUI.class);
        scannerUi.startActivity(intent);
        // scanRunning is cleared only after the report screen has been started.
        ScannerUI.scanRunning = false;
        // set the scanthread as null
        ScannerUI.scanThread = null;
    }
}
