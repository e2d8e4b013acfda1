/*
 * Gives the agent's SOAP calls their connection settings and identity values, all through static
 * methods with no state of their own. The string settings are read from the default
 * SharedPreferences each time they are asked for, so a change to the preferences applies to the
 * next call without any reload. The host, port and path are each taken from a fresh parse of the
 * stored URL, and CommandManager.uploadCommandResult passes those three values to
 * HttpsTransportSE. The timeout, buffer size, product id, default group and node type are fixed
 * values that ignore the Context.
 */
package com.zenroren.device.agent;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;

/**
 * The server and customer settings, read from the default preferences that provisioning and login
 * write ("serverurl", "custid", "agentid", "displayname"). The server address is only the setting:
 * there is no built-in one.
 */
public final class CustomerIdProvider {
    /** Milliseconds for connecting and for reading an answer. */
    public static final int SERVICE_TIMEOUT = 30000;
    /** The response buffer size handed to the SOAP transport. */
    public static final int SERVICE_CONTENT_LENGTH = 262144;

    /**
     * Returns the stored "serverurl" text exactly as saved, or an empty string when nothing is
     * stored. No check is made here; parseServiceUrl handles text that is not a URL.
     */
    public static String getServiceUrl(Context context) {
        // Every call reads the default preferences again, so a URL saved later is used by the next
        // call without a restart.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("serverurl", "");
    }

    /**
     * The Context parameter is not used, and the method always returns the 30 second constant for
     * both the connect and the read limit.
     */
    public static int getServiceTimeout(Context context) {
        // 30000 milliseconds is 30 seconds, the same length as the wait that
        // CommandManager.clearAppData allows for a clear-data answer.
        return SERVICE_TIMEOUT;
    }

    /**
     * Like getServiceTimeout, this ignores its Context and returns a constant.
     */
    public static int getServiceContentLength(Context context) {
        // 262144 bytes is 256 × 1024, so the buffer is 256 KiB.
        return SERVICE_CONTENT_LENGTH;
    }

    /** No proxy: the transport connects directly. */
    public static Proxy getServiceProxy(Context context) {
        return null;
    }

    /**
     * Returns an empty host when the stored setting does not parse as a URL, so a caller gets an
     * empty string instead of an exception.
     */
    public static String getServerHost(Context context) {
        // The URL is parsed again on each call instead of being cached, so the host, port and path
        // come from separate reads of the preference.
        URL url = parseServiceUrl(context);
        // getHost returns only the host part, with no scheme, port or path. A URL such as https
        // with host h and port 8443 gives "h".
        return url == null ? "" : url.getHost();
    }

    /** The port of the server URL, or its scheme's default port when the URL names none. */
    public static int getServerPort(Context context) {
        // Parses the stored URL again, independently of getServerHost and getServerPath.
        URL url = parseServiceUrl(context);
        // An unparseable setting gives -1. A URL with an explicit port such as ":8443" gives 8443.
        // A URL with no port gives the scheme's default from getDefaultPort, so https gives 443
        // and http gives 80. CommandManager passes this number straight into the HttpsTransportSE
        // constructor.
        return url == null ? -1 : url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
    }

    /**
     * Returns the path part of the stored URL, such as "/svc/agent", which CommandManager gives
     * HttpsTransportSE as the service path.
     */
    public static String getServerPath(Context context) {
        // Parses the URL again, as getServerHost and getServerPort do.
        URL url = parseServiceUrl(context);
        // getPath leaves out any query string and fragment, and it is empty when the URL has
        // nothing after the host. An unparseable setting also gives an empty path.
        return url == null ? "" : url.getPath();
    }

    /**
     * Shared by the host, port and path getters. It turns a malformed setting into null, so each
     * getter can fall back to its own empty value or -1.
     */
    private static URL parseServiceUrl(Context context) {
        // java.net.URL needs a known scheme. Text with no "scheme:" prefix, including an empty
        // setting, therefore throws MalformedURLException.
        try {
            // java.net.URL only parses the text. It makes no network connection and no DNS lookup,
            // so this call is cheap enough to repeat in each getter.
            return new URL(getServiceUrl(context));
        } catch (MalformedURLException e) {
            // The exception is swallowed and nothing is logged, so a bad setting shows up only as
            // an empty host and path and a -1 port.
            return null;
        }
    }

    /**
     * Returns a fixed product identifier that does not depend on any Context or preference.
     */
    public static String getProductId() {
        // The string is a compile-time constant, so every caller in every process gets the same
        // value.
        return "YOUR-PRODUCT-ID";
    }

    /**
     * Returns the customer id stored under "custid", or an empty string when it has not been saved
     * yet.
     */
    public static String getCustomerId(Context context) {
        // Like the other preference getters, this reads the stored value on every call, so it has
        // no cached copy to go stale.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("custid", "");
    }

    /** The agent id under which the server knows this device. */
    public static String getDeviceId(Context context) {
        // Reads the "agentid" key, so this returns an empty string until that key has been
        // written.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("agentid", "");
    }

