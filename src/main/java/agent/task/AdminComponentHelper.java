package agent.task;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

/**
 * The admin component with its DevicePolicyManager, with which the setup hides blocked installers.
 */
public final class AdminComponentHelper {
    /**
     * Installers whose apps a managed device hides; none by default.
     */
    public static final String[] BLOCKED_INSTALLERS = {};

    public final Context context;
    public final ComponentName adminComponent;
    public final DevicePolicyManager devicePolicyManager;

    public AdminComponentHelper(Context context, ComponentName adminComponent) {
        this.context = context;
        this.adminComponent = adminComponent;
        this.devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }
}
