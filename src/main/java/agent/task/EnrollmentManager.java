/*
 * Drives device setup as a chain of steps, each reporting a progress fraction through the shared
 * callback before calling the next. The steps are the Play Store check (0.4), the Play Services
 * version check with an optional checkin wait (0.45), enroller-account removal (0.7) and work
 * authenticator enabling (0.8), then completion (1.0). Any step can end the chain by passing a
 * ProvisioningError to the callback. The callback and playStoreHelper fields are not set by the
 * constructor and must be assigned before a step runs, because the steps dereference them. The
 * checkin wait continues asynchronously, while removal and authenticator enabling block the
 * calling thread with sleeps and waits.
 */
package agent.task;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.os.UserManager;
import android.util.Log;

import androidx.annotation.NonNull;

import app.dispatch.DispatchRunnable;

import com.google.android.gms.tasks.Task;

import java.util.Arrays;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * The main work that sets up a device.
 *
 */
public final class EnrollmentManager
{
    /**
     * Permission names the enrollment flow needs, covering account management, sync settings,
     * silent downloads and GServices reads.
     */
    public static final String[] REQUIRED_PERMISSIONS = {
            "android.permission.DOWNLOAD_WITHOUT_NOTIFICATION",
            "android.permission.GET_ACCOUNTS",
            "android.permission.MANAGE_ACCOUNTS",
            "android.permission.WRITE_SYNC_SETTINGS",
            "com.google.android.providers.gsf.permission.READ_GSERVICES",
    };

    public final Context context;
    public final helpers.DeviceDbHolder ownerChecker;
    public final DevicePolicyManager devicePolicyManager;
    public final WorkAccountHelper enrollerAccountHelper;
    public final helpers.AccountHelper accountManagerHelper;
    public final androidx.appcompat.widget.TargetHolder playServicesChecker;
    public final Handler handler;
    public final AdminComponentHelper adminHelper;
    public final ComponentName adminComponent;
    /**
     * Lowest acceptable Play Services version code. It is a floor in the preferred-version
     * calculation and the only threshold when the app is neither device nor profile owner.
     */
    public final int minVersion;

    /**
     * Receives every progress report, completion and failure; it is assigned after construction
     * and must be set before any step runs.
     */
    public EnrollmentCallback callback;
    /**
     * Assigned after construction; steps call getClass() on it, which throws NullPointerException
     * if it is still null.
     */
    public androidx.appcompat.widget.HeartbeatManager playStoreHelper;

    public EnrollmentManager(
            @NonNull Context context,
            @NonNull ComponentName dpcComponent,
            @NonNull Handler handler,
            int minVersion) {

        WorkAccountHelper googleAccountHelper = new WorkAccountHelper(context);
        helpers.AccountHelper accountHelper = new helpers.AccountHelper();
        // The account helper gets its own AccountManager and owner checker instead of sharing this
        // manager's fields.
        accountHelper.accountManager =
                (AccountManager)
                        context.getSystemService(Context.ACCOUNT_SERVICE);
        accountHelper.ownerChecker =
                new helpers.DeviceDbHolder(
                        context,
                        1);


        AdminComponentHelper adminHelper =
                new AdminComponentHelper(context, dpcComponent);

        this.context = context;

        this.adminComponent = dpcComponent;
        this.handler = handler;

        this.devicePolicyManager = (DevicePolicyManager) context
                .getSystemService(Context.DEVICE_POLICY_SERVICE);
        this.ownerChecker = new helpers.DeviceDbHolder(context, 1);
        androidx.appcompat.widget.TargetHolder packageChecker = new androidx.appcompat.widget.TargetHolder(4, false);
        packageChecker.target = context.getPackageManager();
        this.playServicesChecker = packageChecker;
        this.enrollerAccountHelper = googleAccountHelper;
        this.accountManagerHelper = accountHelper;
        this.adminHelper = adminHelper;
        this.minVersion = minVersion;
    }

    /**
     * Entry into the version step: an outdated Play Store fails at once with
     * PLAY_SERVICES_OUTDATED, otherwise progress moves to 0.4 before the version check.
     */
    public static void ensurePlayServices(EnrollmentManager enrollmentManager) {
        if (enrollmentManager.playServicesChecker.isPlayStoreRecent()) {
            enrollmentManager.reportProgress(0.4f);
            enrollmentManager.ensurePlayServicesVersion();
        } else {
            enrollmentManager.fail(ProvisioningError.PLAY_SERVICES_OUTDATED);
        }
    }