    /**
     * Returns the stored "displayname", or an empty string when it has not been set.
     */
    public static String getDisplayName(Context context) {
        // The value is returned as stored, without trimming or a fallback, unlike
        // getDisplayGroupName.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("displayname", "");
    }

    /**
     * The fallback group name. It ignores the Context and is returned by getDisplayGroupName
     * whenever no usable group name is stored.
     */
    public static String getDefaultGroupName(Context context) {
        // This literal is the only default group name in the code, so changing it changes what
        // getDisplayGroupName shows for devices with no stored group.
        return "Default";
    }

    /** The group shown for this device: the console's group name, else the provisioned one, else the default. */
    public static String getDisplayGroupName(Context context) {
        // Both group keys live in the same default preferences as the server and customer
        // settings.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The inner getString runs first, so "groupname" (or an empty string) becomes the default
        // of the outer lookup. Any stored "ConsoleGroupName" therefore wins, even a blank one. For
        // example, ConsoleGroupName "Sales" with groupname "North" gives "Sales", while no
        // ConsoleGroupName with groupname "North" gives "North".
        String groupName = preferences.getString("ConsoleGroupName", preferences.getString("groupname", ""));
        // A blank result is checked after the lookup, not before it. So ConsoleGroupName "  " with
        // groupname "North" gives "Default", not "North". The null check also covers a null
        // result, so the caller never gets null.
        return groupName == null || groupName.trim().isEmpty() ? getDefaultGroupName(context) : groupName;
    }

    /** The kind of node this agent reports itself as. */
    public static String getNodeType(Context context) {
        // A fixed value that ignores the Context, so every device running this agent reports the
        // same node type.
        return "Android";
    }

