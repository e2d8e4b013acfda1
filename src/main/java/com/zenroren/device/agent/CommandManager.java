package com.zenroren.device.agent;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zenroren.device.admin.DeviceAdminPolicy;

import app.agentutil.PackageUtils;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpsTransportSE;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

/**
 * The server's commands for this device: start() downloads and carries them out in the background
 * (CommandTask mode 0), and each result goes back with UploadCommandResult. Commands:
 * "sendmessage" (param1 the message) shows it on DeviceAdminPolicy.Controller; "removeaccount"
 * (param1 the account name, param2 its type or empty) removes that account; "clearappdata" and
 * "refreshapp" (param1 the package) clear the app's data. Any other name gets a result that says it
 * is unknown.
 */
public final class CommandManager {
    public final String logTag = "CommandMgr";
    public final Context context;
    public final ArrayList commands = new ArrayList();

    public CommandManager(Context context) {
        this.context = context;
    }

    public final void start() {
        new CommandTask(this, 0).execute();
    }

    /**
     * Carries out each downloaded command, on the calling (background) thread. A command that ends
     * in a callback has its result once this returns.
     */
    public final void processCommands() {
        for (CommandRecord record : (ArrayList<CommandRecord>) commands) {
            Log.i(logTag, "Processing command: " + record.command + " [" + record.id + "]");
            record.extra = "Executed";
            try {
                if ("sendmessage".equals(record.command)) {
                    context.startActivity(new Intent(context, DeviceAdminPolicy.Controller.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            .putExtra("command", record.command)
                            .putExtra("commandid", record.id)
                            .putExtra("message", record.param1));
                    record.result = "Message shown";
                } else if ("removeaccount".equals(record.command)) {
                    removeAccount(record);
                } else if ("clearappdata".equals(record.command)) {
                    clearAppData(record, new ClearDataSuccessListener(record));
                } else if ("refreshapp".equals(record.command)) {
                    clearAppData(record, new AppRefreshListener(record, PackageUtils.getAppName(context, record.param1)));
                } else {
                    record.result = "Unknown command: " + record.command;
                    record.extra = "Failed";
                }
            } catch (Throwable t) {
                Log.e(logTag, "Command " + record.command + " failed", t);
                record.result = "Error: " + t;
                record.extra = "Failed";
            }
        }
    }

    private void removeAccount(CommandRecord record) {
        AccountManager accountManager = AccountManager.get(context);
        for (Account account : accountManager.getAccounts()) {
            if (account.name.equals(record.param1) && (record.param2 == null || record.param2.isEmpty() || account.type.equals(record.param2))) {
                // Run on this background thread: the callback blocks on the future's result.
                new AccountRemovalCallback(this, record, account).run(accountManager.removeAccount(account, null, null, null));
                return;
            }
        }
        record.result = "Account not found: " + record.param1;
        record.extra = "Failed";
    }

    /** Clears the package's data as device admin and waits for the listener to set the result. */
    private void clearAppData(CommandRecord record, DevicePolicyManager.OnClearApplicationUserDataListener listener)
            throws InterruptedException {
        final CountDownLatch answered = new CountDownLatch(1);
        Executor executor = new Executor() {
            @Override
            public void execute(Runnable runnable) {
                runnable.run();
                answered.countDown();
            }
        };
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        dpm.clearApplicationUserData(DeviceAdminPolicy.getComponentName(context), record.param1, executor, listener);
        if (!answered.await(30, TimeUnit.SECONDS)) {
            record.result = "Error: no answer clearing the data of " + record.param1;
            record.extra = "Failed";
        }
    }

    /**
     * Sends one command's result to the server (UploadCommandResult). Returns 1 when the server
     * stored it, 0 when the call failed.
     */
    public final int uploadCommandResult(String id, String result, String extra) {
        SoapObject request = new SoapObject("http://tempuri.org/", "UploadCommandResult");
        request.addProperty("agentid", AgentUtils.getAgentId(context));
        request.addProperty("cmdid", id);
        request.addProperty("result", result);
        request.addProperty("extra", extra);
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.bodyOut = request;
        try {
            new HttpsTransportSE(CustomerIdProvider.getServerHost(context), CustomerIdProvider.getServerPort(context),
                    CustomerIdProvider.getServerPath(context)).call("http://tempuri.org/IAgentService/UploadCommandResult", envelope);
            return Integer.parseInt(((SoapObject) envelope.bodyIn).getProperty("UploadCommandResultResult").toString());
        } catch (Exception e) {
            Log.e(logTag, "Error uploading the result of command " + id + ": " + e);
            return 0;
        }
    }
}
