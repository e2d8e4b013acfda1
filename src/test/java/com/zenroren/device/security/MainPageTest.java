package com.zenroren.device.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import agentservice.AgentServiceStandIn;

import com.zenroren.device.admin.DeviceAdminPolicy;
import com.zenroren.device.admin.DeviceAdminService;
import com.zenroren.device.admin.GetProvisioningMode;
import com.zenroren.device.admin.SetupMDM;
import com.zenroren.device.agent.AgentAlarmReceiver;
import com.zenroren.device.agent.PolicyDbHelper;
import com.zenroren.device.antivirus.ScannerUI;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainPageTest {
    /**
     * JUnit makes a new instance for each test method, so these are looked up afresh for every
     * test from the Robolectric application.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
    private AgentServiceStandIn server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** A device that finished its setup, with the admin active and the agent enrolled. */
    private MainPage launchEnrolled() {
        // Each of these three settings clears one redirect tested below: device_provisioned avoids
        // GetProvisioningMode, the active admin avoids SetupMDM and enrolled avoids EnrollPage.
        Settings.Global.putInt(app.getContentResolver(), "device_provisioned", 1);
        shadowOf(dpm).setActiveAdmin(DeviceAdminPolicy.getComponentName(app));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("enrolled", true).commit();
        // setup() runs the lifecycle through to visible, unlike the create()-only launches that
        // check redirects, so the views, the started service and the alarm are all in place when
        // the test looks.
        return Robolectric.buildActivity(MainPage.class).setup().get();
    }

    private Intent launchedFrom(Activity activity) {
        // Robolectric records the activities a page starts instead of running them; this pops the
        // next recorded intent, so each call returns a different one, or null once none are left.
        return shadowOf(activity).getNextStartedActivity();
    }

    private List<AgentServiceStandIn.Call> await(String method) throws InterruptedException {
        List<AgentServiceStandIn.Call> calls = server.calls(method);
        // Calls arrive from background requests, and work posted to the paused main looper runs
        // only when the looper is idled, so each pass idles it and then sleeps 100 ms. At most 100
        // passes bound the wait at about 10 seconds, after which the list is returned even if it
        // is still empty.
        for (int i = 0; i < 100 && calls.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
            calls = server.calls(method);
        }
        return calls;
    }

    @Test
    public void anUnprovisionedDeviceIsSentToGetProvisioningMode() {
        // create() alone is enough, because the redirect and the finish are both checked straight
        // after it.
        MainPage page = Robolectric.buildActivity(MainPage.class).create().get();
        assertEquals(GetProvisioningMode.class.getName(), launchedFrom(page).getComponent().getClassName());
        assertTrue(page.isFinishing());
    }

    @Test
    public void withoutAnActiveAdminSetupMDMOpensUnlessThePrefOptsOut() {
        // The agent's own record of a finished provisioning counts as much as Android's flag.
        app.getSharedPreferences("post_prov_prefs", Context.MODE_PRIVATE).edit().putBoolean("key_post_prov_done", true).commit();
        // With no enrolled flag and no active admin, the page starts SetupMDM.
        MainPage page = Robolectric.buildActivity(MainPage.class).create().get();
        assertEquals(SetupMDM.class.getName(), launchedFrom(page).getComponent().getClassName());

        // Setting EnableDeviceAdmin to "0" drops the admin requirement, so the missing enrollment
        // decides the screen instead.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("EnableDeviceAdmin", "0").commit();
        page = Robolectric.buildActivity(MainPage.class).create().get();
        assertEquals(EnrollPage.class.getName(), launchedFrom(page).getComponent().getClassName());
    }

    @Test
    public void anUnenrolledDeviceWithItsAdminIsSentToEnrollPage() {
        // The device is provisioned and has its admin but no enrolled preference, which is the
        // only gate left.
        Settings.Global.putInt(app.getContentResolver(), "device_provisioned", 1);
        shadowOf(dpm).setActiveAdmin(DeviceAdminPolicy.getComponentName(app));
        MainPage page = Robolectric.buildActivity(MainPage.class).create().get();
        assertEquals(EnrollPage.class.getName(), launchedFrom(page).getComponent().getClassName());
        assertTrue(page.isFinishing());
    }

    @Test
    public void anEnrolledDeviceShowsTheMenuAndStartsTheBackgroundWork() {
        // displayname and groupname are the preferences the header texts are read from.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("displayname", "Pat's phone").putString("groupname", "Sales").commit();
        MainPage page = launchEnrolled();
        assertFalse(page.isFinishing());
        assertEquals("Pat's phone", ((TextView) page.findViewById(R.id.displayName)).getText().toString());
        // The page wraps the group name in brackets, so Sales is shown as [Sales].
        assertEquals("[Sales]", ((TextView) page.findViewById(R.id.groupName)).getText().toString());
        assertEquals("MDM Type: Device Admin", ((TextView) page.findViewById(R.id.mdmtype)).getText().toString());
        assertEquals("Version: 1.0", ((TextView) page.findViewById(R.id.buildVersion)).getText().toString());
        // No EnableSSLAuth and no accepted EULA: their entries stay hidden.
        assertEquals(View.GONE, page.findViewById(R.id.SSLAuthButton).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.accepted_eula_Link).getVisibility());

        // Launching an enrolled page must also have started DeviceAdminService and scheduled a
        // repeating alarm.
        assertEquals(DeviceAdminService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // 30 * 60 * 1000 = 1,800,000 ms, a repeat interval of 30 minutes.
        assertEquals(30 * 60 * 1000L, alarm.getIntervalMs());
        // The alarm's PendingIntent is unwrapped through its shadow to check that it targets
        // AgentAlarmReceiver.
        assertEquals(AgentAlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    /** Clicks a menu entry and opens the screen it starts, as Android would. */
    private Activity assertOpens(MainPage page, int button, Class<? extends Activity> screen) {
        // The click starts the screen through an intent, which launchedFrom then takes from the
        // page's record.
        page.findViewById(button).performClick();
        Intent intent = launchedFrom(page);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Robolectric does not launch the started activity, so it is built here from the same
        // intent; a screen that is not finishing after setup has accepted what the page passed it.
        Activity opened = Robolectric.buildActivity(screen, intent).setup().get();
        assertFalse(opened.isFinishing());
        return opened;
    }

    @Test
    public void virusScanOpensTheScanner() {
        assertOpens(launchEnrolled(), R.id.VirusScanButton, ScannerUI.class);
    }

    @Test
    public void deviceInfoOpensItsScreen() {
        assertOpens(launchEnrolled(), R.id.DeviceInfoButton, DeviceInfo.class);
    }

    @Test
    public void activityLogOpensItsScreen() {
        assertOpens(launchEnrolled(), R.id.ActivityLogButton, ActivityLogUI.class);
    }

    @Test
    public void disableMdmOpensItsScreen() {
        assertOpens(launchEnrolled(), R.id.DisableMDMButton, DisableMDM.class);
    }

    @Test
    public void updateNowOpensItsScreen() {
        assertOpens(launchEnrolled(), R.id.UpdateNowButton, UpdateNow.class);
    }

    @Test
    public void sslAuthenticationIsOfferedWithItsPrefAndOpensItsScreen() {
        // With EnableSSLAuth set to true, the SSLAuthButton that is otherwise hidden becomes
        // visible.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("EnableSSLAuth", true).commit();
        MainPage page = launchEnrolled();
        assertEquals(View.VISIBLE, page.findViewById(R.id.SSLAuthButton).getVisibility());
        assertOpens(page, R.id.SSLAuthButton, SSLAuthenticate.class);
    }

    @Test
    public void theAcceptedEulaLinkShowsTheSavedText() throws Exception {
        // The accepted EULA link appears only when eula.txt exists in the app's files directory,
        // so the file is written before launch.
        try (FileWriter writer = new FileWriter(new File(app.getFilesDir(), "eula.txt"))) {
            writer.write("You agree to be managed.");
        }
        MainPage page = launchEnrolled();
        assertEquals(View.VISIBLE, page.findViewById(R.id.accepted_eula_Link).getVisibility());
        Activity eula = assertOpens(page, R.id.accepted_eula_Link, ShowEULA.class);
        // The shown text ends in a newline that the written file does not have, so ShowEULA adds
        // one after the line it reads.
        assertEquals("You agree to be managed.\n", ((TextView) eula.findViewById(R.id.eulaText)).getText().toString());
    }

    @Test
    public void theActionBarsAboutItemOpensAbout() {
        MainPage page = launchEnrolled();
        // The overflow menu used below lives in the action bar, so the bar must be showing.
        assertTrue(page.getActionBar().isShowing());
        ArrayList<View> found = new ArrayList<>();
        // The overflow button is found by its content description, More options; the found list
        // collects the matches and is reused for the next search.
        page.getWindow().getDecorView().findViewsWithText(found, "More options", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        found.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The overflow menu opens in a window of its own; its About row is clicked there.
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            // Matches are appended to the same list, so index 0 is still the overflow button and
            // index 1 is the first About view found across all windows.
            windows.getRootView(name).findViewsWithText(found, "About", View.FIND_VIEWS_WITH_TEXT);
        }
        View row = found.get(1);
        // The match is a text view inside the row; climbing parents until the ListView is reached
        // gives the row itself, which performItemClick needs together with its position.
        while (!(row.getParent() instanceof ListView)) {
            row = (View) row.getParent();
        }
        ListView menu = (ListView) row.getParent();
        menu.performItemClick(row, menu.getPositionForView(row), 0);
        Intent intent = launchedFrom(page);
        assertEquals(About.class.getName(), intent.getComponent().getClassName());
        Activity about = Robolectric.buildActivity(About.class, intent).setup().get();
        // The About text must end with the same version line that the main page shows.
        assertTrue(((TextView) about.findViewById(R.id.aboutText)).getText().toString().endsWith("Version: 1.0"));
    }

    /** A geofence policy with the camera rule, the device inside or outside its 100 m radius. */
    private MainPage launchWithGeofence(boolean inside) throws Exception {
        server = new AgentServiceStandIn().start();
        server.trustInThisJvm();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("serverurl", server.httpsUrl())
                .putString("location-latitude", inside ? "40.0" : "41.0").putString("location-longitude", "-75.0").commit();
        SQLiteDatabase db = new PolicyDbHelper(app).getWritableDatabase();
        // Each rule becomes one tbPolicy row under category Geofence, holding one name and one
        // value.
        String[][] rules = {{"Enable", "1"}, {"DisableCamera", "1"}, {"Latitude", "40.0"}, {"Longitude", "-75.0"}, {"Radius", "100"}};
        for (String[] rule : rules) {
            ContentValues row = new ContentValues();
            row.put("category", "Geofence");
            row.put("name", rule[0]);
            row.put("value", rule[1]);
            db.insert("tbPolicy", null, row);
        }
        db.close();
        MainPage page = launchEnrolled();
        // The camera switch shows only when this policy is present, so the helper checks that the
        // rows were read before any test uses the switch.
        assertEquals(View.VISIBLE, page.findViewById(R.id.camera_switch).getVisibility());
        return page;
    }

    @Test
    public void theCameraSwitchTurnsTheCameraOffAndReportsIt() throws Exception {
        MainPage page = launchWithGeofence(false);
        // Passing null to getCameraDisabled checks across all admins.
        assertFalse(dpm.getCameraDisabled(null));
        page.findViewById(R.id.camera_switch).performClick();
        assertTrue(dpm.getCameraDisabled(null));
        // Turning the camera off is reported to the server as an UpdatePolicy call with value "0".
        assertEquals("0", await("UpdatePolicy").get(0).params.get("value"));
        // The screen restarts and shows the camera as off.
        MainPage restarted = Robolectric.buildActivity(MainPage.class, launchedFrom(page)).setup().get();
        assertTrue(((ToggleButton) restarted.findViewById(R.id.camera_switch)).isChecked());
        // The icon's drawable is traced back to its resource id to confirm that the off image is
        // shown.
        assertEquals(R.drawable.camera_off, shadowOf(((ImageView) restarted.findViewById(R.id.camera_icon)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void theCameraSwitchTurnsTheCameraBackOnOutsideTheGeofence() throws Exception {
        // The admin must be active before setCameraDisabled accepts it, so the camera is already
        // off when the page starts.
        shadowOf(dpm).setActiveAdmin(DeviceAdminPolicy.getComponentName(app));
        dpm.setCameraDisabled(DeviceAdminPolicy.getComponentName(app), true);
        MainPage page = launchWithGeofence(false);
        // A checked switch stands for a disabled camera.
        assertTrue(((ToggleButton) page.findViewById(R.id.camera_switch)).isChecked());
        page.findViewById(R.id.camera_switch).performClick();
        assertFalse(dpm.getCameraDisabled(null));
        // Turning the camera back on is reported with "1", the opposite of the "0" sent when it is
        // turned off.
        assertEquals("1", await("UpdatePolicy").get(0).params.get("value"));
    }

    @Test
    public void insideTheGeofenceTheCameraStaysOff() throws Exception {
        MainPage page = launchWithGeofence(true);
        ToggleButton cameraSwitch = page.findViewById(R.id.camera_switch);
        // Inside the area the switch is already checked at launch, even though nothing disabled
        // the camera beforehand.
        assertTrue(cameraSwitch.isChecked());
        cameraSwitch.performClick();
        // The click is refused: the switch stays checked, the camera stays disabled and an alert
        // gives the reason.
        assertTrue(cameraSwitch.isChecked());
        assertTrue(dpm.getCameraDisabled(null));
        assertEquals("Sorry! You are inside the restricted area.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