    /**
     * The platform's permissions, in the order the Android framework declares them; a permission
     * is reported to the server as its position in this list.
     */
    public static final String[] PERMISSION_NAMES = {
            "android.permission.READ_CONTACTS", "android.permission.WRITE_CONTACTS",
            "android.permission.READ_CALENDAR", "android.permission.WRITE_CALENDAR",
            "android.permission.SEND_SMS", "android.permission.RECEIVE_SMS", "android.permission.READ_SMS",
            "android.permission.RECEIVE_WAP_PUSH", "android.permission.RECEIVE_MMS",
            "android.permission.READ_CELL_BROADCASTS", "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.ACCESS_MEDIA_LOCATION",
            "android.permission.WRITE_OBB", "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_BACKGROUND_LOCATION",
            "android.permission.ACCESS_IMS_CALL_SERVICE", "android.permission.READ_CALL_LOG",
            "android.permission.WRITE_CALL_LOG", "android.permission.PROCESS_OUTGOING_CALLS",
            "android.permission.READ_PHONE_STATE", "android.permission.READ_PHONE_NUMBERS",
            "android.permission.CALL_PHONE", "com.android.voicemail.permission.ADD_VOICEMAIL",
            "android.permission.USE_SIP", "android.permission.ANSWER_PHONE_CALLS",
            "android.permission.MANAGE_OWN_CALLS", "android.permission.CALL_COMPANION_APP",
            "android.permission.ACCEPT_HANDOVER", "android.permission.RECORD_AUDIO",
            "android.permission.ACTIVITY_RECOGNITION", "android.permission.ACCESS_UCE_PRESENCE_SERVICE",
            "android.permission.ACCESS_UCE_OPTIONS_SERVICE", "android.permission.CAMERA",
            "android.permission.BODY_SENSORS", "android.permission.USE_FINGERPRINT",
            "android.permission.USE_BIOMETRIC", "android.permission.READ_PROFILE",
            "android.permission.WRITE_PROFILE", "android.permission.READ_SOCIAL_STREAM",
            "android.permission.WRITE_SOCIAL_STREAM", "android.permission.READ_USER_DICTIONARY",
            "android.permission.WRITE_USER_DICTIONARY", "android.permission.WRITE_SMS",
            "com.android.browser.permission.READ_HISTORY_BOOKMARKS",
            "com.android.browser.permission.WRITE_HISTORY_BOOKMARKS",
            "android.permission.AUTHENTICATE_ACCOUNTS", "android.permission.MANAGE_ACCOUNTS",
            "android.permission.USE_CREDENTIALS", "android.permission.SUBSCRIBED_FEEDS_READ",
            "android.permission.SUBSCRIBED_FEEDS_WRITE", "android.permission.FLASHLIGHT",
            "android.permission.SEND_RESPOND_VIA_MESSAGE", "android.permission.SEND_SMS_NO_CONFIRMATION",
            "android.permission.CARRIER_FILTER_SMS", "android.permission.RECEIVE_EMERGENCY_BROADCAST",
            "android.permission.RECEIVE_BLUETOOTH_MAP", "android.permission.BIND_DIRECTORY_SEARCH",
            "android.permission.MODIFY_CELL_BROADCASTS", "com.android.alarm.permission.SET_ALARM",
            "com.android.voicemail.permission.WRITE_VOICEMAIL",
            "com.android.voicemail.permission.READ_VOICEMAIL",
            "android.permission.ACCESS_LOCATION_EXTRA_COMMANDS",
            "android.permission.INSTALL_LOCATION_PROVIDER", "android.permission.HDMI_CEC",
            "android.permission.LOCATION_HARDWARE", "android.permission.ACCESS_MOCK_LOCATION",
            "android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE",
            "android.permission.ACCESS_WIFI_STATE", "android.permission.CHANGE_WIFI_STATE",
            "android.permission.MANAGE_IPSEC_TUNNELS", "android.permission.MANAGE_TEST_NETWORKS",
            "android.permission.READ_WIFI_CREDENTIAL", "android.permission.TETHER_PRIVILEGED",
            "android.permission.RECEIVE_WIFI_CREDENTIAL_CHANGE", "android.permission.OVERRIDE_WIFI_CONFIG",
            "android.permission.ACCESS_WIMAX_STATE", "android.permission.CHANGE_WIMAX_STATE",
            "android.permission.SCORE_NETWORKS", "android.permission.REQUEST_NETWORK_SCORES",
            "android.permission.NETWORK_STACK", "android.permission.NETWORK_SETTINGS",
            "android.permission.NETWORK_SETUP_WIZARD", "android.permission.NETWORK_MANAGED_PROVISIONING",
            "android.permission.NETWORK_CARRIER_PROVISIONING", "android.permission.ACCESS_LOWPAN_STATE",
            "android.permission.CHANGE_LOWPAN_STATE", "android.permission.READ_LOWPAN_CREDENTIAL",
            "android.permission.MANAGE_LOWPAN_INTERFACES",
            "android.permission.MANAGE_WIFI_WHEN_WIRELESS_CONSENT_REQUIRED",
            "android.permission.NETWORK_BYPASS_PRIVATE_DNS",
            "android.permission.WIFI_SET_DEVICE_MOBILITY_STATE",
            "android.permission.WIFI_UPDATE_USABILITY_STATS_SCORE", "android.permission.BLUETOOTH",
            "android.permission.SUSPEND_APPS", "android.permission.BLUETOOTH_ADMIN",
            "android.permission.BLUETOOTH_PRIVILEGED", "android.permission.BLUETOOTH_MAP",
            "android.permission.BLUETOOTH_STACK", "android.permission.NFC",
            "android.permission.NFC_TRANSACTION_EVENT", "android.permission.CONNECTIVITY_INTERNAL",
            "android.permission.CONNECTIVITY_USE_RESTRICTED_NETWORKS",
            "android.permission.NETWORK_SIGNAL_STRENGTH_WAKEUP",
            "android.permission.PACKET_KEEPALIVE_OFFLOAD", "android.permission.RECEIVE_DATA_ACTIVITY_CHANGE",
            "android.permission.LOOP_RADIO", "android.permission.NFC_HANDOVER_STATUS",
            "android.permission.MANAGE_BLUETOOTH_WHEN_WIRELESS_CONSENT_REQUIRED",
            "android.permission.ENABLE_TEST_HARNESS_MODE", "android.permission.GET_ACCOUNTS",
            "android.permission.ACCOUNT_MANAGER", "android.permission.CHANGE_WIFI_MULTICAST_STATE",
            "android.permission.VIBRATE", "android.permission.WAKE_LOCK", "android.permission.TRANSMIT_IR",
            "android.permission.MODIFY_AUDIO_SETTINGS", "android.permission.MANAGE_USB",
            "android.permission.MANAGE_DEBUGGING", "android.permission.ACCESS_MTP",
            "android.permission.HARDWARE_TEST", "android.permission.MANAGE_DYNAMIC_SYSTEM",
            "android.permission.INSTALL_DYNAMIC_SYSTEM", "android.permission.ACCESS_BROADCAST_RADIO",
            "android.permission.ACCESS_FM_RADIO", "android.permission.NET_ADMIN",
            "android.permission.REMOTE_AUDIO_PLAYBACK", "android.permission.TV_INPUT_HARDWARE",
            "android.permission.CAPTURE_TV_INPUT", "android.permission.DVB_DEVICE",
            "android.permission.MANAGE_CARRIER_OEM_UNLOCK_STATE",
            "android.permission.MANAGE_USER_OEM_UNLOCK_STATE", "android.permission.READ_OEM_UNLOCK_STATE",
            "android.permission.OEM_UNLOCK_STATE", "android.permission.ACCESS_PDB_STATE",
            "android.permission.TEST_BLACKLISTED_PASSWORD", "android.permission.NOTIFY_PENDING_SYSTEM_UPDATE",
            "android.permission.CAMERA_DISABLE_TRANSMIT_LED", "android.permission.CAMERA_SEND_SYSTEM_EVENTS",
            "android.permission.MODIFY_PHONE_STATE", "android.permission.READ_PRECISE_PHONE_STATE",
            "android.permission.READ_PRIVILEGED_PHONE_STATE", "android.permission.REGISTER_SIM_SUBSCRIPTION",
            "android.permission.REGISTER_CALL_PROVIDER", "android.permission.REGISTER_CONNECTION_MANAGER",
            "android.permission.BIND_INCALL_SERVICE", "android.permission.NETWORK_SCAN",
            "android.permission.BIND_VISUAL_VOICEMAIL_SERVICE", "android.permission.BIND_SCREENING_SERVICE",
            "android.permission.BIND_PHONE_ACCOUNT_SUGGESTION_SERVICE",
            "android.permission.BIND_CALL_REDIRECTION_SERVICE", "android.permission.BIND_CONNECTION_SERVICE",
            "android.permission.BIND_TELECOM_CONNECTION_SERVICE",
            "android.permission.CONTROL_INCALL_EXPERIENCE", "android.permission.RECEIVE_STK_COMMANDS",
            "android.permission.SEND_EMBMS_INTENTS", "android.permission.MANAGE_SENSORS",
            "android.permission.BIND_IMS_SERVICE", "android.permission.BIND_TELEPHONY_DATA_SERVICE",
            "android.permission.BIND_TELEPHONY_NETWORK_SERVICE",
            "android.permission.WRITE_EMBEDDED_SUBSCRIPTIONS", "android.permission.BIND_EUICC_SERVICE",
            "android.permission.WRITE_MEDIA_STORAGE", "android.permission.MANAGE_DOCUMENTS",
            "android.permission.CACHE_CONTENT", "android.permission.ALLOCATE_AGGRESSIVE",
            "android.permission.USE_RESERVED_DISK", "android.permission.DISABLE_KEYGUARD",
            "android.permission.REQUEST_PASSWORD_COMPLEXITY", "android.permission.GET_TASKS",
            "android.permission.REAL_GET_TASKS", "android.permission.START_TASKS_FROM_RECENTS",
            "android.permission.INTERACT_ACROSS_USERS", "android.permission.INTERACT_ACROSS_USERS_FULL",
            "android.permission.INTERACT_ACROSS_PROFILES", "android.permission.MANAGE_USERS",
            "android.permission.CREATE_USERS", "android.permission.MANAGE_PROFILE_AND_DEVICE_OWNERS",
            "android.permission.GET_DETAILED_TASKS", "android.permission.REORDER_TASKS",
            "android.permission.REMOVE_TASKS", "android.permission.MANAGE_ACTIVITY_STACKS",
            "android.permission.ACTIVITY_EMBEDDING", "android.permission.START_ANY_ACTIVITY",
            "android.permission.START_ACTIVITIES_FROM_BACKGROUND",
            "android.permission.SEND_SHOW_SUSPENDED_APP_DETAILS",
            "android.permission.START_ACTIVITY_AS_CALLER", "android.permission.RESTART_PACKAGES",
            "android.permission.KILL_BACKGROUND_PROCESSES",
            "android.permission.GET_PROCESS_STATE_AND_OOM_SCORE",
            "android.permission.GET_INTENT_SENDER_INTENT", "android.permission.SYSTEM_ALERT_WINDOW",
            "android.permission.RUN_IN_BACKGROUND", "android.permission.USE_DATA_IN_BACKGROUND",
            "android.permission.SET_DISPLAY_OFFSET", "android.permission.REQUEST_COMPANION_RUN_IN_BACKGROUND",
            "android.permission.REQUEST_COMPANION_USE_DATA_IN_BACKGROUND", "android.permission.SET_WALLPAPER",
            "android.permission.SET_WALLPAPER_HINTS", "android.permission.READ_WALLPAPER_INTERNAL",
            "android.permission.SET_TIME", "android.permission.SET_TIME_ZONE",
            "android.permission.EXPAND_STATUS_BAR", "com.android.launcher.permission.INSTALL_SHORTCUT",
            "com.android.launcher.permission.UNINSTALL_SHORTCUT", "android.permission.READ_SYNC_SETTINGS",
            "android.permission.WRITE_SYNC_SETTINGS", "android.permission.READ_SYNC_STATS",
            "android.permission.SET_SCREEN_COMPATIBILITY", "android.permission.CHANGE_CONFIGURATION",
            "android.permission.WRITE_SETTINGS", "android.permission.WRITE_GSERVICES",
            "android.permission.WRITE_DEVICE_CONFIG", "android.permission.READ_DEVICE_CONFIG",
            "android.permission.FORCE_STOP_PACKAGES", "android.permission.RETRIEVE_WINDOW_CONTENT",
            "android.permission.SET_ANIMATION_SCALE", "android.permission.PERSISTENT_ACTIVITY",
            "android.permission.GET_PACKAGE_SIZE", "android.permission.SET_PREFERRED_APPLICATIONS",
            "android.permission.RECEIVE_BOOT_COMPLETED", "android.permission.BROADCAST_STICKY",
            "android.permission.MOUNT_UNMOUNT_FILESYSTEMS", "android.permission.MOUNT_FORMAT_FILESYSTEMS",
            "android.permission.STORAGE_INTERNAL", "android.permission.ASEC_ACCESS",
            "android.permission.ASEC_CREATE", "android.permission.ASEC_DESTROY",
            "android.permission.ASEC_MOUNT_UNMOUNT", "android.permission.ASEC_RENAME",
            "android.permission.WRITE_APN_SETTINGS", "android.permission.CHANGE_NETWORK_STATE",
            "android.permission.CLEAR_APP_CACHE", "android.permission.ALLOW_ANY_CODEC_FOR_PLAYBACK",
            "android.permission.MANAGE_CA_CERTIFICATES", "android.permission.RECOVERY",
            "android.permission.READ_SYSTEM_UPDATE_INFO", "android.permission.BIND_JOB_SERVICE",
            "android.permission.UPDATE_CONFIG", "android.permission.QUERY_TIME_ZONE_RULES",
            "android.permission.UPDATE_TIME_ZONE_RULES", "android.permission.TRIGGER_TIME_ZONE_RULES_CHECK",
            "android.permission.RESET_SHORTCUT_MANAGER_THROTTLING",
            "android.permission.BIND_NETWORK_RECOMMENDATION_SERVICE",
            "android.permission.CHANGE_OVERLAY_PACKAGES", "android.permission.WRITE_SECURE_SETTINGS",
            "android.permission.DUMP", "android.permission.READ_LOGS", "android.permission.SET_DEBUG_APP",
            "android.permission.SET_PROCESS_LIMIT", "android.permission.SET_ALWAYS_FINISH",
            "android.permission.SIGNAL_PERSISTENT_PROCESSES", "android.permission.APPROVE_INCIDENT_REPORTS",
            "android.permission.REQUEST_INCIDENT_REPORT_APPROVAL",
            "android.permission.GET_ACCOUNTS_PRIVILEGED", "android.permission.GET_PASSWORD",
            "android.permission.DIAGNOSTIC", "android.permission.STATUS_BAR",
            "android.permission.STATUS_BAR_SERVICE", "android.permission.BIND_QUICK_SETTINGS_TILE",
            "android.permission.FORCE_BACK", "android.permission.UPDATE_DEVICE_STATS",
            "android.permission.GET_APP_OPS_STATS", "android.permission.UPDATE_APP_OPS_STATS",
            "android.permission.MANAGE_APP_OPS_RESTRICTIONS", "android.permission.MANAGE_APP_OPS_MODES",
            "android.permission.INTERNAL_SYSTEM_WINDOW", "android.permission.HIDE_NON_SYSTEM_OVERLAY_WINDOWS",
            "android.permission.MANAGE_APP_TOKENS", "android.permission.REGISTER_WINDOW_MANAGER_LISTENERS",
            "android.permission.FREEZE_SCREEN", "android.permission.INJECT_EVENTS",
            "android.permission.FILTER_EVENTS", "android.permission.RETRIEVE_WINDOW_TOKEN",
            "android.permission.MODIFY_ACCESSIBILITY_DATA", "android.permission.CHANGE_ACCESSIBILITY_VOLUME",
            "android.permission.FRAME_STATS", "android.permission.TEMPORARY_ENABLE_ACCESSIBILITY",
            "android.permission.OPEN_ACCESSIBILITY_DETAILS_SETTINGS",
            "android.permission.SET_ACTIVITY_WATCHER", "android.permission.SHUTDOWN",
            "android.permission.STOP_APP_SWITCHES", "android.permission.GET_TOP_ACTIVITY_INFO",
            "android.permission.READ_INPUT_STATE", "android.permission.BIND_INPUT_METHOD",
            "android.permission.BIND_MIDI_DEVICE_SERVICE", "android.permission.BIND_ACCESSIBILITY_SERVICE",
            "android.permission.BIND_PRINT_SERVICE", "android.permission.BIND_PRINT_RECOMMENDATION_SERVICE",
            "android.permission.READ_PRINT_SERVICES", "android.permission.READ_PRINT_SERVICE_RECOMMENDATIONS",
            "android.permission.BIND_NFC_SERVICE", "android.permission.BIND_PRINT_SPOOLER_SERVICE",
            "android.permission.BIND_COMPANION_DEVICE_MANAGER_SERVICE",
            "android.permission.BIND_RUNTIME_PERMISSION_PRESENTER_SERVICE",
            "android.permission.BIND_TEXT_SERVICE", "android.permission.BIND_ATTENTION_SERVICE",
            "android.permission.BIND_VPN_SERVICE", "android.permission.BIND_WALLPAPER",
            "android.permission.BIND_VOICE_INTERACTION", "android.permission.BIND_AUTOFILL_SERVICE",
            "android.permission.BIND_AUTOFILL",
            "android.permission.BIND_AUTOFILL_FIELD_CLASSIFICATION_SERVICE",
            "android.permission.BIND_TEXTCLASSIFIER_SERVICE",
            "android.permission.BIND_CONTENT_CAPTURE_SERVICE",
            "android.permission.BIND_CONTENT_SUGGESTIONS_SERVICE",
            "android.permission.BIND_AUGMENTED_AUTOFILL_SERVICE",
            "android.permission.MANAGE_VOICE_KEYPHRASES", "android.permission.BIND_REMOTE_DISPLAY",
            "android.permission.BIND_TV_INPUT", "android.permission.BIND_FINANCIAL_SMS_SERVICE",
            "android.permission.BIND_TV_REMOTE_SERVICE", "android.permission.TV_VIRTUAL_REMOTE_CONTROLLER",
            "android.permission.CHANGE_HDMI_CEC_ACTIVE_SOURCE", "android.permission.MODIFY_PARENTAL_CONTROLS",
            "android.permission.READ_CONTENT_RATING_SYSTEMS", "android.permission.NOTIFY_TV_INPUTS",
            "android.permission.BIND_ROUTE_PROVIDER", "android.permission.BIND_DEVICE_ADMIN",
            "android.permission.MANAGE_DEVICE_ADMINS", "android.permission.RESET_PASSWORD",
            "android.permission.LOCK_DEVICE", "android.permission.SET_ORIENTATION",
            "android.permission.SET_POINTER_SPEED", "android.permission.SET_INPUT_CALIBRATION",
            "android.permission.SET_KEYBOARD_LAYOUT", "android.permission.TABLET_MODE",
            "android.permission.REQUEST_INSTALL_PACKAGES", "android.permission.REQUEST_DELETE_PACKAGES",
            "android.permission.INSTALL_PACKAGES", "android.permission.INSTALL_SELF_UPDATES",
            "android.permission.INSTALL_PACKAGE_UPDATES", "com.android.permission.INSTALL_EXISTING_PACKAGES",
            "android.permission.CLEAR_APP_USER_DATA", "android.permission.GET_APP_GRANTED_URI_PERMISSIONS",
            "android.permission.CLEAR_APP_GRANTED_URI_PERMISSIONS",
            "android.permission.MANAGE_SCOPED_ACCESS_DIRECTORY_PERMISSIONS",
            "android.permission.FORCE_PERSISTABLE_URI_PERMISSIONS", "android.permission.DELETE_CACHE_FILES",
            "android.permission.INTERNAL_DELETE_CACHE_FILES", "android.permission.DELETE_PACKAGES",
            "android.permission.MOVE_PACKAGE", "android.permission.CHANGE_COMPONENT_ENABLED_STATE",
            "android.permission.GRANT_RUNTIME_PERMISSIONS",
            "android.permission.INSTALL_GRANT_RUNTIME_PERMISSIONS",
            "android.permission.REVOKE_RUNTIME_PERMISSIONS", "android.permission.GET_RUNTIME_PERMISSIONS",
            "android.permission.ADJUST_RUNTIME_PERMISSIONS_POLICY",
            "android.permission.WHITELIST_RESTRICTED_PERMISSIONS",
            "android.permission.OBSERVE_GRANT_REVOKE_PERMISSIONS", "android.permission.MANAGE_ROLE_HOLDERS",
            "android.permission.OBSERVE_ROLE_HOLDERS", "android.permission.ACCESS_SURFACE_FLINGER",
            "android.permission.READ_FRAME_BUFFER", "android.permission.ACCESS_INPUT_FLINGER",
            "android.permission.DISABLE_INPUT_DEVICE", "android.permission.CONFIGURE_WIFI_DISPLAY",
            "android.permission.CONTROL_WIFI_DISPLAY", "android.permission.CONFIGURE_DISPLAY_COLOR_MODE",
            "android.permission.CONTROL_DISPLAY_SATURATION",
            "android.permission.CONTROL_DISPLAY_COLOR_TRANSFORMS",
            "android.permission.BRIGHTNESS_SLIDER_USAGE", "android.permission.ACCESS_AMBIENT_LIGHT_STATS",
            "android.permission.CONFIGURE_DISPLAY_BRIGHTNESS",
            "android.permission.CONTROL_DISPLAY_BRIGHTNESS", "android.permission.CONTROL_VPN",
            "android.permission.CONTROL_ALWAYS_ON_VPN", "android.permission.CAPTURE_AUDIO_OUTPUT",
            "android.permission.CAPTURE_MEDIA_OUTPUT", "android.permission.CAPTURE_AUDIO_HOTWORD",
            "android.permission.MODIFY_AUDIO_ROUTING", "android.permission.MODIFY_DEFAULT_AUDIO_EFFECTS",
            "android.permission.REMOTE_DISPLAY_PROVIDER", "android.permission.CAPTURE_VIDEO_OUTPUT",
            "android.permission.CAPTURE_SECURE_VIDEO_OUTPUT", "android.permission.MEDIA_CONTENT_CONTROL",
            "android.permission.SET_VOLUME_KEY_LONG_PRESS_LISTENER",
            "android.permission.SET_MEDIA_KEY_LISTENER", "android.permission.BRICK",
            "android.permission.REBOOT", "android.permission.DEVICE_POWER", "android.permission.POWER_SAVER",
            "android.permission.USER_ACTIVITY", "android.permission.NET_TUNNELING",
            "android.permission.FACTORY_TEST", "android.permission.BROADCAST_PACKAGE_REMOVED",
            "android.permission.BROADCAST_SMS", "android.permission.BROADCAST_WAP_PUSH",
            "android.permission.BROADCAST_NETWORK_PRIVILEGED", "android.permission.MASTER_CLEAR",
            "android.permission.CALL_PRIVILEGED", "android.permission.PERFORM_CDMA_PROVISIONING",
            "android.permission.PERFORM_SIM_ACTIVATION", "android.permission.CONTROL_LOCATION_UPDATES",
            "android.permission.ACCESS_CHECKIN_PROPERTIES", "android.permission.PACKAGE_USAGE_STATS",
            "android.permission.OBSERVE_APP_USAGE", "android.permission.CHANGE_APP_IDLE_STATE",
            "android.permission.CHANGE_DEVICE_IDLE_TEMP_WHITELIST",
            "android.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", "android.permission.BATTERY_STATS",
            "android.permission.STATSCOMPANION", "android.permission.BACKUP",
            "android.permission.RECOVER_KEYSTORE", "android.permission.CONFIRM_FULL_BACKUP",
            "android.permission.BIND_REMOTEVIEWS", "android.permission.BIND_APPWIDGET",
            "android.permission.MANAGE_SLICE_PERMISSIONS", "android.permission.BIND_KEYGUARD_APPWIDGET",
            "android.permission.MODIFY_APPWIDGET_BIND_PERMISSIONS",
            "android.permission.CHANGE_BACKGROUND_DATA_SETTING", "android.permission.GLOBAL_SEARCH",
            "android.permission.GLOBAL_SEARCH_CONTROL", "android.permission.READ_SEARCH_INDEXABLES",
            "android.permission.BIND_SETTINGS_SUGGESTIONS_SERVICE",
            "android.permission.WRITE_SETTINGS_HOMEPAGE_DATA", "android.permission.SET_WALLPAPER_COMPONENT",
            "android.permission.READ_DREAM_STATE", "android.permission.WRITE_DREAM_STATE",
            "android.permission.ACCESS_CACHE_FILESYSTEM", "android.permission.COPY_PROTECTED_DATA",
            "android.permission.CRYPT_KEEPER", "android.permission.READ_NETWORK_USAGE_HISTORY",
            "android.permission.MANAGE_NETWORK_POLICY", "android.permission.MODIFY_NETWORK_ACCOUNTING",
            "android.permission.MANAGE_SUBSCRIPTION_PLANS",
            "android.intent.category.MASTER_CLEAR.permission.C2D_MESSAGE",
            "android.permission.PACKAGE_VERIFICATION_AGENT", "android.permission.BIND_PACKAGE_VERIFIER",
            "android.permission.PACKAGE_ROLLBACK_AGENT", "android.permission.MANAGE_ROLLBACKS",
            "android.permission.TEST_MANAGE_ROLLBACKS", "android.permission.SET_HARMFUL_APP_WARNINGS",
            "android.permission.INTENT_FILTER_VERIFICATION_AGENT",
            "android.permission.BIND_INTENT_FILTER_VERIFIER", "android.permission.SERIAL_PORT",
            "android.permission.ACCESS_CONTENT_PROVIDERS_EXTERNALLY", "android.permission.UPDATE_LOCK",
            "android.permission.REQUEST_NOTIFICATION_ASSISTANT_SERVICE",
            "android.permission.ACCESS_NOTIFICATIONS", "android.permission.ACCESS_NOTIFICATION_POLICY",
            "android.permission.MANAGE_NOTIFICATIONS", "android.permission.USE_COLORIZED_NOTIFICATIONS",
            "android.permission.ACCESS_KEYGUARD_SECURE_STORAGE", "android.permission.MANAGE_FINGERPRINT",
            "android.permission.RESET_FINGERPRINT_LOCKOUT", "android.permission.MANAGE_BIOMETRIC",
            "android.permission.USE_BIOMETRIC_INTERNAL", "android.permission.MANAGE_BIOMETRIC_DIALOG",
            "android.permission.RESET_FACE_LOCKOUT", "android.permission.CONTROL_KEYGUARD",
            "android.permission.CONTROL_KEYGUARD_SECURE_NOTIFICATIONS", "android.permission.TRUST_LISTENER",
            "android.permission.PROVIDE_TRUST_AGENT", "android.permission.SHOW_KEYGUARD_MESSAGE",
            "android.permission.LAUNCH_TRUST_AGENT_SETTINGS", "android.permission.BIND_TRUST_AGENT",
            "android.permission.BIND_NOTIFICATION_LISTENER_SERVICE",
            "android.permission.BIND_NOTIFICATION_ASSISTANT_SERVICE",
            "android.permission.BIND_CHOOSER_TARGET_SERVICE",
            "android.permission.PROVIDE_RESOLVER_RANKER_SERVICE",
            "android.permission.BIND_RESOLVER_RANKER_SERVICE",
            "android.permission.BIND_CONDITION_PROVIDER_SERVICE", "android.permission.BIND_DREAM_SERVICE",
            "android.permission.BIND_CACHE_QUOTA_SERVICE", "android.permission.INVOKE_CARRIER_SETUP",
            "android.permission.ACCESS_NETWORK_CONDITIONS", "android.permission.ACCESS_DRM_CERTIFICATES",
            "android.permission.MANAGE_MEDIA_PROJECTION", "android.permission.READ_INSTALL_SESSIONS",
            "android.permission.REMOVE_DRM_CERTIFICATES", "android.permission.BIND_CARRIER_MESSAGING_SERVICE",
            "android.permission.ACCESS_VOICE_INTERACTION_SERVICE", "android.permission.BIND_CARRIER_SERVICES",
            "android.permission.START_VIEW_PERMISSION_USAGE",
            "android.permission.QUERY_DO_NOT_ASK_CREDENTIALS_ON_BOOT", "android.permission.KILL_UID",
            "android.permission.LOCAL_MAC_ADDRESS", "android.permission.PEERS_MAC_ADDRESS",
            "android.permission.DISPATCH_NFC_MESSAGE", "android.permission.MODIFY_DAY_NIGHT_MODE",
            "android.permission.ACCESS_INSTANT_APPS", "android.permission.VIEW_INSTANT_APPS",
            "android.permission.MANAGE_BIND_INSTANT_SERVICE",
            "android.permission.RECEIVE_MEDIA_RESOURCE_USAGE", "android.permission.MANAGE_SOUND_TRIGGER",
            "android.permission.BIND_SOUND_TRIGGER_DETECTION_SERVICE",
            "android.permission.DISPATCH_PROVISIONING_MESSAGE", "android.permission.READ_BLOCKED_NUMBERS",
            "android.permission.WRITE_BLOCKED_NUMBERS", "android.permission.BIND_VR_LISTENER_SERVICE",
            "android.permission.RESTRICTED_VR_ACCESS", "android.permission.ACCESS_VR_MANAGER",
            "android.permission.ACCESS_VR_STATE", "android.permission.UPDATE_LOCK_TASK_PACKAGES",
            "android.permission.SUBSTITUTE_NOTIFICATION_APP_NAME",
            "android.permission.NOTIFICATION_DURING_SETUP", "android.permission.MANAGE_AUTO_FILL",
            "android.permission.MANAGE_CONTENT_CAPTURE", "android.permission.MANAGE_CONTENT_SUGGESTIONS",
            "android.permission.MANAGE_APP_PREDICTIONS", "android.permission.MODIFY_THEME_OVERLAY",
            "android.permission.INSTANT_APP_FOREGROUND_SERVICE", "android.permission.FOREGROUND_SERVICE",
            "android.permission.ACCESS_SHORTCUTS", "android.permission.UNLIMITED_SHORTCUTS_API_CALLS",
            "android.permission.READ_RUNTIME_PROFILES", "android.permission.MANAGE_AUDIO_POLICY",
            "android.permission.MODIFY_QUIET_MODE", "android.permission.MANAGE_CAMERA",
            "android.permission.CONTROL_REMOTE_APP_TRANSITION_ANIMATIONS", "android.permission.WATCH_APPOPS",
            "android.permission.OPEN_APP_OPEN_BY_DEFAULT_SETTINGS",
            "android.permission.DISABLE_HIDDEN_API_CHECKS", "android.permission.MONITOR_DEFAULT_SMS_PACKAGE",
            "android.permission.BIND_CARRIER_MESSAGING_CLIENT_SERVICE",
            "android.permission.BIND_EXPLICIT_HEALTH_CHECK_SERVICE", "android.permission.MANAGE_APPOPS",
            "android.permission.READ_CLIPBOARD_IN_BACKGROUND", "android.permission.MANAGE_ACCESSIBILITY",
            "android.permission.GRANT_PROFILE_OWNER_DEVICE_IDS_ACCESS",
            "android.permission.SMS_FINANCIAL_TRANSACTIONS", "android.permission.USE_FULL_SCREEN_INTENT",
            "android.permission.SEND_DEVICE_CUSTOMIZATION_READY",
            "android.permission.RECEIVE_DEVICE_CUSTOMIZATION_READY", "android.permission.AMBIENT_WALLPAPER",
            "android.permission.MANAGE_SENSOR_PRIVACY", "android.permission.REVIEW_ACCESSIBILITY_SERVICES",
            "android.permission.SUBSTITUTE_SHARE_TARGET_APP_NAME_AND_ICON",
            "android.permission.ACCESS_SHARED_LIBRARIES", "android.permission.MONITOR_INPUT"
    };
}
