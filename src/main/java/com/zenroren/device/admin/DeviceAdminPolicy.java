package com.zenroren.device.admin;

import android.app.admin.DeviceAdminReceiver;
import android.content.ComponentName;
import android.content.Context;

/**
 * The app's device administrator. Its policies are listed in res/xml/device_admin.xml.
 */
public class DeviceAdminPolicy extends DeviceAdminReceiver {
    public static ComponentName getComponentName(Context context) {
        return new ComponentName(context.getApplicationContext(), DeviceAdminPolicy.class);
    }
}
