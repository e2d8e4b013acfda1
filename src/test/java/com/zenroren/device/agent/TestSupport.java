package com.zenroren.device.agent;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.WallpaperManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PermissionInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Looper;

import agentservice.AgentServiceStandIn;

import com.zenroren.device.admin.DeviceAdminPolicy;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * What the receiver, scanner and screen tests share:
 * waiting for the app's background work, and the local activity log.
 */
public final class TestSupport {
    /**
     * Robolectric 4.18.1's own WallpaperManager shadow names a class that SDK 35 lacks, so the
     * device report's wallpaper line throws NoClassDefFoundError on this host and the report stops
     * there (and the class stays broken for every later test); robolectric.properties puts this
     * one in its place for all tests.
     */
    @Implements(WallpaperManager.class)
    public static class HostWallpaperManager {
        @Implementation
        protected static WallpaperManager getInstance(Context context) {
            return Shadow.newInstanceOf(WallpaperManager.class);
        }

        @Implementation
        protected int getDesiredMinimumWidth() {
            return 480;
        }

        @Implementation
        protected int getDesiredMinimumHeight() {
            return 800;
        }

        /** The last image set as wallpaper (a copy: the app recycles its bitmap). */
        public static Bitmap wallpaper;

        @Implementation
        protected int setBitmap(Bitmap bitmap, Rect visibleCropHint, boolean allowBackup, int which) {
            wallpaper = bitmap.copy(bitmap.getConfig(), false);
            return 1;
        }

        @Implementation
        protected void suggestDesiredDimensions(int width, int height) {
        }
    }

    /**
     * Runs what is due on the main thread (broadcasts are delivered there), waits for the
     * background tasks started so far (AsyncTask runs them one after another) and runs what they post.
     */
    public static void drainBackground() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        done.await(15, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The event data of the UploadEvent calls received so far, oldest first. */
    public static List<String> events(AgentServiceStandIn server) {
        List<String> events = new ArrayList<>();
        for (AgentServiceStandIn.Call call : server.calls("UploadEvent")) {
            events.add(call.params.get("eventtype") + ": " + call.params.get("eventdata"));
        }
        return events;
    }

    /** Stores one policy value in tbPolicy, as the server's policy download does. */
    public static void putPolicy(Context context, String section, String key, String value) {
        PolicyDbHelper helper = new PolicyDbHelper(context);
        ContentValues row = new ContentValues();
        row.put("category", section);
        row.put("name", key);
        row.put("value", value);
        helper.getWritableDatabase().insert("tbPolicy", null, row);
        helper.close();
    }

    /** Makes the agent's admin active and the device owner; returns the admin. */
    public static ComponentName becomeDeviceOwner(Context context) {
        ComponentName admin = new ComponentName(context, DeviceAdminPolicy.class);
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setActiveAdmin(admin);
        shadowOf(dpm).setDeviceOwner(admin);
        return admin;
    }

    /** Installs an app with a launcher activity (Main) that asks for the camera, not yet granted. */
    public static void installApp(Context context, String packageName, String label) {
        PackageInfo app = new PackageInfo();
        app.packageName = packageName;
        app.versionName = "2.1";
        app.requestedPermissions = new String[]{Manifest.permission.CAMERA};
        app.requestedPermissionsFlags = new int[]{0};
        app.applicationInfo = new ApplicationInfo();
        app.applicationInfo.packageName = packageName;
        app.applicationInfo.nonLocalizedLabel = label;
        app.applicationInfo.targetSdkVersion = 33;
        app.applicationInfo.sourceDir = "/data/app/" + packageName + "/base.apk";
        ShadowPackageManager packages = shadowOf(context.getPackageManager());
        packages.installPackage(app);
        PermissionInfo camera = new PermissionInfo();
        camera.name = Manifest.permission.CAMERA;
        camera.protectionLevel = PermissionInfo.PROTECTION_DANGEROUS;
        packages.addPermissionInfo(camera);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = packageName;
        launcher.activityInfo.name = packageName + ".Main";
        packages.addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName), launcher);
    }

    /** The activity log's entries, oldest first. */
    public static List<String> activityLog(Context context) {
        List<String> log = new ArrayList<>();
        PolicyDbHelper helper = new PolicyDbHelper(context, "log", null, 2, 1);
        try (Cursor cursor = helper.getReadableDatabase().query("event_log", null, null, null, null, null, "_id")) {
            while (cursor.moveToNext()) {
                log.add(cursor.getString(cursor.getColumnIndex("log_text")));
            }
        } finally {
            helper.close();
        }
        return log;
    }

    /** A host content provider that answers what a test overrides (query); the rest does nothing. */
    public abstract static class QueryOnlyProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
