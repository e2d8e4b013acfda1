/*
 * Entry screen for the device agent. onCreate routes by device state: an unprovisioned device goes
 * to GetProvisioningMode, an inactive admin goes to SetupMDM (unless EnableDeviceAdmin is "0"),
 * and an unenrolled device goes to EnrollPage. Only an enrolled device gets the main menu, the
 * status labels and a first-launch call to startBackgroundServices. onResume refreshes the name
 * labels and the camera controls from the default shared preferences and the DevicePolicyManager
 * camera state. onCameraSwitchClicked changes the camera policy, then restarts the activity so
 * that state is drawn again.
 */
package com.zenroren.device.security;

import android.Manifest;
import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.widget.HeartbeatManager;

import agent.task.AgentTask;
import agent.task.PolicyEnforcer;
import agent.task.ProvisionExceptionHandler;

import app.agentutil.PackageUtils;
import app.agentutil.DeviceUtils3;
import app.agentutil.DeviceUtils2;
import app.enrollment.MainMenuClickListener;
import app.integrity.AgentLogger;
import app.location.LocationPolicyEnforcer;

import com.zenroren.device.admin.DeviceAdminPolicy;
import com.zenroren.device.admin.DeviceAdminService;
import com.zenroren.device.admin.GetProvisioningMode;
import com.zenroren.device.admin.SetupMDM;
import com.zenroren.device.agent.CustomerIdProvider;
import com.zenroren.device.utils.UIUTils;

import location.LocationHelper;

import admin.DeviceAdminHelper;

import androidx.core.content.ContextCompat;

