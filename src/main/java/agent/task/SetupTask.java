/*
 * Mode 0 drives provisioning as a chain of checks and actions on one EnrollmentManager and stops
 * at the first failure it reports. It verifies that Play Store and Play Services are enabled, that
 * setup has finished on releases before Q, that the manifest requests each required permission,
 * and that the built-in Play Services SDK is new enough. Along the way it grants dangerous
 * permissions when the app is an owner. Owner-only housekeeping follows. The Play Store version
 * then decides between moving on to Play Services and downloading a newer Play Store through
 * DownloadTask.
 */
package agent.task;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.DownloadManager;
import android.app.admin.DevicePolicyManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncAdapterType;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.common.GoogleApiAvailability;

import app.dispatch.DispatchRunnable;
import helpers.AccountHelper;
import helpers.DeviceDbHolder;
import app.dpc.work.TaskRunnable;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Runs one of two jobs picked by mode. Mode 0 is the provisioning setup and needs a DpcConfig,
 * Handler, EnrollmentCallback and HeartbeatManager in that order; the other mode (closing a menu, a library copy)
 * stands in SetupTaskMenuAction outside the build.
 */
public final class SetupTask implements Runnable {
  /**
   * The four object slots are cast in run, so for mode 0 they must hold the listed types in order
   * or a ClassCastException is thrown.
   */
  public final int mode;
  public final Object first;
  public final Object second;
  public final Object third;
  public final Object fourth;

  public SetupTask(Object first, Object second, Object third, Object fourth, int mode) {
    this.mode = mode;
    this.first = first;
    this.second = second;
    this.third = third;
    this.fourth = fourth;
  }

