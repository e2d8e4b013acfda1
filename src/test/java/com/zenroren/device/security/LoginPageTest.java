/*
 * Robolectric tests of LoginPage against an AgentServiceStandIn server. Before each test, the
 * server is started, a WiFi feature is added, and serverurl and fcm_token are written. Tests then
 * type into the page's fields and click login, or call its server methods directly. The login
 * finishes off the main thread, so await alternates idling the main looper and sleeping until a
 * condition holds. The server's recorded calls, the preferences, the started activity and the
 * latest alert dialog show the outcome; AndroidEnterpriseTest also uses await.
 */
package com.zenroren.device.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.app.admin.DevicePolicyManager;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import agentservice.AgentServiceStandIn;
import app.agentutil.DeviceUtils2;

import com.zenroren.device.admin.DeviceAdminPolicy;
import com.zenroren.device.admin.SetupComplete;

import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDevicePolicyManager;

@RunWith(RobolectricTestRunner.class)
public class LoginPageTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    private AgentServiceStandIn server;

    @Before
    public void startServer() throws Exception {
        server = new AgentServiceStandIn().start();
        server.trustInThisJvm();
        // A device that has features and the push token that FcmMessageReceiver caches (Firebase is
        // the host's part).
        FeatureInfo wifi = new FeatureInfo();
        wifi.name = PackageManager.FEATURE_WIFI;
        shadowOf(context.getPackageManager()).addSystemAvailableFeature(wifi);
        prefs.edit().putString("serverurl", server.httpsUrl()).putString("fcm_token", "push-token-1").commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Polls up to 200 times, 50 ms apart, about 10 s in all, idling the main looper in each round
     * so callbacks posted by background work run. It returns without failing on timeout, so
     * callers follow with an assertion, and a final idle runs whatever the last round posted.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Fills in the email and password and clicks login, then returns the same page so a test can
     * make another attempt on it.
     */
    private LoginPage login(LoginPage page, String email, String password) {
        ((EditText) page.findViewById(R.id.userideditor)).setText(email);
        ((EditText) page.findViewById(R.id.passwordeditor)).setText(password);
        page.findViewById(R.id.loginbutton).performClick();
        return page;
    }

    @Test
    public void loginAccountStatusAndWorkAccountEnrollmentAskTheServer() throws Exception {
        server.addAccount("user@example.com", "secret", "1234").status = "suspended";
        // The page is only created, not set up, so the server methods below are called without the
        // screen's own startup running.
        LoginPage page = Robolectric.buildActivity(LoginPage.class).get();

        // userLogin takes the password already hashed with DeviceUtils2.sha1Hex and returns the
        // account's customer id as a long, 1234 here.
        assertEquals(1234L, page.userLogin("user@example.com", DeviceUtils2.sha1Hex("secret")));
        assertEquals("user@example.com", server.calls("UserLogin").get(0).params.get("userid"));

        assertEquals("suspended", LoginPage.getAccountStatus(page, "1234", "agent-1"));
        assertEquals("agent-1", server.calls("GetAccountStatus").get(0).params.get("agentid"));

        // The server answers afwEnroll with a token starting afw-, and each argument reaches it
        // under its own parameter name.
        String token = page.enrollWithAfw("1234", "user@example.com", "agent-1", "Front desk");
        assertTrue(token.startsWith("afw-"));
        Map<String, String> afw = server.calls("afwEnroll").get(0).params;
        assertEquals("1234", afw.get("custid"));
        assertEquals("user@example.com", afw.get("email"));
        assertEquals("agent-1", afw.get("agentid"));
        assertEquals("Front desk", afw.get("displayname"));
    }

    @Test
    public void theRightPasswordEnrolsTheDeviceAndOpensSetupComplete() throws Exception {
        AgentServiceStandIn.Account account = server.addAccount("ann@example.com", "secret", "5150");
        account.status = "active";
        // A signature entry on the account gives DownloadSignatures something to return.
        account.signatures.put("00", "Test.Virus");
        LoginPage page = login(Robolectric.buildActivity(LoginPage.class).setup().get(), "ann@example.com", "secret");
        await(() -> page.isFinishing());

        assertEquals("5150", prefs.getString("custid", ""));
        assertTrue(prefs.getBoolean("enrolled", false));
        assertEquals(SetupComplete.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        // These uploads come after the page has started SetupComplete, so they are awaited on
        // their own.
        await(() -> server.calls("UploadProperties").size() == 1 && server.calls("UploadEvent").size() == 1
                && server.calls("DownloadSignatures").size() == 1);
        // The server receives a fixed 40-character hex string as the password, not the typed text.
        assertEquals("e53e230f35ee1f058832fec639bce320e95a6ebf", server.calls("UserLogin").get(0).params.get("password"));
        assertTrue(server.calls("UploadProperties").get(0).params.get("properties").endsWith("</propertyblob>"));
        assertEquals("DeviceEnrollment", server.calls("UploadEvent").get(0).params.get("eventtype"));
        // data.dat is written after the page finishes, so it is polled for too.
        await(() -> context.getFileStreamPath("data.dat").length() > 0);
        assertTrue(context.getFileStreamPath("data.dat").length() > 0);
    }

    @Test
    public void aWrongPasswordIsRefusedAndTheNextClickChecksTheFieldsAgain() throws Exception {
        server.addAccount("ann@example.com", "secret", "5150");
        LoginPage page = login(Robolectric.buildActivity(LoginPage.class).setup().get(), "ann@example.com", "wrong");
        // Waits for the login call and for LoginPage.dialogShown, a static flag, to turn false
        // before the dialog is read.
        await(() -> !server.calls("UserLogin").isEmpty() && !LoginPage.dialogShown);
        assertTrue(message(ShadowAlertDialog.getLatestAlertDialog()).startsWith("Login failed."));
        // A refused login stops before the account status is asked.
        assertEquals(0, server.calls("GetAccountStatus").size());

        // An empty email is caught on the page before any server call, so a single idle is enough
        // and UserLogin is still called only once.
        login(page, "", "secret");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(message(ShadowAlertDialog.getLatestAlertDialog()).startsWith("Invalid Email."));
        assertEquals(1, server.calls("UserLogin").size());
    }

    @Test
    public void anAccountThatIsNotActiveIsNotEnrolled() throws Exception {
        server.addAccount("ann@example.com", "secret", "5150").status = "suspended";
        LoginPage page = login(Robolectric.buildActivity(LoginPage.class).setup().get(), "ann@example.com", "secret");
        await(() -> !server.calls("GetAccountStatus").isEmpty() && !LoginPage.dialogShown);
        assertTrue(message(ShadowAlertDialog.getLatestAlertDialog()).startsWith("Your account is not active."));
        // A suspended account is refused after its status is read: no enrolled flag is written,
        // and the page stays open.
        assertTrue(!prefs.getBoolean("enrolled", false));
        assertTrue(!page.isFinishing());
    }

    @Test
    public void aZeroTouchDeviceLogsInWithItsSavedAccountWhenTheScreenOpens() throws Exception {
        server.addAccount("ann@example.com", "secret", "5150").status = "active";
        // The zero-touch preferences hold the login id, password and name. Opening the page copies
        // the username into the first-name field and logs in without a click.
        prefs.edit().putBoolean("zero-touch-provisioning", true).putString("loginid", "ann@example.com")
                .putString("password", "secret").putString("displaynametype", "username").putString("username", "ann").commit();
        LoginPage page = Robolectric.buildActivity(LoginPage.class).setup().get();
        assertEquals("ann", ((EditText) page.findViewById(R.id.firstnameeditor)).getText().toString());
        await(() -> page.isFinishing());
        assertTrue(prefs.getBoolean("enrolled", false));
        // The display name is stored capitalised: ann becomes Ann.
        assertEquals("Ann", prefs.getString("displayname", ""));
        assertEquals(1, server.calls("UserLogin").size());
    }

    @Test
    public void theEraseChoiceOfTheLoginResultWipesTheDevice() {
        ShadowDevicePolicyManager dpm = shadowOf(context.getSystemService(DevicePolicyManager.class));
        // The wipe is counted by the shadow device policy manager, with the app's admin made
        // active first.
        dpm.setActiveAdmin(DeviceAdminPolicy.getComponentName(context));
        LoginPage page = Robolectric.buildActivity(LoginPage.class).setup().get();
        // What LoginThread hands the page's handler for a device that can't be enrolled in its mode.
        Message result = page.provisionCallback.obtainMessage();
        // The code 6 goes in under result, the key the page's handler reads; the page answers with
        // an alert.
        result.getData().putLong("result", 6L);
        page.provisionCallback.sendMessage(result);
        shadowOf(Looper.getMainLooper()).idle();
        // Pressing the alert's positive button leads to exactly one wipe.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, dpm.getWipeCalledTimes());
    }
}
