/*
 * Handles the scanner screen's buttons, chosen by the action code given at construction. Codes 0
 * to 2 request a full, app or storage scan: they set the static scanRequested flag and
 * currentProgress to 1, 2 or 3, then show dialog 1. Further presses do nothing while scanRequested
 * stays true. Code 3 deletes the infected file or starts uninstalling its package. Any other code
 * copies the file into a quarantine folder, deletes the original, then uninstalls or resumes the
 * scan. The outcome is stored in ScannerUI.scanDetail.
 */
package antivirus.scanner;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.View;

import com.zenroren.device.antivirus.ScannerUI;
import com.zenroren.device.utils.FileUtils;

import java.io.File;

public final class ScannerButtonListener implements View.OnClickListener {
    public final int action;
    public final ScannerUI scannerUi;

    public ScannerButtonListener (ScannerUI scannerui, int actionType) {
        action = actionType;
        scannerUi = scannerui;
    }

    @Override
    public final void onClick(View v) {
        switch (action) {
            case 0:
                // A second press while scanRequested is true is ignored, so only one scan can be
                // requested.
                if (!ScannerUI.scanRequested) {
                    ScannerUI.scanRequested = true;
                    ScannerUI.currentProgress = 1;
                    Log.i("ScannerUI", "Full Scan button pressed");
                    scannerUi.showDialog(1);
                }
                break;

            case 1:
                if (!ScannerUI.scanRequested) {
                    ScannerUI.scanRequested = true;
                    ScannerUI.currentProgress = 2;
                    Log.i("ScannerUI", "App Scan button pressed");
                    scannerUi.showDialog(1);
                }
                break;

            case 2:
                if (!ScannerUI.scanRequested) {
                    ScannerUI.scanRequested = true;
                    ScannerUI.currentProgress = 3;
                    Log.i("ScannerUI", "Storage Scan button pressed");
                    scannerUi.showDialog(1);
                }
                break;
                
            case 3: // Delete button handler
                // A non-null result means the infected path belongs to an installed package, which
                // is removed through the system uninstall screen instead of a file delete;
                // resumeScan is not called on that path.
                ScannerUI.scanRoot = scannerUi.findPackageName(ScannerUI.infectedPath);

                if (ScannerUI.scanRoot != null) {
                    Intent intent = new Intent(Intent.ACTION_DELETE);
                    intent.setData(Uri.parse("package:" + ScannerUI.scanRoot));
                    intent.putExtra(Intent.EXTRA_DATA_REMOVED, true);
                    scannerUi.startActivityForResult(intent, 0);
                    
                    ScannerUI.scanDetail = "AppUninstall Initiated";
                } else {
                    File file = new File(ScannerUI.infectedPath);
                    // File.delete reports failure by returning false, so the status becomes
                    // "Deletion Error" and the scan still resumes.
                    boolean success = file.delete();

                    if (!success) {
                        Log.e("Scanner", "Failed to delete the file: "
                              + ScannerUI.infectedPath);
                        ScannerUI.scanDetail = "Deletion Error";
                    } else {
                        ScannerUI.scanDetail = "Deleted";
                    }

                    scannerUi.resumeScan();
                }
		break;

            default:
                // The folder sits at the root of external storage under the name that
                // scanDirectory and the realtime observer skip.
                File quarantine = new File(Environment.getExternalStorageDirectory () + "/$cpQuarantine$");
                String infectedFile = ScannerUI.infectedPath;

                if (!quarantine.exists()) {
                    try {
                        // mkdir reports failure by returning false; if the folder is still
                        // missing, the copy below fails and the status becomes "Quarantine Error".
                        quarantine.mkdir();
                    }
                    catch(Exception ex) {
                        Log.e("QuarantineFile" , ex.toString());
                    }
                }

                boolean success = false;

                // Move file to new directory
                File quarantinedFile = new File(quarantine.getAbsoluteFile()+"/"+new File(infectedFile).getName());

                success = FileUtils.copyFile(new File(infectedFile), quarantinedFile);
                if(!success) {
                    Log.e("Scanner", "Failed to Quarantine the file: "
                          + ScannerUI.infectedPath);
                    ScannerUI.scanDetail = "Quarantine Error";
                } else {
                    // An original that cannot be deleted stays in place, so the quarantine failed.
                    ScannerUI.scanDetail = new File(infectedFile).delete() ? "Quarantined" : "Quarantine Error";
                }

                // For a package path, the uninstall branch replaces scanDetail with "AppUninstall
                // Initiated" even if the quarantine step failed.
                ScannerUI.scanRoot = scannerUi.findPackageName(ScannerUI.infectedPath);

                if (ScannerUI.scanRoot != null) {
                    Intent intent = new Intent(Intent.ACTION_DELETE);
                    intent.setData(Uri.parse("package:" + ScannerUI.scanRoot));
                    intent.putExtra(Intent.EXTRA_DATA_REMOVED, true);
                    scannerUi.startActivityForResult(intent, 0);
                    
                    ScannerUI.scanDetail = "AppUninstall Initiated";
                } else {
                    // not an installed app, resume the scan
                    scannerUi.resumeScan();
                }
		break;
        }
    }

}
