/*
 * Maps setup outcomes to next actions by kind. Kind 0 moves on to the Play Services step whether
 * or not the Play Store install succeeded, and kind 1 moves on to enroller-account removal. Any
 * other kind treats the target as a LoginPage and reports the overall result to the user. target
 * is cast according to kind, so its type must match the kind it was created with.
 */
package agent.task;

import android.app.ProgressDialog;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.zenroren.device.security.LoginPage;
import com.zenroren.device.utils.UIUTils;

import app.integrity.AgentLogger;

import support.Callback;

public final class SetupStepCallback implements Callback {
    public final Object target;
    /**
     * Kinds 0 and 1 expect an EnrollmentManager target; every other value expects a LoginPage.
     */
    public final int kind;

    public SetupStepCallback(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onFailure(@NonNull ProvisioningError provisioningError) {
        switch (this.kind) {
            case 0: {
                Log.i("dpcsupport", "Play Store install failed.");
                // A failed install is not fatal, because ensurePlayServices itself decides whether
                // the existing Play Store is recent enough.
                EnrollmentManager.ensurePlayServices((EnrollmentManager) this.target);
                return;
            }
            case 1: {
                EnrollmentManager enrollmentManager = (EnrollmentManager) this.target;
                // Even after a reported failure, enrollment continues when Play Services is at least minVersion.
                if (enrollmentManager.playServicesChecker.isPlayServicesAtLeast(enrollmentManager.minVersion)) {
                    enrollmentManager.reportProgress(0.7f);
                    enrollmentManager.removeEnrollerAccounts();
                    return;
                }
                // The original error is passed on only when the version is still below minVersion.
                enrollmentManager.fail(provisioningError);
                return;
            }
            default: {
                LoginPage loginPage;
                String message;
                Log.e("afw","afw init failed");
                String errorName = provisioningError.toString();
                // FAILED_PRECONDITION is matched by name and gets a toast instead of an
                // alert.
                if (errorName != null && errorName.equals("FAILED_PRECONDITION")) {
                    message = "Updating the Google playservices software in the background. This process will take few minutes to complete.";
                    Toast.makeText(loginPage = (LoginPage)this.target, "Updating the Google playservices software in the background. This process will take few minutes to complete.", Toast.LENGTH_LONG).show();
                } else {
                    message = "Error initializing the Android Enterprise environment. Please make sure that internet connection is available and try again. [Error: " + errorName + "]";
                    UIUTils.showMessageDialog(loginPage = (LoginPage)this.target, message, "Okay");
                }
                // Both branches assign loginPage, and the message shown to the user is also
                // written to the agent log.
                AgentLogger.writeLog(loginPage, message);
            }
        }
    }

    @Override
    public final void onSuccess() {
        switch (this.kind) {
            case 0: {
                Log.i("dpcsupport", "Play Store installation complete.");
                EnrollmentManager enrollmentManager = (EnrollmentManager) this.target;
                // ensurePlayServices reports 0.4 again on its success path, so progress is
                // reported twice at that value.
                enrollmentManager.reportProgress(0.4f);
                EnrollmentManager.ensurePlayServices(enrollmentManager);
                return;
            }
            case 1: {
                EnrollmentManager enrollmentManager = (EnrollmentManager) this.target;
                enrollmentManager.reportProgress(0.7f);
                enrollmentManager.removeEnrollerAccounts();
                return;
            }
            default: {
                Log.i("afw", "Android Enterprise environment initialization success.");
                final LoginPage loginPage = (LoginPage) this.target;
                Toast.makeText(loginPage, "Android Enterprise environment initialization success.", Toast.LENGTH_LONG).show();
                AgentLogger.writeLog(loginPage, "Android Enterprise environment initialization success.");
                ProgressDialog loginDialog = loginPage.loginDialog;
                // The dialog may be absent, so only an existing one gets the success text.
                if (loginDialog != null) {
                    loginDialog.setMessage("Android Enterprise environment initialization success.");
                }
                // A non-empty static statusMessage is passed to addWorkAccount together with the
                // page's dialog listener; when it is empty, nothing further happens.
                if (!LoginPage.statusMessage.isEmpty()) {
                    loginPage.dpcConfig.addWorkAccount(LoginPage.statusMessage, loginPage.dialogListener);
                    return;
                }
            }
        }
    }
}
