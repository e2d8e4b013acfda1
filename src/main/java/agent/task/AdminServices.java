/*
 * Bundles the services that enroller-account removal consults: a device-owner checker, plus the
 * DevicePolicyManager and UserManager fetched from the given context. It also holds the pause that
 * EnrollmentManager waits between removal attempts.
 */
package agent.task;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.os.UserManager;

import java.util.concurrent.TimeUnit;

public final class AdminServices
{
    public final Context context;
    public final helpers.DeviceDbHolder ownerChecker;
    public final DevicePolicyManager devicePolicyManager;
    public final UserManager userManager;

    public AdminServices(Context context) {
        this.context = context;
        this.ownerChecker = new helpers.DeviceDbHolder(context, 1);
        this.devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        this.userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
    }

    /**
     * TimeUnit converts 10 seconds to 10000 milliseconds, and the int cast leaves that value
     * unchanged.
     */
    public static final long ACCOUNT_REMOVAL_DELAY_MILLIS = (int) TimeUnit.MILLISECONDS.convert(10L, TimeUnit.SECONDS);
}