    /**
     * Ensures that a high enough version of Google Play Services is installed.
     */
    public void ensurePlayServicesVersion() {
        this.playStoreHelper.getClass();
        Log.i("dpcsupport", new StringBuilder(71).append("Ensuring Play Services has required version. Preferred ver: ").append(12800000).toString());
        // Only a device or profile owner takes the path that may wait on checkin; any other app
        // can only accept a version that is already sufficient.
        if (this.ownerChecker.isDeviceOwner() || ((DevicePolicyManager) this.ownerChecker.devicePolicyManager).isProfileOwnerApp(((Context) this.ownerChecker.context).getPackageName())) {
            this.playStoreHelper.getClass();
            androidx.appcompat.widget.TargetHolder playServicesChecker = this.playServicesChecker;
            int minVersion = this.minVersion;
            playServicesChecker.getClass();
            int versionCode;
            try {
                // A missing Play Services package reaches the caller as IllegalArgumentException
                // rather than as a ProvisioningError.
                versionCode = ((PackageManager) playServicesChecker.target).getPackageInfo("com.google.android.gms", 0).versionCode;
            }
            catch (PackageManager.NameNotFoundException cause) {
                throw new IllegalArgumentException("Play Services not installed", cause);
            }
            // The preferred version is the largest of 12800000, 11200000 and minVersion, so
            // minVersion only matters above 12800000. For example, minVersion 13000000 yields
            // 13000000, while minVersion 9000000 yields 12800000.
            int preferredVersion = Math.max(12800000, Math.max(11200000, minVersion));
            Log.i("dpcsupport", String.format("Play Services preferred version %d, actual version %d.", preferredVersion, versionCode));
            // Below the preferred version, a kind-1 SetupStepCallback is handed to the
            // EnrollmentCallback that receives the checkin result.
            if (versionCode < preferredVersion) {
                this.reportProgress(0.45f);
                SetupStepCallback setupStepCallback = new SetupStepCallback(this, 1);
                Handler handler = this.handler;
                Context context = this.context;
                AndroidIdChecker androidIdChecker = new AndroidIdChecker(context, handler);
                EnrollmentCallback androidIdCheckerCallback = new EnrollmentCallback(1, this, setupStepCallback);
                // If checkin already happened, the callback completes synchronously and no
                // receiver or timeout is set up.
                if (androidIdChecker.hasAndroidId()) {
                    Log.i("dpcsupport", "Device has already done checkin.");
                    androidIdCheckerCallback.onComplete();
                    return;
                }
                Log.i("dpcsupport", "Ensuring checkin is complete.");
                final CheckinWaiter checkinWaiter = new CheckinWaiter(androidIdChecker, context, handler, AndroidIdChecker.CHECKIN_COMPLETE_FILTER, AndroidIdChecker.CHECKIN_TIMEOUT_MILLIS, androidIdCheckerCallback);
                // The receiver is registered here rather than in CheckinWaiter, and a delayed
                // runnable holding the waiter is posted for the two-minute timeout. The finished
                // guard in finishCheckin lets only the first finish report and unregister.
                context.registerReceiver(checkinWaiter.checkinReceiver, AndroidIdChecker.CHECKIN_COMPLETE_FILTER);
                handler.postDelayed(new DispatchRunnable(checkinWaiter, 8), AndroidIdChecker.CHECKIN_TIMEOUT_MILLIS);
                return;
            }
            // A version already at or above the preferred one goes straight to account removal.
            this.reportProgress(0.7f);
            this.removeEnrollerAccounts();
            return;
        } else {
            // Without owner rights nothing can be updated, so only the minVersion threshold is
            // checked here, not the preferred version.
            if (this.playServicesChecker.isPlayServicesAtLeast(this.minVersion)) {
                this.reportProgress(0.7f);
                this.removeEnrollerAccounts();
                return;
            }
            Log.e("dpcsupport", "Play Services needs to be updated, but cannot update.");
            this.fail(ProvisioningError.PLAY_SERVICES_OUTDATED);
            return;
        }
    }

