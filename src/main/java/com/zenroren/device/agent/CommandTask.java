/*
 * Runs command-manager network work off the main thread, in one of two modes fixed at
 * construction. Mode 0 downloads pending commands over SOAP, appends them to the manager's shared
 * command list, has the manager process them and uploads each one's result and extra, always
 * returning null. Any other mode uploads a single result from three string parameters and returns
 * what the upload returned. onPostExecute then runs on the main thread.
 */
package com.zenroren.device.agent;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpsTransportSE;

import app.agentutil.DeviceUtils2;

public final class CommandTask extends AsyncTask
{
    public final int mode;
    public final CommandManager handler;

    public CommandTask(CommandManager handler, int mode)
    {
        super();
        this.mode = mode;
        this.handler = handler;
    }

    @Override
    public final Object doInBackground(Object[] params)
    {
        switch(this.mode) {
        default:
            // Other modes expect params to be a String array of command id, result and extra, the
            // same order mode 0 passes for each command.
            String[] args = (String[]) params;
            return handler.uploadCommandResult(args[0], args[1], args[2]);

        case 0: {
            Log.i("CommandMgr", "Download commands task started");

            SoapObject soapObj = new SoapObject("http://tempuri.org/", "DownloadCommands");
            Context context = handler.context;
            soapObj.addProperty("agentid", AgentUtils.getAgentId(context));
            soapObj.addProperty("productid", "YOUR-PRODUCT-ID");

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            // The dotNet flag makes ksoap2 encode the request in the style that .NET SOAP services
            // expect.
            envelope.dotNet = true;
            envelope.bodyOut = soapObj;

            HttpsTransportSE client = new HttpsTransportSE(CustomerIdProvider.getServerHost(context),
                    CustomerIdProvider.getServerPort(context),
                    CustomerIdProvider.getServerPath(context));

            // A transport failure, an empty body or any exception while reading the result leaves
            // response null, so the task returns without processing anything.
            String response;
            try {
                client.call("http://tempuri.org/IAgentService/DownloadCommands", envelope);
                SoapObject bodyIn = (SoapObject) envelope.bodyIn;
                if (bodyIn != null) {
                    response = bodyIn.getProperty("DownloadCommandsResult").toString();
                } else {
                    response = null;
                }
            } catch (Exception e) {
                String msg = "Error Downloading commands: " + e.toString();
                Log.e("CommandMgr", msg);
                response = null;
            }

            // Replies of nine characters or fewer are treated as holding no commands, so for
            // example a 9-character reply returns null before parsing and processCommands is never
            // called.
            if (response == null || response.length() <= 9) return null;

            Log.i("CommandMgr", "processing commands");
            Document cmdsXml = DeviceUtils2.parseXml(response);
            // The list belongs to the manager, so downloaded commands are appended after whatever
            // it already holds, and every entry in it, old or new, gets a result upload below.
            ArrayList commands = handler.commands;

            if (cmdsXml != null) {
                NodeList nodes = cmdsXml.getElementsByTagName("cmd");
                int index = 0;
                while (index < nodes.getLength()) {
                    Element elem = (Element) nodes.item(index);
                    CommandRecord cmd = new CommandRecord();
                    cmd.id = DeviceUtils2.getAttributeValue("id", elem);
                    cmd.command = DeviceUtils2.getAttributeValue("cmd", elem);
                    cmd.param1 = DeviceUtils2.getAttributeValue("param1", elem);
                    cmd.param2 = DeviceUtils2.getAttributeValue("param2", elem);
                    DeviceUtils2.getAttributeValue("param3", elem);
                    cmd.param4 = DeviceUtils2.getAttributeValue("param4", elem);
                    commands.add(cmd);
                    index++;
                }

                String msg = "Number of downloaded commands: " + commands.size();
                Log.i("CommandMgr", msg);
            }

            // This runs only after the whole list is built, so processing sees every downloaded
            // command before any result is uploaded.
            handler.processCommands();
            for (CommandRecord cmdItem : (ArrayList<CommandRecord>) commands) {
                try {
                    // A return of 1 counts as a successful upload and anything else is logged. A
                    // throwable from one upload is caught so that the remaining commands still get
                    // uploaded.
                    if (1 != handler.uploadCommandResult(cmdItem.id, cmdItem.result, cmdItem.extra)) {
                        String msg = "upload command (" + cmdItem.command + ") result failed";
                        Log.e("CommandMgr", msg);
                    }
                } catch (Throwable th) {
                    th.printStackTrace();
                }
            }
        }
        }
        return null;
    }

    @Override
    public void onPostExecute(Object result)
    {
        // Mode 0 only logs completion, while other modes fall through to AsyncTask's
        // onPostExecute, which does nothing by default.
        switch(this.mode) {
        default:
            super.onPostExecute(result);
            return;
        case 0:
            String msg = "Command Manager complete";
            Log.i("CommandMgr", msg);
        }
    }
}
