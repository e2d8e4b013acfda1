package app.agentutil;

/**
 * Wi-Fi security kinds, where WPA_WPA2 covers networks offering both.
 */
public enum WifiSecurityType {
    UNKNOWN,
    WPA,
    WPA2,
    WPA_WPA2
}