    /**
     * This blocks the calling thread: up to five enable attempts, then polling until the
     * authenticator appears or WorkAccountChecker.FOUR_MINUTES_MILLIS passes. It reports 1.0 and
     * completes only on success.
     */
    public void enableWorkAuthenticator() {
        ProvisioningError error = null;
        this.playStoreHelper.getClass();
        Log.i("dpcsupport", "Enabling work account authenticator.");
        final WorkAccountChecker workAccountChecker = new WorkAccountChecker(this.context, this.adminComponent, this.ownerChecker, this.enrollerAccountHelper);
        // An already-enabled authenticator is only logged: the enable attempts and polling still
        // run, and polling then exits on its first check.
        if (workAccountChecker.hasWorkAuthenticator()) {
            Log.i("dpcsupport", "Work account authenticator is already enabled.");
        }
        if (this.ownerChecker.isDeviceOwner() || ((DevicePolicyManager) this.ownerChecker.devicePolicyManager).isProfileOwnerApp(((Context) this.ownerChecker.context).getPackageName())) {
            DevicePolicyManager devicePolicyManager = (DevicePolicyManager)this.context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            // Existing GMS restrictions are copied into a new Bundle so that adding
            // enableWorkAccountAdmin keeps their other keys.
            Bundle bundle = new Bundle(devicePolicyManager.getApplicationRestrictions(this.adminComponent, "com.google.android.gms"));
            bundle.putBoolean("enableWorkAccountAdmin", true);
            devicePolicyManager.setApplicationRestrictions(this.adminComponent, "com.google.android.gms", bundle);
        }
        Log.i("dpcsupport", "Enabling work authenticator.");
        final WorkAccountHelper workAccountHelper = this.enrollerAccountHelper;
        final int maxAttempts =  5;
        int attempt = 0;
        // Attempts stop at the first successful task. After five failures the loop ends without
        // failing, leaving the polling below to decide the outcome.
        while (attempt < maxAttempts) {
            Log.i("dpcsupport", String.format("Enabling work authenticator, attempt %d", attempt));
            final Task<Void> enableTask = workAccountHelper.client.setWorkAuthenticatorEnabled(true);
            WorkAccountHelper.awaitTask(enableTask, 5);
            if (enableTask.isSuccessful()) {
                break;
            }
            SystemClock.sleep(WorkAccountHelper.RETRY_DELAY_MILLIS);
            ++attempt;
        }
        Log.i("dpcsupport", "Ensuring work authenticator is enabled.");
        // The deadline is tested before each authenticator check, and the loop sleeps
        // SECOND_MILLIS between checks, so it returns within about one interval of the
        // authenticator appearing.
        final long deadline = SystemClock.uptimeMillis() + WorkAccountChecker.FOUR_MINUTES_MILLIS;
        while (true) {
            if (SystemClock.uptimeMillis() >= deadline) {
                error = ProvisioningError.ENABLE_WORK_ACCOUNT_AUTHENTICATOR_TIMEOUT;
                break;
            }
            if (workAccountChecker.hasWorkAuthenticator()) {
                Log.i("dpcsupport", "Work authenticator enabled.");
                break;
            }
            SystemClock.sleep(WorkAccountChecker.SECOND_MILLIS);
        }
        // error stays null only when polling saw the authenticator before the deadline.
        if (error == null) {
            this.reportProgress(1.0f);
            this.callback.onComplete();
            return;
        }
        this.fail(error);
    }

    public void fail(@NonNull ProvisioningError error) {
        this.callback.onFailure(error);
    }

    /**
     * Unlike fail, which calls onFailure synchronously, this posts a FailureNotifier to the
     * callback's handler, so the failure and its cause are delivered later on that handler's
     * thread.
     */
    public void failWithException(@NonNull ProvisioningError error, @NonNull Throwable cause) {
        final EnrollmentCallback callback = this.callback;
        callback.getClass();
        ((Handler)callback.handler).post(new FailureNotifier(callback, error, cause));
    }