  public final void run() {
    switch (this.mode) {
      case 0:
        DpcConfig dpcConfig = (DpcConfig) this.first;
        Handler handler = (Handler) this.second;
        EnrollmentCallback enrollmentCallback = (EnrollmentCallback) this.third;
        androidx.appcompat.widget.HeartbeatManager playStoreHelper = (androidx.appcompat.widget.HeartbeatManager) this.fourth;
        // Every failure below goes to the callback through fail or failWithException instead
        // of being thrown, except a missing Play Store at the version lookup.
        EnrollmentManager enrollmentManager = new EnrollmentManager(dpcConfig.context, dpcConfig.adminComponent, handler, dpcConfig.requiredPlayServicesVersion);
        // The callback and Play Store helper are attached right after construction, before the
        // first check can report a failure.
        enrollmentManager.callback = enrollmentCallback;
        enrollmentManager.playStoreHelper = playStoreHelper;
        androidx.appcompat.widget.TargetHolder packageChecker = enrollmentManager.playServicesChecker;
        // Play Store is checked before Play Services, so when both are absent only
        // PLAY_STORE_NOT_FOUND is reported.
        if (!packageChecker.isPackageEnabled("com.android.vending")) {
          enrollmentManager.fail(ProvisioningError.PLAY_STORE_NOT_FOUND);
        } else if (!packageChecker.isPackageEnabled("com.google.android.gms")) {
          enrollmentManager.fail(ProvisioningError.PLAY_SERVICES_NOT_FOUND);
        } else {
          Context context = enrollmentManager.context;
          // Before Android Q, setup goes on only if the device has the ARC device-management
          // feature or Settings.Global DEVICE_PROVISIONED reads 1. An unset value is read as 0.
          if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (!(context.getPackageManager().hasSystemFeature("org.chromium.arc.device_management") || Settings.Global.getInt(context.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 0) == 1)) {
              Log.e("dpcsupport", "SetupWizard is still running. Please wait for onProfileProvisioningComplete before calling");
              enrollmentManager.failWithException(ProvisioningError.FAILED_PRECONDITION, new IllegalStateException("SetupWizard is still running."));
              return;
            }
          }
          String[] requiredPermissions = EnrollmentManager.REQUIRED_PERMISSIONS;
          PackageInfo packageInfo = null;
          try {
            // If our own package can't be found, the null result is reported as a failed
            // precondition.
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
          } catch (PackageManager.NameNotFoundException e) {
            Log.e("dpcsupport", "Could not find own package.", e);
          }
          if (packageInfo == null) {
            Log.e("dpcsupport", "Must have expected permissions in manifest for provisioning.");
            enrollmentManager.failWithException(ProvisioningError.FAILED_PRECONDITION, new IllegalStateException("Must have expected permissions in manifest for provisioning."));
          } else {
            // requestedPermissions lists what the manifest asks for. The loop below walks the
            // first five entries of REQUIRED_PERMISSIONS by index. Once index reaches 5, it runs
            // the rest of setup and leaves through a return rather than a break.
            List<String> requestedPermissions = Arrays.asList(packageInfo.requestedPermissions);
            int index = 0;
            while (true) {
              if (index >= 5) {
                // This compares the Play Services SDK constant compiled into the app, not the
                // version installed on the device.
                if (GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE < 11200000) {
                  Log.e("dpcsupport", "Must have gmscore sdk version at least 11200000");
                  enrollmentManager.failWithException(ProvisioningError.FAILED_PRECONDITION, new IllegalStateException("Must have gmscore sdk version at least 11200000"));
                  return;
                }

                DeviceDbHolder ownerChecker = enrollmentManager.ownerChecker;
                // Only on Android O (API 26) and only for a profile owner: Chrome is enabled if it
                // is present but not installed for this user, and its uninstall is then blocked.
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
                  if (((DevicePolicyManager) ownerChecker.devicePolicyManager).isProfileOwnerApp(((Context) ownerChecker.context).getPackageName())) {
                    DevicePolicyManager devicePolicyManager = enrollmentManager.devicePolicyManager;
                    try {
                      // MATCH_UNINSTALLED_PACKAGES lets the lookup find Chrome even when it is not
                      // installed, so FLAG_INSTALLED decides whether it must be enabled. An
                      // unknown package only logs a warning and setup continues.
                      int installed = context.getPackageManager().getPackageInfo("com.android.chrome", PackageManager.MATCH_UNINSTALLED_PACKAGES).applicationInfo.flags & ApplicationInfo.FLAG_INSTALLED;
                      if (installed == 0) {
                        Log.i("dpcsupport", "Enabling Chrome");
                        devicePolicyManager.enableSystemApp(enrollmentManager.adminComponent, "com.android.chrome");
                      }
                      Log.i("dpcsupport", "Prevent uninstall of Chrome");
                      devicePolicyManager.setUninstallBlocked(enrollmentManager.adminComponent, "com.android.chrome", true);
                    } catch (PackageManager.NameNotFoundException e) {
                      Log.w("dpcsupport", "Chrome not found.", e);
                    }
                  }
                }
                AccountHelper accountHelper = enrollmentManager.accountManagerHelper;
                // Device owner only: among "com.google" accounts, names containing "@" are left
                // alone. All other accounts have syncing turned off for every com.google sync
                // adapter authority.
                if (((DeviceDbHolder) accountHelper.ownerChecker).isDeviceOwner()) {
                  Account[] accountArr = ((AccountManager) accountHelper.accountManager).getAccountsByType("com.google");
                  List<Account> accounts = new ArrayList<>();
                  for (Account account : accountArr) {
                    if (account.name.contains("@")) {
                      String valueOf = String.valueOf(account.name);
                      Log.w("dpcsupport", valueOf.length() != 0 ? "Skipping disable sync for non-enroller account: ".concat(valueOf) : new String("Skipping disable sync for non-enroller account: "));
                    } else {
                      accounts.add(account);
                    }
                  }
                  if (!accounts.isEmpty()) {
                    Log.i("dpcsupport", "Attempt to disable sync of enroller accounts");
                    for (SyncAdapterType syncAdapterType : ContentResolver.getSyncAdapterTypes()) {
                      if ("com.google".equals(syncAdapterType.accountType)) {
                        for (Account enrollerAccount : accounts) {
                          String accountName = enrollerAccount.name;
                          String authority = syncAdapterType.authority;
                          // The capacity is only a size hint. The 18 characters of "Disabling
                          // account " plus the 14 of " from syncing " make the 32, and the name
                          // and authority lengths are added to it.
                          StringBuilder message = new StringBuilder(String.valueOf(accountName).length() + 32 + String.valueOf(authority).length());
                          message.append("Disabling account ");
                          message.append(accountName);
                          message.append(" from syncing ");
                          message.append(authority);
                          Log.i("dpcsupport", message.toString());
                          // Syncable state 0 marks the account as not syncable for that authority,
                          // so the sync framework skips it.
                          ContentResolver.setIsSyncable(enrollerAccount, syncAdapterType.authority, 0);
                        }
                      }
                    }
                  }
                }
                // For a profile or device owner, each installer in BLOCKED_INSTALLERS plus the
                // empty extra list is hidden. After that, every installed package whose recorded
                // installer is in that set is hidden too.
                if (((DevicePolicyManager) ownerChecker.devicePolicyManager).isProfileOwnerApp(((Context) ownerChecker.context).getPackageName()) || ownerChecker.isDeviceOwner()) {
                  List<String> extraInstallers = Collections.EMPTY_LIST;
                  AdminComponentHelper adminHelper = enrollmentManager.adminHelper;
                  // The HashSet drops duplicates between the two sources, so each installer is
                  // hidden once.
                  Set<String> installers = new HashSet<>();
                  installers.addAll(Arrays.asList(AdminComponentHelper.BLOCKED_INSTALLERS));
                  installers.addAll(extraInstallers);
                  Context helperContext = adminHelper.context;

                  for (String s : installers) {
                    String installerName = String.valueOf(s);
                    StringBuilder message = new StringBuilder(installerName.length() + 32);
                    message.append("Removing blacklisted installer ");
                    message.append(installerName);
                    message.append(".");
                    Log.i("dpcsupport", message.toString());
                    adminHelper.devicePolicyManager.setApplicationHidden(adminHelper.adminComponent, s, true);
                  }
                  // getInstalledPackages(0) asks for no extra package detail; only the name is
                  // needed to look up the installer.
                  for (PackageInfo installedPackage : helperContext.getPackageManager().getInstalledPackages(0)) {
                    String packageName = installedPackage.packageName;
                    String installer = null;
                    try {
                      installer = helperContext.getPackageManager().getInstallerPackageName(packageName);
                    } catch (IllegalArgumentException e) {
                      // No installer is known for this package.
                    }
                    // Packages with no known installer, whether the result was null or the lookup
                    // threw IllegalArgumentException, are never hidden.
                    if (installer != null && installers.contains(installer)) {
                      StringBuilder message = new StringBuilder(String.valueOf(packageName).length() + 24 + installer.length());
                      message.append("Removing ");
                      message.append(packageName);
                      message.append(" installed by ");
                      message.append(installer);
                      message.append(".");
                      Log.i("dpcsupport", message.toString());
                      adminHelper.devicePolicyManager.setApplicationHidden(adminHelper.adminComponent, installedPackage.packageName, true);
                    }
                  }
                }
                Log.i("dpcsupport", "Ensuring Play Store has required version.");
                // Only a device owner checks the Play Store version itself and can download a
                // newer one. Other callers rely on isPlayStoreRecent and fail with
                // PLAY_STORE_OUTDATED when it returns false.
                if (ownerChecker.isDeviceOwner()) {
                  enrollmentManager.playStoreHelper.getClass();
                  StringBuilder message = new StringBuilder(39);
                  message.append("Checking preferred version: ");
                  message.append(81531400);
                  Log.i("dpcsupport", message.toString());

                  enrollmentManager.playStoreHelper.getClass();

                  int versionCode;
                  try {
                    versionCode = ((PackageManager) packageChecker.target).getPackageInfo("com.android.vending", 0).versionCode;
                  } catch (PackageManager.NameNotFoundException nameNotFoundException) {
                    throw new IllegalArgumentException("Play Store not installed", nameNotFoundException);
                  }
                  Log.i("dpcsupport", String.format("Play Store preferred version %d, actual version %d.", 81531400, versionCode));

                  // The actual version is compared with the preferred version logged above. At
                  // 81531400 or more, progress 0.4 is reported and setup moves on to Play
                  // Services; at 81531399, progress 0.05 is reported and the download starts.
                  if (versionCode >= 81531400) {
                    enrollmentManager.reportProgress(0.4f);
                    EnrollmentManager.ensurePlayServices(enrollmentManager);
                  } else {
                    enrollmentManager.reportProgress(0.05f);
                    Log.i("dpcsupport", "Downloading Play Store.");
                    DownloadTask downloadTask = new DownloadTask(context, enrollmentManager.handler);
                    androidx.appcompat.widget.TargetHolder downloadCallback = new androidx.appcompat.widget.TargetHolder(enrollmentManager, 3);
                    downloadTask.listener = downloadCallback;
                    // DownloadTask itself is registered as the receiver for DOWNLOAD_FILTER before
                    // its download is enqueued below.
                    downloadTask.context.registerReceiver(downloadTask, DownloadTask.DOWNLOAD_FILTER);
                    Uri downloadUri = null;
                    try {
                      // The first signature that matches either trusted one picks the download
                      // URI, and PRIMARY is tested before ALTERNATE for each signature.
                      PackageInfo playStoreInfo = downloadTask.packageManager.getPackageInfo("com.android.vending", PackageManager.GET_SIGNATURES);
                      for (Signature signature : playStoreInfo.signatures) {
                        if (signature.equals(TrustedSignatures.GMS_SIGNATURE)) {
                          downloadUri = DownloadTask.PRIMARY_DOWNLOAD_URI;
                          break;
                        } else if (signature.equals(TrustedSignatures.PLATFORM_SIGNATURE)) {
                          downloadUri = DownloadTask.ALTERNATE_DOWNLOAD_URI;
                          break;
                        }
                      }
                    } catch (PackageManager.NameNotFoundException e) {
                      Log.e("dpcsupport", "Play Store was not installed", e);
                      downloadTask.fail(ProvisioningError.PLAY_STORE_NOT_FOUND);
                      return;
                    }
                    // With no matching signature the task fails with
                    // PLAY_STORE_SIGNATURE_MISMATCH, and the null URI also skips the enqueue block
                    // below.
                    if (downloadUri == null) {
                      Log.e("dpcsupport", "No matching Play Store signature found.");
                      downloadTask.fail(ProvisioningError.PLAY_STORE_SIGNATURE_MISMATCH);
                    }
                    if (downloadUri != null) {
                      // The timeout runnable, DispatchRunnable mode 10, is scheduled
                      // TIMEOUT_MILLIS from this point, before the download is enqueued.
                      downloadTask.handler.postDelayed(new DispatchRunnable(downloadTask, 10), DownloadTask.TIMEOUT_MILLIS);
                      // The APK goes to dpcsupport_download_cache/play-store.apk under the app's
                      // external files directory. The builder's extra 41 is the length of that
                      // suffix, including its leading slash.
                      String filesDir = String.valueOf(downloadTask.context.getApplicationContext().getExternalFilesDir(null));
                      StringBuilder path = new StringBuilder(filesDir.length() + 41);
                      path.append(filesDir);
                      path.append("/dpcsupport_download_cache/play-store.apk");
                      downloadTask.apkFile = new File(path.toString());
                      // The parent directory is created first so that the destination path exists
                      // when the download is written to it.
                      downloadTask.apkFile.getParentFile().mkdirs();
                      // The request hides the download from the Downloads UI and shows no
                      // notification. The returned id is kept in downloadId.
                      downloadTask.downloadId = downloadTask.downloadManager.enqueue(new DownloadManager.Request(downloadUri).setDestinationUri(Uri.fromFile(downloadTask.apkFile)).setVisibleInDownloadsUi(false).setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN));
                      // TaskRunnable mode 5 is then posted with the same downloadCallback that was
                      // set as the task's listener.
                      downloadTask.handler.post(new TaskRunnable(downloadTask, downloadCallback, 5, false));
                    }
                  }
                } else if (packageChecker.isPlayStoreRecent()) {
                  enrollmentManager.reportProgress(0.4f);
                  EnrollmentManager.ensurePlayServices(enrollmentManager);
                } else {
                  Log.e("dpcsupport", "Play Store needs to be updated, but cannot update.");
                  enrollmentManager.fail(ProvisioningError.PLAY_STORE_OUTDATED);
                }
                return;
              } else {
                // A permission missing from the manifest fails the whole setup with
                // FAILED_PRECONDITION and stops. This check runs before any grant for that index.
                String permission = requiredPermissions[index];
                if (!requestedPermissions.contains(permission)) {
                  String valueOf = String.valueOf(permission);
                  Log.e("dpcsupport", valueOf.length() != 0 ? "Missing required permission from manifest: ".concat(valueOf) : new String("Missing required permission from manifest: "));
                  Log.e("dpcsupport", "Must have expected permissions in manifest for provisioning.");
                  enrollmentManager.failWithException(ProvisioningError.FAILED_PRECONDITION, new IllegalStateException("Must have expected permissions in manifest for provisioning."));
                  return;
                }
                DeviceDbHolder ownerChecker = enrollmentManager.ownerChecker;
                // Granting needs device or profile ownership. Without it, each permission is only
                // checked for presence in the manifest.
                if (ownerChecker.isDeviceOwner() || ((DevicePolicyManager) ownerChecker.devicePolicyManager).isProfileOwnerApp(((Context) ownerChecker.context).getPackageName())) {
                  PermissionInfo permissionInfo = null;
                  try {
                    permissionInfo = context.getPackageManager().getPermissionInfo(permission, 0);
                  } catch (PackageManager.NameNotFoundException e) {
                    // A failed lookup leaves permissionInfo null, so that permission is skipped
                    // without failing setup.
                    Log.e("dpcsupport", "Failed to look up permission.", e);
                  }
                  // The masking below keeps only the base protection level, so extra flag bits do
                  // not stop a dangerous permission from matching.
                  if (permissionInfo != null) {
                    // Only dangerous (runtime) permissions are granted here.
                    if ((permissionInfo.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE) == PermissionInfo.PROTECTION_DANGEROUS) {
                      String packageName = context.getPackageName();
                      // A permission that is already granted isn't set again.
                      if (((DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE)).getPermissionGrantState(enrollmentManager.adminComponent, packageName, permission) != DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED) {
                        ((DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE)).setPermissionGrantState(enrollmentManager.adminComponent, context.getPackageName(), permission, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
                      }
                    }
                  }

                }
                // index advances only after a permission passes, so the loop ends either with a
                // return on a failure or at index 5 with the rest of setup.
                index++;
              }
            }
          }
        }
        return;

    }
  }
}
