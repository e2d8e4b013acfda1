package androidx.appcompat.widget;

import android.content.pm.PackageManager;

/**
 * The app's merged helper class: the role given to the constructor picks what an instance does.
 */
public final class TargetHolder {
    public final int role;
    public Object target;

    public TargetHolder(Object target, int role) {
        this.target = target;
        this.role = role;
    }

    public TargetHolder(int role, boolean unused) {
        this.target = null;
        this.role = role;
    }

    // Role 3: the Play Store download's listener, with the EnrollmentManager in target.
    // Role 28: holds the SetupComplete screen in target for the date-settings prompt.

    // Role 4: the Play Store and Play Services checks, with the PackageManager in target.
    /**
     * The lowest Play Store version the work account flow accepts.
     */
    public static final int PLAY_STORE_MIN_VERSION = 81531400;
    /**
     * The lowest Play Services version the Play Services client library works with.
     */
    public static final int PLAY_SERVICES_MIN_VERSION = 11200000;

    /**
     * Whether the package is installed and enabled.
     */
    public final boolean isPackageEnabled(String packageName) {
        try {
            return ((PackageManager) target).getApplicationInfo(packageName, 0).enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Whether Play Services is at least minVersion and at least the client library's lowest version.
     */
    public final boolean isPlayServicesAtLeast(int minVersion) {
        return versionOf("com.google.android.gms") >= Math.max(PLAY_SERVICES_MIN_VERSION, minVersion);
    }

    /**
     * Whether the Play Store is at least PLAY_STORE_MIN_VERSION.
     */
    public final boolean isPlayStoreRecent() {
        return versionOf("com.android.vending") >= PLAY_STORE_MIN_VERSION;
    }

    private int versionOf(String packageName) {
        try {
            return ((PackageManager) target).getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }
}
