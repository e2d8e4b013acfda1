package app.widget;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import admin.DeviceAdminHelper;

import com.zenroren.device.admin.DeviceAdminPolicy;

/**
 * Gets the remote-access app (REMOTE_APP_PACKAGE) onto the device for the cmdRemoteAccess push:
 * silently as device or profile owner, else through its Play Store page.
 */
public final class RemoteAccessInstaller {
    public static final String REMOTE_APP_PACKAGE = "com.zenroren.cr";
    public final Context context;
    public final int mode;

    public RemoteAccessInstaller(Context context, int mode) {
        this.context = context;
        this.mode = mode;
    }

    /**
     * Asks Android to install the app without the user, as the device's owner; true when Android
     * reports it installed. Without owner rights nothing is tried and the answer is false.
     */
    public boolean installSilently(Context context) {
        if (!DeviceAdminHelper.isDeviceOrProfileOwner(context)) {
            Log.w("RemoteAccessMgr", "Silent install needs device or profile owner");
            return false;
        }
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        return dpm.installExistingPackage(DeviceAdminPolicy.getComponentName(context), REMOTE_APP_PACKAGE);
    }

    /** Opens the app's page in the Play Store, or on the Play web site when no store app is there. */
    public static void openPlayStore(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + REMOTE_APP_PACKAGE))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + REMOTE_APP_PACKAGE));
        }
        context.startActivity(intent);
    }

    /** The error's type and message, for the activity log. */
    public static String describeError(Throwable throwable) {
        return throwable.getClass().getSimpleName() + ": " + throwable.getMessage();
    }
}
