/*
 * Watches package install and removal broadcasts on an enrolled device and reports them to the
 * management server. onReceive drops events for excluded apps and for installs of apps with no
 * launch entry point. For a kept install it may auto-grant runtime permissions, then queues an
 * UploadTask and writes an AgentLogger entry. For a real uninstall it records either an uninstall
 * or a hidden app. It then calls reportPackageEvent, which gathers app details and hands them to
 * InstallInfoUploadTask, whose background thread runs the blocking SOAP call in uploadInstallApp.
 */
package com.zenroren.device.agent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import admin.DeviceAdminHelper;

import agent.task.PolicyEnforcer;

import app.agentutil.DeviceUtils3;
import app.agentutil.PackageUtils;
import app.agentutil.UploadTask;
import app.common.PolicyStore;
import common.device.app.util.AppUtils;
import app.integrity.AgentLogger;

import com.zenroren.device.admin.DeviceAdminPolicy;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpsTransportSE;

import java.io.File;

public class PkgInstallUninstallReceiver extends BroadcastReceiver {

    /**
     * Tag for the debug lines that both the receiver and its inner upload task write.
     */
    public String logTag = "PkgMonitor";

    /**
     * Set at the start of each onReceive and read later by reportPackageEvent and
     * uploadInstallApp, so those need onReceive to have run on this instance first.
     */
    public Context context;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;

        Log.d(logTag, "Package Monitor: " + intent.getAction());

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing key reads as false, so nothing is reported until enrollment has stored true.
        if(!sharedPreferences.getBoolean("enrolled", false)){
            return;
        }

        // data string has the form "package:<name>"
        String packageName = intent.getDataString().substring(8);
        // Keeps the text after the last dot, e.g. "android.intent.action.PACKAGE_ADDED" gives
        // "PACKAGE_ADDED".
        String action = intent.getAction().substring(intent.getAction().lastIndexOf('.')+1);

        boolean isExcludedApp = AppUtils.isExcludedApp(context, packageName);
        // True only when the package has a launcher entry; an install without one falls through to
        // the final else and is not reported.
        boolean isValidApp = (context.getPackageManager().getLaunchIntentForPackage(packageName) != null);

        if(isExcludedApp) {
            return;
        }

        // The supervisor package named below skips permission granting only; its install is still
        // uploaded and reported.
        if(isValidApp && action.equals("PACKAGE_ADDED")) {
            if( DeviceAdminHelper.isDeviceOrProfileOwner(context)
                    && !AppUtils.isExcludedApp(context, packageName)
                    && packageName.compareToIgnoreCase("com.google.android.instantapps.supervisor") != 0) {
                // A missing policy value is an empty string, and parseInt throws on it; the catch
                // below then swallows that and no permissions are granted.
                try {

                    String setPermissionPolicy = new PolicyStore(context).getString("Permission Policy", "setPermissionPolicy");
                    // set runtime permission options
                    if ( Integer.parseInt(setPermissionPolicy) == 1) {
                        Log.d("AfwAppInstallation","Granting run time permissions to app: " + packageName);
                        DeviceUtils3.autoGrantPermissions(context, packageName);
                    }
                } catch ( Throwable e) {
                    Log.e("AfwAppInstallation", "Failed to grant permission to app: " + packageName + ", Error:" + e.getMessage() );
                }
            }

            // Queued on every reported install, whether or not permissions were granted.
            new UploadTask(new PolicyEnforcer(context, false), 0).execute(new String[]{"InstalledApp", "4", "App: "+PackageUtils.getAppName(context, packageName)+" ["+packageName+"]"});
            AgentLogger.logUpload(context, "App Installed", PackageUtils.getAppName(context, packageName) + " [" + packageName + "]");
        }
        // The removal that an app update sends (EXTRA_REPLACING) is no uninstall.
        else if(action.equals("PACKAGE_REMOVED") && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
            // The default label, replaced below when the device or profile owner has hidden the
            // package.
            String event = "App Uninstalled";
            // An app that this admin hides is reported removed too.
            if (DeviceAdminHelper.isDeviceOrProfileOwner(context) && DeviceAdminHelper.getManager(context)
                    .isApplicationHidden(DeviceAdminPolicy.getComponentName(context), packageName)) {
                // A hidden app gets no UploadTask; only the AgentLogger entry and
                // reportPackageEvent below record it.
                event = "App Blacklisted";
            } else {
                new UploadTask(new PolicyEnforcer(context, false), 0).execute(new String[]{"UninstalledApp", "4", "App: "+packageName});
            }
            AgentLogger.logUpload(context, event, packageName);
        } else {
            // Any other action, including a removal that is part of an update, ends here with
            // nothing sent.
            return;
        }

