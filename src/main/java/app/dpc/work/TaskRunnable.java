/*
 * Runs one of four deferred steps of a device-provisioning flow, chosen by kind: finishing the
 * login after a work account is added, polling a Play Store download for progress, handling the
 * download-complete broadcast by starting the install, and handling the install-complete or
 * package-replaced broadcasts. Kind 5 posts itself back to the download task's handler every
 * second until kind 6 marks that download completed. Kind 6 builds and registers the
 * PlayStoreInstaller whose broadcasts kind 7 then handles. The download task, the enrollment
 * manager and the installer carry the shared state between these steps.
 */
package app.dpc.work;

import android.accounts.Account;
import android.app.DownloadManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.database.Cursor;
import android.os.UserManager;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.widget.TargetHolder;

import agent.task.DownloadTask;
import agent.task.EnrollmentManager;
import agent.task.PlayStoreInstaller;
import agent.task.ProvisioningError;
import agent.task.ResultCallback;
import agent.task.SetupStepCallback;

import com.zenroren.device.admin.DeviceAdminPolicy;

import admin.DeviceAdminHelper;

import java.io.FileInputStream;
import java.io.IOException;

import app.enrollment.WorkAccountCallback;

import app.integrity.AgentLogger;

/**
 * One Runnable type whose work is picked by kind: 3 goes on with the login once the managed work
 * account is added, 5 to 7 download and install the Play Store; the library-copy kinds stand in
 * TaskRunnableLibraryKinds outside the build. Each kind casts target and argument to its own
 * types, so a mismatched pair fails with ClassCastException only when run() executes.
 */
public final class TaskRunnable implements Runnable {
    /**
     * The second input of a kind: a ResultCallback for kind 3, a DownloadTask for kinds 5 and 6, a
     * PlayStoreInstaller for kind 7.
     */
    public final Object argument;
    /**
     * Selects the switch branch in run(); a value with no matching case makes run() do nothing.
     */
    public final int kind;
    /**
     * Not final because kind 12 (a library copy) swaps in each newly polled task before running it.
     */
    public Object target;

