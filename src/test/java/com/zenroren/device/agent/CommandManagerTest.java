/*
 * Robolectric tests for running the commands queued on the server. CommandManager.start downloads
 * the queue, runs each command and uploads one result per command, holding a result and an extra
 * string. For a sendmessage command, a message screen opens, and closing it uploads a second
 * result under the same command id. A nested shadow replaces the clearing of app data, answering
 * through a static flag. tearDown resets the flag so that later tests see clearing succeed.
 */
package com.zenroren.device.agent;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.TextView;

import agentservice.AgentServiceStandIn;
import agentservice.StandInSupport;

import com.zenroren.device.admin.DeviceAdminPolicy;
import com.zenroren.device.security.R;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDevicePolicyManager;

@RunWith(RobolectricTestRunner.class)
public class CommandManagerTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private AgentServiceStandIn server;

    @Before
    public void setUp() throws Exception {
        server = StandInSupport.start(context);
    }

    @After
    public void tearDown() {
        server.stop();
        // The flag is static, so it is reset here to keep the false value from the last loop round
        // from reaching later tests.
        ClearingDevicePolicyManager.clears = true;
    }

    /**
     * Result and extra are joined with " / " so that each upload is checked in a single assertion.
     */
    private String result(AgentServiceStandIn.Call upload) {
        return upload.params.get("result") + " / " + upload.params.get("extra");
    }

    @Test
    public void queuedCommandsAreCarriedOutAndTheirResultsUploaded() throws Exception {
        // An account of type com.example exists, so removeaccount has something to delete and
        // reports its type.
        shadowOf(AccountManager.get(context)).addAccount(new Account("user@example.com", "com.example"));
        // The queued arguments are the agent id, the command name and four parameters; only the
        // first parameter is used here.
        server.queueCommand("agent-1", "sendmessage", "Please call IT", "", "", "");
        server.queueCommand("agent-1", "removeaccount", "user@example.com", "", "", "");
        server.queueCommand("agent-1", "formatdisk", "", "", "", "");
        new CommandManager(context).start();

        // Uploads come in queue order: the message, then the account removal, then the unknown
        // command.
        List<AgentServiceStandIn.Call> uploads = StandInSupport.await(server, "UploadCommandResult", 3);
        assertEquals("Message shown / Executed", result(uploads.get(0)));
        assertEquals("Account type [com.example] deleted: user@example.com / Executed", result(uploads.get(1)));
        assertEquals(0, AccountManager.get(context).getAccounts().length);
        // An unknown command is still answered, with Failed as the extra.
        assertEquals("Unknown command: formatdisk / Failed", result(uploads.get(2)));

        // The message screen shows the text; closing it reports that the message was read.
        Intent shown = shadowOf(context).getNextStartedActivity();
        DeviceAdminPolicy.Controller screen = Robolectric.buildActivity(DeviceAdminPolicy.Controller.class, shown).setup().get();
        assertEquals("Please call IT", ((TextView) screen.findViewById(R.id.adminmessagetext)).getText().toString());
        screen.findViewById(R.id.adminmessageclose).performClick();
        uploads = StandInSupport.await(server, "UploadCommandResult", 4);
        // The read receipt reuses the command id of the sendmessage upload instead of taking a new
        // one.
        assertEquals(uploads.get(0).params.get("cmdid"), uploads.get(3).params.get("cmdid"));
        assertEquals("Message read / Executed", result(uploads.get(3)));
    }

    @Test
    public void aServerWithNoCommandsGetsNoResults() throws Exception {
        new CommandManager(context).start();
        StandInSupport.await(server, "DownloadCommands", 1);
        // AsyncTasks run one after another: once this one has run, the command task has ended.
        CountDownLatch ended = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(ended::countDown);
        // The wait ends once the latch task has run. Uploads are counted only after that, so a
        // late upload cannot slip past the check.
        StandInSupport.until(() -> ended.getCount() == 0);
        assertEquals(0, server.calls("UploadCommandResult").size());
    }

    /**
     * Android's part of clearing an app's data: it clears it (or, with clears false, fails to), then
     * calls back on the executor given.
     */
    @Implements(DevicePolicyManager.class)
    public static class ClearingDevicePolicyManager extends ShadowDevicePolicyManager {
        /**
         * This value is read each time clearing is called, and the loop below changes it between
         * rounds.
         */
        static boolean clears = true;

        @Implementation
        protected void clearApplicationUserData(ComponentName admin, String packageName, Executor executor,
                DevicePolicyManager.OnClearApplicationUserDataListener listener) {
            // The answer goes through the executor the app passed in, not straight back, so
            // results are uploaded only after the callback has run.
            executor.execute(() -> listener.onApplicationUserDataCleared(packageName, clears));
        }
    }

    @Test
    @Config(shadows = ClearingDevicePolicyManager.class)
    public void clearingAnAppsDataReportsWhatAndroidAnsweredOnceItHasCalledBack() throws Exception {
        TestSupport.installApp(context, "com.example.mail", "Mail");
        // Uploads add up across rounds: the first round waits for 2, and the second for 4, because
        // each round queues two commands.
        for (boolean clears : new boolean[]{true, false}) {
            ClearingDevicePolicyManager.clears = clears;
            server.queueCommand("agent-1", "clearappdata", "com.example.mail", "", "", "");
            server.queueCommand("agent-1", "refreshapp", "com.example.mail", "", "", "");
            new CommandManager(context).start();
            StandInSupport.await(server, "UploadCommandResult", clears ? 2 : 4);
        }
        List<AgentServiceStandIn.Call> uploads = server.calls("UploadCommandResult");
        assertEquals("Success / Executed", result(uploads.get(0)));
        assertEquals("App [Mail] refreshed successfully / Executed", result(uploads.get(1)));
        // When clearing fails, clearappdata reports Failed / Failed, and the refreshapp that
        // follows also reports a failure.
        assertEquals("Failed / Failed", result(uploads.get(2)));
        assertEquals("App [Mail] refresh failed / Failed", result(uploads.get(3)));
    }
}