    public void removeEnrollerAccounts() {
        // Only a device owner removes accounts; any other app skips straight to authenticator
        // enabling at 0.8.
        if (this.ownerChecker.isDeviceOwner()) {
            Log.i("dpcsupport", "Removing enroller accounts.");
            final Context context = this.context;
            // A fresh AdminServices is built so that each retry re-checks owner status, disabled
            // account management and the modify-accounts restriction.
            final AdminServices adminServices = new AdminServices(context);
            final AccountManager accountManager = AccountManager.get(context);
            for (final Account account : accountManager.getAccountsByType("com.google")) {
                // Names containing @ are treated as regular accounts and kept; only names without
                // @ are removed.
                if (account.name.contains("@")) {
                    final String value2 = String.valueOf(account.name);
                    String concat;
                    // Both branches produce the same text; the length check only chooses between
                    // concat and a new String.
                    if (value2.length() != 0) {
                        concat = "Skipping removal of non-enroller account: ".concat(value2);
                    } else {
                        concat = new String("Skipping removal of non-enroller account: ");
                    }
                    Log.w("dpcsupport", concat);
                } else {
                    final String value3 = String.valueOf(account.name);
                    String concat2;
                    if (value3.length() != 0) {
                        concat2 = "Removing enroller account: ".concat(value3);
                    } else {
                        concat2 = new String("Removing enroller account: ");
                    }
                    Log.i("dpcsupport", concat2);
                    int attempt = 0;
                    boolean removed = false;
                    // Each account gets up to 50 attempts. A failed policy check is logged and
                    // counted as an attempt rather than ending the loop, so a lasting restriction
                    // uses up all 50.
                    while (attempt < 50 && !removed) {
                        if (!adminServices.ownerChecker.isDeviceOwner()) {
                            Log.e("dpcsupport", "Cannot remove enroller accounts when not device owner.");
                        }
                        else {
                            if (Arrays.asList(adminServices.devicePolicyManager.getAccountTypesWithManagementDisabled()).contains("com.google")) {
                                Log.e("dpcsupport", "Cannot remove enroller accounts if Google account management is disabled");
                            }
                            else if (adminServices.userManager.hasUserRestriction(UserManager.DISALLOW_MODIFY_ACCOUNTS)) {
                                Log.e("dpcsupport", "Cannot remove enroller accounts disallowed modifying accounts");
                            }
                            else {
                                // Removal runs as an AgentTask AsyncTask, and this thread blocks
                                // up to 30 seconds for its Boolean result; on timeout the task is
                                // cancelled with interruption.
                                final AsyncTask agentTaskCancellable = new AgentTask(adminServices, 0).execute(new Account[] { account });
                                try {
                                    removed = (Boolean)agentTaskCancellable.get(30L, TimeUnit.SECONDS);
                                }
                                catch (InterruptedException ex) {
                                    // The interrupt flag is restored, and the attempt counts as
                                    // failed.
                                    Thread.currentThread().interrupt();
                                    Log.e("dpcsupport", "Failed to remove enroller account - thread interrupted", ex);
                                }
                                catch (ExecutionException ex2) {
                                    Log.e("dpcsupport", "Failed to remove enroller account - failed", ex2);
                                }
                                catch (TimeoutException ex3) {
                                    Log.e("dpcsupport", "Failed to remove enroller account - timed out", ex3);
                                    agentTaskCancellable.cancel(true);
                                }
                            }
                        }
                        // The check comes before the increment, so the ten-second pause also
                        // follows a failed 50th attempt. Worst case per account is therefore about
                        // 50 times (30 + 10), or 2000 seconds.
                        if (attempt < 50 && !removed) {
                            SystemClock.sleep(AdminServices.ACCOUNT_REMOVAL_DELAY_MILLIS);
                        }
                        ++attempt;
                    }
                    // One account that cannot be removed fails the whole step: later accounts are
                    // not processed and the authenticator step never runs.
                    if (!removed) {
                        this.fail(ProvisioningError.FAILED_TO_REMOVE_ENROLLER_ACCOUNT);
                        return;
                    }
                    continue;
                }
            }
            // Reached only when every enroller account was either removed or skipped.
            this.reportProgress(0.8f);
            this.enableWorkAuthenticator();
        }
        else {
            this.reportProgress(0.8f);
            this.enableWorkAuthenticator();
        }
    }

    /**
     * All progress goes through the callback, which must already be assigned.
     */
    public void reportProgress(float progress) {
        this.callback.onProgress(progress);
    }

}
