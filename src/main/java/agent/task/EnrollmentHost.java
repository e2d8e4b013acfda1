package agent.task;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.device.setup.MdmActionListener;
import app.enrollment.WipeDataClickListener;
import app.integrity.AgentLogger;

import com.zenroren.device.security.LoginPage;
import com.zenroren.device.utils.UIUTils;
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
            // Mode 3: the result of LoginThread, in the "result" long of the message data.
            case 3:
                showLoginResult((LoginPage) activity, msg.getData().getLong("result"));
                return;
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

    /**
     * Closes the enrollment dialog and shows what the result code means: a customer id (1010 or
     * more) is a login that may enrol, 8 an enrollment without Android Enterprise; both go on to the
     * enrollment completion. 5 waits for the managed work account, whose callback logs in again.
     */
    private void showLoginResult(LoginPage page, long result) {
        page.removeDialog(1);
        String message;
        if (result >= 1010L || result == 8L) {
            AgentLogger.writeLog(page, "Login succeeded, result= " + result);
            new MdmActionListener(this, 2).onClick(null, 0);
            return;
        } else if (result == 5L) {
            if (page.loginDialog == null) {
                page.loginDialog = new ProgressDialog(page);
                page.loginDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                page.loginDialog.setCancelable(false);
                page.loginDialog.setIndeterminate(true);
                page.loginDialog.setTitle("Android Enterprise enrollment is in progress");
                page.loginDialog.setMessage("Adding the managed work account. Please wait...");
                page.loginDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "Cancel", new MdmActionListener(page, 3));
                page.loginDialog.show();
            }
            return;
        } else if (result == 6L || result == 7L) {
            new AlertDialog.Builder(page).setTitle("Enrollment")
                    .setMessage("This device can't be enrolled in its current mode. Erase the device and enroll it again?")
                    .setPositiveButton("Erase", new WipeDataClickListener(this, (int) (result - 6L)))
                    .setNegativeButton("Cancel", null).show();
            return;
        } else if (result == 1L) {
            message = "Your account is not active. Please contact your administrator.";
        } else if (result == 4L) {
            message = "Failed to receive the Android Enterprise token from the server. Please try again later.";
        } else {
            message = "Login failed. Please check the account email and password and try again.";
        }
        AgentLogger.logAndUpload(page, message + " [result=" + result + "]");
        UIUTils.showMessageDialog(page, message, "Okay");
    }
}
