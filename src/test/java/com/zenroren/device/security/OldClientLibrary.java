package com.zenroren.device.security;

import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/** The Play services client library of an app built against a version older than 11200000. */
@Implements(GoogleApiAvailability.class)
public class OldClientLibrary {
    @Implementation
    protected static void __staticInitializer__() {
        Shadow.directInitialize(GoogleApiAvailability.class);
        ReflectionHelpers.setStaticField(GoogleApiAvailability.class, "GOOGLE_PLAY_SERVICES_VERSION_CODE", 11000000);
    }
}
