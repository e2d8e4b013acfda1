package agent.task;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zenroren.device.antivirus.ScannerUI;

/**
 * The app's Handler for an activity's background work: mode 2 is the scan screen, mode 3 the login
 * screen. The owning activity is in activity.
 */
public final class EnrollmentHost extends Handler {
    public final Object activity;
    public final int mode;

    public EnrollmentHost(Object activity, int mode) {
        super(Looper.getMainLooper());
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public final void handleMessage(Message msg) {
        switch (mode) {
            // mode 2: the scan screen; ScanThread posts type 1 progress, 2 a detection, 0 the end
            case 2: {
                ScannerUI scannerUi = (ScannerUI) activity;
                Bundle data = msg.getData();
                switch (data.getInt("type")) {
                    case 1:
                        ScannerUI.progressDialog.setProgress(data.getInt("total"));
                        ScannerUI.progressDialog.setMessage(data.getString("file"));
                        break;
                    case 2:
                        // scanMode is the hash that resumeScan uploads with the action taken
                        ScannerUI.infectedPath = data.getString("file");
                        ScannerUI.scanMode = data.getString("sha1");
                        scannerUi.showDialog(2);
                        break;
                    default:
                        // removing dialog 1 makes the next request build it, and a scan thread, again
                        scannerUi.removeDialog(1);
                        ScannerUI.scanRequested = false;
                        break;
                }
                break;
            }
            default:
                break;
        }
    }
}
