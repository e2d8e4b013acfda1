package androidx.appcompat.widget;

import android.content.pm.PackageManager;

/**
 * The app's merged helper class: the role given to the constructor picks what an instance does.
 */
public final class l_2 {
    public final int role;
    public Object d;

    public l_2(Object target, int role) {
        this.d = target;
        this.role = role;
    }

    public l_2(int role, boolean unused) {
        this.d = null;
        this.role = role;
    }

    // Role 3: the Play Store download's listener, with the EnrollmentManager in d.
    // Role 28: holds the SetupComplete screen in d for the date-settings prompt.

    // Role 4: the Play Store and Play Services checks, with the PackageManager in d.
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
    public final boolean p(String packageName) {
        try {
            return ((PackageManager) d).getApplicationInfo(packageName, 0).enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Whether Play Services is at least minVersion and at least the client library's lowest version.
     */
    public final boolean q(int minVersion) {
        return versionOf("com.google.android.gms") >= Math.max(PLAY_SERVICES_MIN_VERSION, minVersion);
    }

    /**
     * Whether the Play Store is at least PLAY_STORE_MIN_VERSION.
     */
    public final boolean r() {
        return versionOf("com.android.vending") >= PLAY_STORE_MIN_VERSION;
    }

    private int versionOf(String packageName) {
        try {
            return ((PackageManager) d).getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }
}