public class MainPage extends Activity {
    /**
     * Starts the agent's background work. `trigger` is passed to the location policy as the trigger
     * label, for example "AppLaunch". Any failure is caught and reported through an AgentTask, so
     * the calling lifecycle method never sees the exception.
     */
    public static void startBackgroundServices(Context context, String trigger) {
        try {
            AgentLogger.writeLog(context, "Agent is running.");
            // DeviceAdminService is started only on API 26 and above. Older versions skip it but
            // still set the heartbeat alarm and run the location policy.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                DeviceUtils3.startServiceIfNotRunning(context, DeviceAdminService.class);
            }
            HeartbeatManager.setHeartbeatAlarm(context, true);
            // An exception from the service start or the alarm setup skips this step and goes
            // straight to the catch block.
            new LocationPolicyEnforcer(context).enforcePolicy(null, trigger);
            return;
        }
        catch (Throwable throwable) {
            throwable.printStackTrace();
            // The report carries two strings: the formatted error message and the full stack trace
            // text.
            new AgentTask(new PolicyEnforcer(context, false), 1).execute(new String[]{
                    androidx.concurrent.futures.ErrorLogger.formatError(throwable, new StringBuilder("StartBackgroundServices failed. error: ")),
                    DeviceUtils3.stackTraceToString(throwable)});
        }
    }

    /**
     * The group name is read from "ConsoleGroupName", then "groupname", then "". A blank or null
     * result is replaced by CustomerIdProvider's default group. A "ConsoleGroupName" that exists
     * but is blank does not fall back to "groupname"; it goes straight to the default. Example: no
     * "ConsoleGroupName" and "groupname" = "Sales" shows "[Sales]". onCreate and every onResume
     * call this, so preference changes appear when the screen returns.
     */
    public final void updateNameLabels() {
        String displayName = CustomerIdProvider.getDisplayName(this);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String groupName = preferences.getString("ConsoleGroupName", preferences.getString("groupname", ""));
        if (groupName == null || groupName.trim().isEmpty()) {
            groupName = CustomerIdProvider.getDefaultGroupName(this);
        }
        ((TextView)this.findViewById(R.id.displayName)).setText(displayName);
        ((TextView)this.findViewById(R.id.groupName)).setText("[" + groupName + "]");
    }

    /**
     * The toggle is checked while the camera is disabled (see onResume), and isChecked already
     * holds the new state. So checked here means the user asked to turn the camera off.
     */
    public void onCameraSwitchClicked(View view) {
        ToggleButton toggleButton = (ToggleButton)view;
        if (toggleButton.isChecked()) {
            AgentLogger.writeLog(this, "User is trying to turn-off camera.");
            PolicyEnforcer policyEnforcer = new PolicyEnforcer(this, false);
            // Applies the camera policy with both flags false, then sends "0" to the server.
            policyEnforcer.setCameraPolicy(false, false);
            policyEnforcer.updateServerCameraPolicy("0");
        } else {
            AgentLogger.writeLog(this, "User is trying to turn-on camera.");
            // Turning the camera on is refused while "geofence-inside-region" is true. A missing
            // key counts as outside the region.
            if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("geofence-inside-region", false)) {
                AgentLogger.writeLog(this, "Inside the restricted area.");
                String string = "Sorry! You are inside the restricted area.";
                UIUTils.showMessageDialog(this, string, "Okay");
                // The click already unchecked the toggle, so this puts it back. The early return
                // also skips the activity restart below.
                toggleButton.setChecked(true);
                AgentLogger.writeLog(this, "Manual camera turn-on by user is blocked. [Latitude=" + LocationHelper.getLatitude(this) + ", Longitude=" + LocationHelper.getLongitude(this) + "]");
                return;
            }
            String string = "Not inside the restricted area.";
            AgentLogger.writeLog(this, string);
            new PolicyEnforcer(this, false).handlePolicyCommand("DisableCamera", false);
        }
        // Relaunches the same intent so onCreate and onResume redraw the camera icon and switch
        // from the new policy. The new instance gets a null saved-state bundle, so
        // startBackgroundServices runs again with "AppLaunch".
        Intent intent = this.getIntent();
        this.finish();
        this.startActivity(intent);
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.setTitle(R.string.screen_title);
        this.setContentView(R.layout.mainpage);
        // Replaces the process-wide default handler, so from here on an uncaught exception on any
        // thread goes to ProvisionExceptionHandler.
        Thread.setDefaultUncaughtExceptionHandler(new ProvisionExceptionHandler(this));
        SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        // DEVICE_PROVISIONED is nonzero once system setup has completed. Either that or
        // DeviceAdminHelper.isProvisioned is enough to continue; otherwise the last lines open
        // GetProvisioningMode.
        if (Settings.Global.getInt(this.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 0) != 0 || DeviceAdminHelper.isProvisioned(this)) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            String version = "";
            // A missing "EnableDeviceAdmin" reads as "" and still requires an active admin. Only
            // the exact value "0" skips this check.
            if (!preferences.getString("EnableDeviceAdmin", "").equals("0") && !DeviceAdminHelper.isAdminActive(this)) {
                Log.d("MainPage", "The MDM is not active, launching setup");
                this.startActivity(new Intent(this, SetupMDM.class));
                // Calling finish after each redirect removes this screen from the back stack, and
                // the return skips the menu setup.
                this.finish();
                return;
            }
            if (DeviceAdminHelper.isDeviceOwner(this) || DeviceAdminHelper.isProfileOwner(this)) {
                DeviceUtils3.autoGrantPermissions(this, this.getPackageName());
                // The self-grant below is tried only on devices with telephony where
                // READ_PHONE_STATE is still missing after autoGrantPermissions.
                if (DeviceUtils2.hasTelephony(this)
                        && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED
                        && DeviceUtils2.hasTelephony(this)) {
                    DevicePolicyManager policyManager = (DevicePolicyManager)this.getSystemService(Context.DEVICE_POLICY_SERVICE);
                    if (policyManager != null) {
                        String packageName = this.getPackageName();
                        boolean deviceOwnerApp = policyManager.isDeviceOwnerApp(packageName);
                        boolean profileOwnerApp = policyManager.isProfileOwnerApp(packageName);
                        // A device or profile owner can grant the permission to itself
                        if (deviceOwnerApp || profileOwnerApp) {
                            ComponentName adminComponent = new ComponentName(this, DeviceAdminPolicy.class);
                            try {
                                // The recheck only logs whether the grant took effect. A
                                // SecurityException is logged and startup continues without the
                                // permission.
                                policyManager.setPermissionGrantState(adminComponent, packageName, Manifest.permission.READ_PHONE_STATE, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
                                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                                    Log.w("PermissionUtil", "READ_PHONE_STATE still not granted after DPM request.");
                                } else {
                                    Log.i("PermissionUtil", "READ_PHONE_STATE granted via DPM.");
                                }
                            }
                            catch (SecurityException securityException) {
                                Log.e("PermissionUtil", "Not DO/PO or admin not active; cannot grant via DPM.", securityException);
                            }
                        }
                    }
                }
            }
            // Enrollment is checked after the admin and permission steps, so those steps run even
            // on a device that is then sent to EnrollPage.
            if (!appPreferences.getBoolean("enrolled", false)) {
                this.startActivity(new Intent(this, EnrollPage.class));
                this.finish();
                return;
            }
            // The seven controls that follow share MainMenuClickListener, each with its own index
            // from 0 to 6.
            Log.d("MainPage", "MDM app started, mode:".concat(DeviceAdminHelper.getMdmMode(this)));
            ((Button)this.findViewById(R.id.VirusScanButton)).setOnClickListener(new MainMenuClickListener(this, 0));
            ((Button)this.findViewById(R.id.DeviceInfoButton)).setOnClickListener(new MainMenuClickListener(this, 1));
            ((Button)this.findViewById(R.id.ActivityLogButton)).setOnClickListener(new MainMenuClickListener(this, 2));
            ((Button)this.findViewById(R.id.DisableMDMButton)).setOnClickListener(new MainMenuClickListener(this, 3));
            ((Button)this.findViewById(R.id.UpdateNowButton)).setOnClickListener(new MainMenuClickListener(this, 4));
            ((Button)this.findViewById(R.id.SSLAuthButton)).setOnClickListener(new MainMenuClickListener(this, 5));
            ((TextView)this.findViewById(R.id.accepted_eula_Link)).setOnClickListener(new MainMenuClickListener(this, 6));
            this.updateNameLabels();
            ((TextView)this.findViewById(R.id.mdmtype)).setText("MDM Type: ".concat(DeviceAdminHelper.getMdmMode(this)));
            TextView versionView = (TextView)this.findViewById(R.id.buildVersion);
            String packageName = this.getPackageName();
            try {
                // If the lookup throws, version keeps its initial "" and the label reads "Version:
                // ".
                version = this.getPackageManager().getPackageInfo(packageName, 0).versionName;
            }
            catch (PackageManager.NameNotFoundException nameNotFoundException) {
                Log.e("AppInfoHelper", "Error getting app version: ", nameNotFoundException);
            }
            versionView.setText("Version: " + version);
            // The EULA link is hidden when there is no EULA text.
            if (PackageUtils.readEulaText(this).isEmpty()) {
                this.findViewById(R.id.accepted_eula_Link).setVisibility(View.GONE);
            }
            // bundle is null only on a fresh creation, not when the activity is recreated from
            // saved state, for example after a rotation. So background services start once per
            // launch rather than on each recreation.
            if (bundle == null) {
                MainPage.startBackgroundServices(this, "AppLaunch");
            }
            return;
        }
        this.startActivity(new Intent(this, GetProvisioningMode.class));
        this.finish();
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The About item uses id 2, which onOptionsItemSelected compares against; both numbers
        // must change together.
        menu.add(0, 2, 0, R.string.menu_about).setIcon(R.drawable.icon).setAlphabeticShortcut('A');
        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() != 2) return super.onOptionsItemSelected(menuItem);
        this.startActivity(new Intent(this, About.class));
        return true;
    }

    @Override
    public final void onResume() {
        super.onResume();
        this.updateNameLabels();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // "geofence-camera-policy" chooses between the logo and the camera icon plus switch.
        // Exactly one of the two is visible.
        if (preferences.getBoolean("geofence-camera-policy", false)) {
            this.findViewById(R.id.logo).setVisibility(View.GONE);
            this.findViewById(R.id.camera_icon).setVisibility(View.VISIBLE);
            this.findViewById(R.id.camera_switch).setVisibility(View.VISIBLE);
        } else {
            this.findViewById(R.id.logo).setVisibility(View.VISIBLE);
            this.findViewById(R.id.camera_icon).setVisibility(View.GONE);
            this.findViewById(R.id.camera_switch).setVisibility(View.GONE);
        }
        ImageView cameraIcon = (ImageView)this.findViewById(R.id.camera_icon);
        ToggleButton cameraSwitch = (ToggleButton)this.findViewById(R.id.camera_switch);
        ComponentName componentName = new ComponentName(this, DeviceAdminPolicy.class);
        // The icon and switch follow the live DevicePolicyManager state for this admin rather than
        // a stored preference.
        if (((DevicePolicyManager)this.getSystemService(Context.DEVICE_POLICY_SERVICE)).getCameraDisabled(componentName)) {
            cameraIcon.setImageResource(R.drawable.camera_off);
            cameraSwitch.setChecked(true);
        } else {
            cameraIcon.setImageResource(R.drawable.camera_on);
            cameraSwitch.setChecked(false);
        }
        boolean sslAuthEnabled = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("EnableSSLAuth", false);
        // The SSL authentication button is shown only when "EnableSSLAuth" is true. A missing key
        // counts as false.
        this.findViewById(R.id.SSLAuthButton).setVisibility(!sslAuthEnabled ? View.GONE : View.VISIBLE);
    }
}
