/*
 * Handles the outcome of adding a managed work account by checking whether any "com.google.work"
 * account now exists on the device. If one exists, it marks the login page initialized, closes any
 * open dialog and clicks the login button again. LoginThread reads that initialized flag. If none
 * exists, it clears the flag. It then shows either a non-cancelable progress dialog while Play
 * services update, or an error dialog with the status, and uploads a log message in both cases.
 */
package app.enrollment;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.Toast;

import agent.task.WorkAccountResult;

import app.device.setup.MdmActionListener;
import app.integrity.AgentLogger;

import com.zenroren.device.security.LoginPage;
import com.zenroren.device.utils.UIUTils;

import admin.DeviceAdminHelper;

public final class WorkAccountCallback extends DeviceAdminHelper {
    public final LoginPage loginPage;

    public WorkAccountCallback(LoginPage loginPage) {
        this.loginPage = loginPage;
    }

    public void handleWorkAccountResult(WorkAccountResult result) {
        LoginPage page = loginPage;
        String accountList = "";
        Account[] accounts = AccountManager.get(page)
                .getAccountsByType("com.google.work");
        StringBuilder sb = new StringBuilder();
        // With more than one account, every name gets a trailing ";", e.g. "a;b;". A single
        // account's name has none.
        for (Account account : accounts) {
            sb.append(account.name);
            if (accounts.length > 1) {
                sb.append(";");
            }
        }

        accountList = sb.toString();

        if ((accountList == null) || accountList.isEmpty()) {
            Log.e("afw", "WorkAccountAddedCallback failed");
            page.initialized = false;
            String status = result.toString();
            // The status is the result's string form. Only "FAILED_PRECONDITION" is treated as a
            // Play services update in progress.
            if ((status != null) && (status.equals("FAILED_PRECONDITION"))) {
                String msg = "The Google playservices software update is in progress.";
                // Dismisses any earlier dialog first, so only one progress dialog is visible.
                if (page.loginDialog != null) {
                    page.loginDialog.dismiss();
                }
                page.loginDialog = new ProgressDialog(page);
                page.loginDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                page.loginDialog.setCancelable(false);
                page.loginDialog.setIndeterminate(true);

                page.loginDialog.setTitle("Android Enterprise enrollment is in progress");

                page.loginDialog.setMessage("Updating the Google playservices software. Please wait...");
                // The dialog cannot be cancelled by Back or outside taps, so this button, handled
                // by MdmActionListener with index 3, is the user's only way out.
                page.loginDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",
                        new MdmActionListener(page, 3));
                page.loginDialog.show();
                AgentLogger.logAndUpload(page, msg);
            } else {
                String error = "Failed to add work account in the device. Please try again later. [Error: "
                        + status + "]";
                UIUTils.showMessageDialog(page, error, "Okay");
                AgentLogger.logAndUpload(page, error);
            }
        } else {
            page.initialized = true;
            Toast.makeText(page, "Managed account was already added. Please continue.", Toast.LENGTH_LONG)
                    .show();
            AgentLogger.logAndUpload(page, "Managed account was already added. Please continue.");

            // Clears the dialog before re-clicking login, so a later failure starts from a null
            // dialog.
            if ((page.loginDialog != null) && (page.loginDialog.isShowing())) {
                page.loginDialog.dismiss();
                page.loginDialog = null;
            }
            page.loginButton.performClick();
        }
    }
}