        // Reached for reported installs and for all real removals, hidden ones included.
        reportPackageEvent( packageName, action);
    }

    /**
     * For removals every detail but the package name and action stays empty. For installs the
     * details come from the PackageManager; a lookup failure is only logged, so fields set before
     * it keep their values and the rest stay empty, and the upload still goes ahead.
     */
    public void reportPackageEvent( String packageName, String action) {

        String app_name = "";
        String app_version = "";
        boolean isSystemApp = false;
        String isSystemAppStr = "";
        String targetSdk = "";
        String appSize = "";

        if (action.equals("PACKAGE_REMOVED")) {

        } else {

            try {

                PackageManager packageManager = context.getPackageManager();

                // GET_UNINSTALLED_PACKAGES is used before API 24 and MATCH_UNINSTALLED_PACKAGES
                // from then on; both branches fill the same fields.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
                    if (applicationInfo != null) {
                        isSystemApp = (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 1;
                        // "1" marks a system app and "2" any other; the field stays empty if the
                        // lookup fails first.
                        isSystemAppStr = isSystemApp ? "1" : "2";
                        app_name = applicationInfo.loadLabel(packageManager).toString();
                        targetSdk = String.valueOf(applicationInfo.targetSdkVersion);
                        // Byte length of the base APK at sourceDir; File.length gives 0 when the
                        // file cannot be read.
                        appSize = String.valueOf(new File(applicationInfo.sourceDir).length());
                        PackageInfo pInfo = packageManager.getPackageInfo(applicationInfo.packageName, PackageManager.GET_META_DATA);
                        if (pInfo != null) {
                            app_version = pInfo.versionName;
                        }
                    }
                } else {
                    ApplicationInfo applicationInfo = packageManager.getApplicationInfo( packageName, PackageManager.MATCH_UNINSTALLED_PACKAGES);
                    if (applicationInfo != null) {
                        isSystemApp = (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 1;
                        isSystemAppStr = isSystemApp ? "1" : "2";
                        app_name = applicationInfo.loadLabel(packageManager).toString();
                        targetSdk = String.valueOf(applicationInfo.targetSdkVersion);
                        appSize = String.valueOf(new File(applicationInfo.sourceDir).length());
                        PackageInfo pInfo = packageManager.getPackageInfo(applicationInfo.packageName, PackageManager.GET_META_DATA);
                        if (pInfo != null) {
                            app_version = pInfo.versionName;
                        }
                    }
                }
            } catch (Throwable e){
                Log.e("collectUploadInstallApp", "Error=" + e.getMessage());
            }
        }

        InstallInfoUploadTask installInfoUploadTask = new InstallInfoUploadTask();
        // The order must match uploadInstallApp's parameters: name, package, version, type, target
        // SDK, size, action.
        installInfoUploadTask.execute(new String[]{app_name, packageName, app_version, isSystemAppStr, targetSdk, appSize, action});
    }

    public class InstallInfoUploadTask extends AsyncTask {

        @Override
        public Object doInBackground(Object[] params) {
            // execute received a String[], which arrives as this varargs array itself, so the cast
            // holds.
            String param[] = (String[]) params;
            Log.d(logTag, "uploading app installation info");
            // Runs the blocking network call off the main thread; onPostExecute then logs the
            // returned string on the main thread.
            return uploadInstallApp(param[0],param[1], param[2], param[3], param[4], param[5], param[6]);
        }

        @Override
        public void onPostExecute(Object o) {
            String result = (String)o;
            Log.d(logTag, "uploading app installation info completed. result = " + result);
        }
    }

    /**
     * Builds a SOAP 1.1 request holding the customer, agent and product ids and the seven app
     * fields, then posts it over HTTPS to the host, port and path from CustomerIdProvider. It
     * returns the UploadInstallAppResult property as text; any exception is logged and an empty
     * string comes back.
     */
    public final String uploadInstallApp(String name, String pkgname, String version, String type, String targetSdk, String size, String operation) {
        String result = "";
        try {
            SoapObject request = new SoapObject("http://tempuri.org/","UploadInstallApp");
            request.addProperty("custid", CustomerIdProvider.getCustomerId(context));
            request.addProperty("agentid", AgentUtils.getAgentId(context));
            CustomerIdProvider.getProductId();
            request.addProperty("productid", "YOUR-PRODUCT-ID");
            request.addProperty("name", name);
            request.addProperty("pkgname", pkgname);
            request.addProperty("version", version);
            request.addProperty("type", type);
            request.addProperty("targetsdk", targetSdk);
            request.addProperty("size", size);
            request.addProperty("operation", operation);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
            // Sends the request in the .NET encoding style that ksoap2 offers for such services.
            envelope.dotNet = true;
            envelope.bodyOut = request;
            new HttpsTransportSE(CustomerIdProvider.getServerHost(context), CustomerIdProvider.getServerPort(context), CustomerIdProvider.getServerPath(context), CustomerIdProvider.SERVICE_TIMEOUT)
                    .call("http://tempuri.org/IAgentService/UploadInstallApp", envelope);

            SoapObject response = (SoapObject) envelope.bodyIn;
            Log.d("UploadInstallApp", response.toString());
            // The result is read by name from the response body; a body without that property
            // throws into the catch below.
            result = response.getProperty("UploadInstallAppResult").toString();
        } catch (Throwable e) {
            Log.e("UploadInstallApp", e.toString());
        }
        return result;
    }
}
