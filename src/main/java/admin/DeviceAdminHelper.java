package admin;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.UserManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.zenroren.device.admin.DeviceAdminPolicy;

/**
 * Static helpers over DevicePolicyManager and the app's preferences, all against DeviceAdminPolicy.
 */
public class DeviceAdminHelper {
    public static DevicePolicyManager getManager(Context context) {
        return (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    /**
     * The agent's own record of a finished provisioning, written by ProvisioningSuccess.
     */
    public static boolean isProvisioned(Context context) {
        return context.getSharedPreferences("post_prov_prefs", Context.MODE_PRIVATE).getBoolean("key_post_prov_done", false);
    }

    public static boolean isAdminActive(Context context) {
        return getManager(context).isAdminActive(DeviceAdminPolicy.getComponentName(context));
    }

    public static boolean isDeviceOwner(Context context) {
        return getManager(context).isDeviceOwnerApp(context.getPackageName());
    }

    public static boolean isProfileOwner(Context context) {
        return getManager(context).isProfileOwnerApp(context.getPackageName());
    }

    public static boolean isDeviceOrProfileOwner(Context context) {
        return isDeviceOwner(context) || isProfileOwner(context);
    }

    /**
     * A device owner, or the owner of a work profile on an organization-owned device.
     */
    public static boolean isDeviceOwnerManaged(Context context) {
        return isDeviceOwner(context)
                || (Build.VERSION.SDK_INT >= 30 && getManager(context).isOrganizationOwnedDeviceWithManagedProfile());
    }

    /**
     * The app runs as profile owner inside a managed (work) profile.
     */
    public static boolean isWorkProfile(Context context) {
        if (!isProfileOwner(context)) {
            return false;
        }
        return Build.VERSION.SDK_INT < 30 || ((UserManager) context.getSystemService(Context.USER_SERVICE)).isManagedProfile();
    }

    public static String getMdmMode(Context context) {
        if (isDeviceOwner(context)) {
            return "Device Owner";
        }
        return isProfileOwner(context) ? "Profile Owner" : "Device Admin";
    }

    public static String getAdminState(Context context) {
        return isAdminActive(context) ? getMdmMode(context) : "Inactive";
    }

    /**
     * The Android provisioning the app went through: a managed device or a managed profile.
     */
    public static String getProvisioningType(Context context) {
        if (isDeviceOwner(context)) {
            return DevicePolicyManager.ACTION_PROVISION_MANAGED_DEVICE;
        }
        return isProfileOwner(context) ? DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE : "";
    }

    /**
     * "1" as device owner, "2" as profile owner (the two Android Enterprise enrollments), else "0".
     */
    public static String getEnrollmentType(Context context) {
        if (isDeviceOwner(context)) {
            return "1";
        }
        return isProfileOwner(context) ? "2" : "0";
    }

    public static String getEnrollmentId(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= 31 && isDeviceOrProfileOwner(context)) {
                return getManager(context).getEnrollmentSpecificId();
            }
        } catch (Throwable t) {
            Log.e("DeviceAdminHelper", "getEnrollmentId: " + t);
        }
        return "";
    }

    public static boolean isEnrolled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("enrolled", false);
    }

    public static boolean isAfwSupported(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MANAGED_USERS);
    }

    public static boolean removeAdminIfActive(Context context) {
        if (!isAdminActive(context)) {
            return false;
        }
        getManager(context).removeActiveAdmin(DeviceAdminPolicy.getComponentName(context));
        return true;
    }

    /**
     * Logs an app that this admin has hidden.
     */
    public static void handleHiddenPackage(Context context, String packageName) {
        try {
            if (isDeviceOrProfileOwner(context)
                    && getManager(context).isApplicationHidden(DeviceAdminPolicy.getComponentName(context), packageName)) {
                Log.i("DeviceAdminHelper", "Hidden app: " + packageName);
            }
        } catch (Throwable t) {
            Log.e("DeviceAdminHelper", "handleHiddenPackage: " + t);
        }
    }
}
