/*
 * Runs one CommandTask directly against a local server, with the agent id stored in preferences.
 * The test checks that the download request carries the agent id, that the queued command is
 * parsed into the manager's command list with its parameters, and that exactly one result is
 * uploaded under the record's id.
 */
package com.zenroren.device.agent;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.preference.PreferenceManager;

import agentservice.AgentServiceStandIn;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CommandTaskTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void queuedCommandsAreDownloadedParsedAndAnswered() throws Exception {
        AgentServiceStandIn server = new AgentServiceStandIn().start();
        try {
            server.trustInThisJvm();
            server.queueCommand("agent-1", "nosuchcommand", "first", "second", "third", "fourth");
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("serverurl", server.httpsUrl())
                    .putString("agentid", "agent-1").commit();
            CommandManager manager = new CommandManager(context);

            // execute().get() blocks until the task has finished, so the assertions that follow
            // see its requests and the parsed list without polling.
            new CommandTask(manager, 0).execute().get();
            assertEquals("agent-1", server.calls("DownloadCommands").get(0).params.get("agentid"));
            assertEquals(1, manager.commands.size());
            // The list holds CommandRecord objects, and their fields mirror the arguments given to
            // queueCommand.
            CommandRecord record = (CommandRecord) manager.commands.get(0);
            assertEquals("nosuchcommand", record.command);
            assertEquals("first", record.param1);
            assertEquals("second", record.param2);
            assertEquals("fourth", record.param4);
            List<AgentServiceStandIn.Call> results = server.calls("UploadCommandResult");
            assertEquals(1, results.size());
            // The upload is tied to the command through cmdid, which equals the record's id.
            assertEquals(record.id, results.get(0).params.get("cmdid"));
        } finally {
            server.stop();
        }
    }
}
