/*
 * Robolectric tests for the terms-of-use screen, each running against a server whose address is
 * saved in the default shared preferences. On start, the screen fetches the EULA, passing along
 * the enrollment type it was given, and shows it. Accepting saves the text, sets the accepted flag
 * and opens the class named in the targetClass extra. If the fetch fails, the screen finishes by
 * itself. Rejecting asks for confirmation, and confirming ends the process with status 0. The test
 * catches that exit with a SecurityManager.
 */
package com.zenroren.device.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import agentservice.AgentServiceStandIn;
import agentservice.StandInSupport;

import com.zenroren.device.security.LoginPage;
import com.zenroren.device.security.R;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.Permission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UserTermsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void theServersEulaIsShownAndAcceptingItSavesItAndOpensTheLogin() throws Exception {
        // The server is stopped in the finally block so its port is released even when an
        // assertion fails.
        AgentServiceStandIn server = new AgentServiceStandIn().start();
        try {
            server.trustInThisJvm();
            // repeat leaves a trailing space after the third sentence, so the text shown differs
            // from the text saved, which the later check compares with eula.trim().
            String eula = "These terms govern the use of the device management agent. ".repeat(3);
            server.addAccount("ann@example.com", "secret", "5150").eula = eula;
            // commit writes synchronously, so the activity sees the URL and customer id when it is
            // created.
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putString("serverurl", server.httpsUrl()).putString("custid", "5150").commit();
            // enrollType goes both into the EULA request and onto the intent for the next screen,
            // and the test checks both places.
            Intent intent = new Intent(context, UserTerms.class).putExtra("targetClass", LoginPage.class)
                    .putExtra("enrollType", "UserEnrollment");
            UserTerms terms = Robolectric.buildActivity(UserTerms.class, intent).setup().get();
            // The fetch finishes asynchronously, so the test waits until the text view is filled
            // before checking the request or the text.
            StandInSupport.until(() -> ((TextView) terms.findViewById(R.id.usertermstext)).length() > 0);

            assertEquals("UserEnrollment", server.calls("GetEULA").get(0).params.get("enrolltype"));
            assertEquals(eula, ((TextView) terms.findViewById(R.id.usertermstext)).getText().toString());
            terms.findViewById(R.id.usertermsaccept).performClick();
            // The file holds the trimmed text, while the view holds the text exactly as the server
            // sent it.
            assertEquals(eula.trim(), new String(Files.readAllBytes(context.getFileStreamPath("eula.txt").toPath())));
            assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("eula-accepted", false));
            // getNextStartedActivity returns the intent that the accept click started.
            Intent next = shadowOf(terms).getNextStartedActivity();
            assertEquals(LoginPage.class.getName(), next.getComponent().getClassName());
            assertEquals("UserEnrollment", next.getStringExtra("enrollType"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void theScreenOpensWhileTheServerIsSlowAndMovesOnWhenTheFetchFails() throws Exception {
        // A server that takes the connection and never answers.
        ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // The socket's backlog accepts the connection even though accept is never called, so the
        // https request hangs instead of failing at once.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("serverurl", "https://127.0.0.1:" + silent.getLocalPort() + "/AgentService.svc").commit();
        UserTerms terms = Robolectric.buildActivity(UserTerms.class).setup().get();
        // The screen is still open while the fetch is pending, so opening it does not wait for the
        // server.
        assertFalse(terms.isFinishing());
        // Closing the socket makes the pending request fail. The screen should then finish, and
        // since until's result is asserted, a timeout fails the test.
        silent.close();
        assertTrue(StandInSupport.until(terms::isFinishing));
    }

    @Test
    public void rejectingTheTermsExitsTheApp() {
        // The app is made device owner before the screen is built.
        shadowOf(context.getSystemService(DevicePolicyManager.class)).setDeviceOwner(DeviceAdminPolicy.getComponentName(context));
        // The EULA is unavailable without a server, so the screen moves on; its buttons stay.
        UserTerms terms = Robolectric.buildActivity(UserTerms.class).setup().get();
        terms.findViewById(R.id.usertermsreject).performClick();
        // Reject only opens a confirmation dialog; its positive button is what confirms the exit.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // checkExit turns System.exit into an exception that carries the status. The empty
        // checkPermission allows every other check, including the one made by
        // setSecurityManager(null) in the finally block.
        SecurityManager exitCatcher = new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(Permission permission) {
            }
        };
        System.setSecurityManager(exitCatcher);
        try {
            // The exit runs only when the main looper idles, so it happens here, inside the try
            // block, while the manager is installed.
            shadowOf(Looper.getMainLooper()).idle();
            // This line is reached only if idling ran no exit.
            fail("the app did not exit");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            // Removing the manager lets the rest of the JVM run with no exit checks.
            System.setSecurityManager(null);
        }
    }
}
