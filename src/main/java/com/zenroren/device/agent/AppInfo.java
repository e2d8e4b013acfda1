package com.zenroren.device.agent;

/**
 * One launchable installed app, as AgentUtils.getLaunchableApps lists it.
 */
public final class AppInfo {
    public int targetSdkVersion;
    public String packageName;
    public String label;
    /** "1" for a system app, "2" for any other. */
    public String systemStatus;
    public String versionName;
    public int uid;
    /** The byte length of the base APK, as text. */
    public String size;
    /** The permission codes of AgentUtils.getPermissionsCode. */
    public String permissions;
}
