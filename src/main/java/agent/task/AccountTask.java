/*
 * Runs one of two jobs chosen by kind. Kind 0 adds a work account from a token. Any other kind
 * asks the bound Play Store package update service to update a package. Kind 0 checks its
 * preconditions in a fixed order and posts the first failure through ResultCallback. The other
 * kind unbinds on every path and then schedules a delayed status check on PlayServicesUpdater.
 */
package agent.task;

import android.accounts.Account;
import android.content.Context;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.text.TextUtils;
import android.util.Log;

import helpers.DeviceDbHolder;
import update.ipc.PackageUpdateApi;
import update.ipc.PackageUpdateProxy;
import app.dpc.work.TaskRunnable;

public final class AccountTask implements Runnable {
	/**
	 * Selects the branch in run: 0 for adding a work account, any other value for the
	 * update-service call. owner, data and extra are cast to different types in each branch, so
	 * they must match the kind.
	 */
	public final int kind;
	public final Object owner;
	public final Object data;
	public final Object extra;

	public AccountTask(Object owner, Object data, Object extra, int kind) {
		this.kind = kind;
		this.owner = owner;
		this.data = data;
		this.extra = extra;
	}

	public final void run() {
		switch (this.kind) {
			case 0:
				// For kind 0, owner is the DpcConfig, data is the token, and extra is the
				// ResultCallback that receives every outcome.
				DpcConfig dpcConfig = (DpcConfig) this.owner;
				Context context = dpcConfig.context;
				WorkAccountHelper helper = new WorkAccountHelper(context);
				DeviceDbHolder checker = new DeviceDbHolder(context, 1);

				String token = (String) this.data;
				ResultCallback callback = (ResultCallback) this.extra;
				Account account = null;
				// TextUtils.isEmpty treats null and "" alike, so both end the task with
				// EMPTY_TOKEN before any package is checked.
				if (TextUtils.isEmpty(token)) {
					Log.e("dpcsupport", "Token may not be empty");
					callback.postResult(WorkAccountResult.EMPTY_TOKEN);
					return;
				}
				// Play Store and Play Services checks
				androidx.appcompat.widget.TargetHolder packageChecker = new androidx.appcompat.widget.TargetHolder(4, false);
				packageChecker.target = context.getPackageManager();

				// ensure that play store is installed
				if (!packageChecker.isPackageEnabled("com.android.vending")) {
					Log.e("dpcsupport", "Play Store not installed.");
					callback.postError(WorkAccountResult.FAILED_PRECONDITION, new IllegalStateException("Play Store not installed."));
					return;
				}
				if (!packageChecker.isPackageEnabled("com.google.android.gms")) {
					Log.e("dpcsupport", "Play Services not installed.");
					callback.postError(WorkAccountResult.FAILED_PRECONDITION, new IllegalStateException("Play Services not installed."));
					return;
				}
				// The version checks come after the install checks, so a missing package is
				// reported as missing rather than outdated. Each failure posts FAILED_PRECONDITION
				// with an IllegalStateException that names the cause.
				if (!packageChecker.isPlayStoreRecent()) {
					Log.e("dpcsupport", "Play Store not up to date. Call ensureWorkingEnvironment before adding an account.");
					callback.postError(WorkAccountResult.FAILED_PRECONDITION, new IllegalStateException("Play Store not up to date."));
					return;
				}
				boolean playServicesRecent = packageChecker.isPlayServicesAtLeast(dpcConfig.requiredPlayServicesVersion);
				if (!playServicesRecent) {
					Log.e("dpcsupport", "Play Services not up to date. Call ensureWorkingEnvironment before adding an account.");
					callback.postError(WorkAccountResult.FAILED_PRECONDITION, new IllegalStateException("Play Services not up to date."));
					return;
				}
				if (!new WorkAccountChecker(context, dpcConfig.adminComponent, checker, helper).hasWorkAuthenticator()) {
					Log.e("dpcsupport", "Work account authenticator has not been enabled. Call ensureWorkingEnvironment before adding an account.");
					callback.postError(WorkAccountResult.FAILED_PRECONDITION, new IllegalStateException("Work account authenticator has not been enabled."));
					return;
				}
				// An exception from addAccount is posted together with its cause, while a null
				// account is posted below as the same result without a cause.
				try {
					account = helper.addAccount(token);
				} catch (Exception e) {
					callback.postError(WorkAccountResult.EXCEPTION_ADDING_ACCOUNT, e);
					return;
				}
				if (account != null) {
					Log.i("dpcsupport", "Work account added.");

					// A non-null account is handed on as TaskRunnable mode 3 on the callback's
					// handler instead of being posted as a result.
					TaskRunnable taskRunnable = new TaskRunnable(callback, account, 3, false);
					callback.handler.post(taskRunnable);
					return;
				}
				callback.postResult(WorkAccountResult.EXCEPTION_ADDING_ACCOUNT);
				return;

			default:
				// For other kinds, owner is the connection holding the updater, data is the
				// connection to unbind, and extra is the IBinder of the bound service.
				UpdateServiceConnection connection = (UpdateServiceConnection) this.owner;
				PlayServicesUpdater updater = connection.updater;
				UpdateServiceConnection boundConnection = (UpdateServiceConnection) this.data;
				androidx.appcompat.widget.HeartbeatManager playStoreHelper = connection.playStoreHelper;
				IBinder binder = (IBinder) this.extra;
				PackageUpdateApi updateService;
				if (binder == null) {
					updateService = null;
				} else {
					// A binder in this process yields its local PackageUpdateApi; a remote one is
					// wrapped in a PackageUpdateProxy.
					IInterface localInterface = binder.queryLocalInterface("com.google.android.finsky.services.IPackageUpdateService");
					updateService = localInterface instanceof PackageUpdateApi ? (PackageUpdateApi) localInterface : new PackageUpdateProxy(binder);
				}

				// The flag is set before the call, so it stays true even when the request fails.
				updater.updateRequested = true;
				try {
					Bundle bundle = new Bundle();
					playStoreHelper.getClass();
					bundle.putBoolean("unauthenticated", true);
					BaseBundle response = updateService.requestBundle(updater.packageName, bundle);
					// A response without a "success" key counts as false and is reported as failed
					// to start. Exceptions thrown inside the try are reported as a remote failure.
					if (!response.getBoolean("success", false)) {
						String valueOf = String.valueOf(updater.packageName);
						Log.e("dpcsupport", valueOf.length() != 0 ? "Package update failed to start: ".concat(valueOf) : new String("Package update failed to start: "));
						updater.reportError(ProvisioningError.PLAY_SERVICES_UPDATE_FAILED_TO_START);
					}
				} catch (Exception e) {
					Log.e("dpcsupport", "Failure in package update service.", e);
					updater.reportError(ProvisioningError.PLAY_SERVICES_UPDATE_REMOTE_FAILURE);
				} finally {
					// Unbinding sits in finally, so the connection is released after success, a
					// failed start or an exception alike.
					updater.context.unbindService(boundConnection);
				}
				// The status check is scheduled on every path, including after an error has been
				// reported.
				updater.handler.postDelayed(new UpdaterRunnable(updater, 1), PlayServicesUpdater.STATUS_CHECK_DELAY_MILLIS);
		}
	}
}
