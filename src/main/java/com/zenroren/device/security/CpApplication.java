package com.zenroren.device.security;

import android.app.Application;

/**
 * The application class. entitlement is read by the distracted-driving code.
 */
public class CpApplication extends Application {
    public static int entitlement;
}