    /**
     * Stores the three values without checking them against each other.
     */
    public TaskRunnable(int kind, Object target, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    /**
     * The boolean is never read; this overload only gives a second signature with the parameters
     * in a different order.
     */
    public TaskRunnable(Object argument, Object target, int kind, boolean unused) {
        this.kind = kind;
        this.argument = argument;
        this.target = target;
    }

    @Override
    public void run() {
        // There is no default branch, so kinds without a case return silently.
        switch (this.kind) {
            case 3:
                // These casts sit outside the try below, so a wrong argument or target type throws
                // from run() instead of being logged.
                WorkAccountCallback workAccountCallback = ((ResultCallback) this.argument).client;
                Account account = (Account) this.target;
                try {
                    Log.i("afw", "WorkAccountAddedCallback success");
                    workAccountCallback.loginPage.initialized = true;
                    Toast.makeText(workAccountCallback.loginPage, "Android Enterprise account added successfully [" + account.name + "]. Please continue.", Toast.LENGTH_LONG).show();
                    AgentLogger.logUpload(workAccountCallback.loginPage, "Android Enterprise account added", account.name);
                    // Dismissing the dialog and clearing the reference means a second run of this
                    // branch skips the dismiss.
                    if (workAccountCallback.loginPage.loginDialog != null && workAccountCallback.loginPage.loginDialog.isShowing()) {
                        workAccountCallback.loginPage.loginDialog.dismiss();
                        workAccountCallback.loginPage.loginDialog = null;
                    }
                    // setProfileName and setProfileEnabled are allowed only for a profile owner,
                    // so they run only when the app holds that role.
                    if (DeviceAdminHelper.isProfileOwner(workAccountCallback.loginPage)) {
                        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) workAccountCallback.loginPage.getSystemService(Context.DEVICE_POLICY_SERVICE);
                        ComponentName componentName = DeviceAdminPolicy.getComponentName(workAccountCallback.loginPage);
                        devicePolicyManager.setProfileName(componentName, "Exemplar MDM Profile");
                        devicePolicyManager.setProfileEnabled(componentName);
                        AgentLogger.writeLog(workAccountCallback.loginPage, "Profile owner profile is now enabled.");
                    }
                    // A programmatic click continues the login flow without waiting for the user.
                    workAccountCallback.loginPage.loginButton.performClick();
                    return;
                } catch (Throwable th) {
                    AgentLogger.writeLog(workAccountCallback.loginPage, "afw-dpclib-add-account-callback-success: " + th.toString());
                    return;
                }
            case 5:
                DownloadTask downloadTask = (DownloadTask) this.argument;
                // Polling stops once kind 6 has set completed; the next scheduled run returns here
                // without re-posting.
                if (!downloadTask.completed) {
                    DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadTask.downloadId.longValue());
                    Cursor cursor = null;
                    int bytesSoFar;
                    int totalSize;
                    try {
                        cursor = downloadTask.downloadManager.query(query);
                        cursor.moveToFirst();
                        bytesSoFar = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                        totalSize = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                    // An unknown or zero total size gives a fraction of 0 rather than a division
                    // by zero.
                    float fraction = totalSize > 0 ? (float) bytesSoFar / totalSize : 0.0f;
                    // The download fills the range from 5% to 25% of the overall progress.
                    ((EnrollmentManager) ((TargetHolder) this.target).target).reportProgress((fraction >= 0.0f ? fraction : 0.0f) * 0.2f + 0.05f);
                    // Posting this same runnable again repeats the query once a second while the
                    // download is incomplete.
                    downloadTask.handler.postDelayed(this, 1000);
                    return;
                } else {
                    return;
                }
            case 6:
                DownloadTask download = (DownloadTask) this.argument;
                // A missing extra yields -1, which cannot equal the task's id, so broadcasts for
                // other downloads are ignored.
                if (Long.valueOf(((Intent) this.target).getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)).equals(download.downloadId)) {
                    Cursor cursor = null;
                    int status;
                    int reason;
                    try {
                        cursor = download.downloadManager.query(new DownloadManager.Query().setFilterById(download.downloadId.longValue()));
                        cursor.moveToFirst();
                        status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                        reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                    // Any status but success is reported as a download failure, with the logged
                    // reason code.
                    if (status != DownloadManager.STATUS_SUCCESSFUL) {
                        Log.e("dpcsupport", "Download failed with reason " + reason + ".");
                        download.fail(ProvisioningError.PLAY_STORE_DOWNLOAD_FAILED);
                    } else {
                        FileInputStream fileInputStream;
                        try {
                            // The stream is opened before the completed check, so a duplicate
                            // broadcast also opens it and then closes it in the else branch.
                            fileInputStream = new FileInputStream(download.apkFile);
                            Log.i("dpcsupport", "Completed Play Store download.");
                        } catch (IOException e) {
                            Log.e("dpcsupport", "Failed to open play store apk", e);
                            download.fail(ProvisioningError.PLAY_STORE_DOWNLOAD_FAILED);
                            return;
                        }
                        // Setting completed both blocks a second install from a repeated broadcast
                        // and ends the kind 5 polling loop.
                        if (!download.completed) {
                            download.completed = true;
                            TargetHolder progressListener = download.listener;
                            Log.i("dpcsupport", "Play Store download complete.");
                            ((EnrollmentManager) progressListener.target).reportProgress(0.25f);
                            EnrollmentManager enrollmentManager = (EnrollmentManager) progressListener.target;
                            Log.i("dpcsupport", "Installing Play Store.");
                            PlayStoreInstaller installer = new PlayStoreInstaller(enrollmentManager.context, enrollmentManager.adminComponent, enrollmentManager.playStoreHelper);
                            // The callback reports the installer's result back to the same
                            // enrollment manager.
                            installer.callback = new SetupStepCallback(enrollmentManager, 0);
                            // The installer is registered for two filters; the single
                            // unregisterReceiver call on failure removes both registrations, and
                            // kind 7 handles the broadcasts they deliver.
                            installer.context.registerReceiver(installer, new IntentFilter("PLAY_STORE_UPDATE_COMPLETE"));
                            IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_REPLACED);
                            filter.addDataScheme("package");
                            installer.context.registerReceiver(installer, filter);
                            // App verification is enforced during the install unless it already was.
                            installer.verifyAppsEnforced = installer.userManager.getUserRestrictions().getBoolean(UserManager.ENSURE_VERIFY_APPS);
                            if (!installer.verifyAppsEnforced) {
                                installer.devicePolicyManager.addUserRestriction(installer.admin, UserManager.ENSURE_VERIFY_APPS);
                            }
                            try {
                                installer.install(fileInputStream);
                            } catch (IOException e) {
                                Log.e("dpcsupport", "Failed to install play store apk", e);
                                // Under the installer's lock, the finished flag lets this failure
                                // path unregister, restore the restriction and report failure only
                                // if no finish was recorded first.
                                synchronized (installer) {
                                    if (!installer.finished) {
                                        installer.finished = true;
                                        installer.context.unregisterReceiver(installer);
                                        if (!installer.verifyAppsEnforced) {
                                            installer.devicePolicyManager.clearUserRestriction(installer.admin, UserManager.ENSURE_VERIFY_APPS);
                                        }
                                        installer.callback.onFailure(ProvisioningError.PLAY_STORE_INSTALL_FAILED);
                                    }
                                }
                            }
                            // Clean-up runs whether the install call succeeded or failed.
                            download.cleanUp();
                        } else {
                            try {
                                fileInputStream.close();
                            } catch (IOException e) {
                                // a repeated broadcast needs nothing from the file
                            }
                        }
                    }
                }
                return;
            case 7:
                Intent intent = (Intent) this.target;
                // The app's own completion broadcast finishes the installer directly.
                if ("PLAY_STORE_UPDATE_COMPLETE".equals(intent.getAction())) {
                    PlayStoreInstaller.complete((PlayStoreInstaller) this.argument);
                } else if (Intent.ACTION_PACKAGE_REPLACED.equals(intent.getAction()) && intent.getData() != null && "com.android.vending".equals(intent.getData().getSchemeSpecificPart())) {
                    PlayStoreInstaller playStoreInstaller = (PlayStoreInstaller) this.argument;
                    PackageInstaller.Session session = playStoreInstaller.session;
                    if (session != null) {
                        // The install session, if one is still open, is abandoned before
                        // completing, since the package has already been replaced.
                        session.abandon();
                    }
                    PlayStoreInstaller.complete(playStoreInstaller);
                }
                return;
        }
    }

}
