package com.zenroren.device.admin;

/**
 * The device policy controller's service that Android binds (API 26+) to keep the admin app's
 * process alive; MainPage.startBackgroundServices starts it too. Declared in the manifest with
 * BIND_DEVICE_ADMIN and the DEVICE_ADMIN_SERVICE action.
 */
public class DeviceAdminService extends android.app.admin.DeviceAdminService {
}
