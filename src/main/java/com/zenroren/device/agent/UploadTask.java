/*
 * Runs one of four kinds of background work, chosen by taskType: 0 uploads device properties
 * through HeartbeatManager, 1 downloads the EULA text by SOAP, 2 reads the device admin state, and
 * any other value sends one log line to the server by SOAP. The no-argument constructor selects
 * type 2. Each result travels from doInBackground to onPostExecute, which only logs completion for
 * type 3. Both SOAP calls build a SOAP 1.1 envelope and send it over HTTPS to the host, port and
 * path that CustomerIdProvider returns.
 */
package com.zenroren.device.agent;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import app.integrity.AgentLogger;
import com.zenroren.device.admin.UserTerms;
import admin.DeviceAdminHelper;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpsTransportSE;

public final class UploadTask extends AsyncTask {
    public final int taskType;

    public UploadTask() {
        this.taskType = 2;
    }

    public UploadTask(Object owner, int taskType) {
        this.taskType = taskType;
    }

    @Override
    public final Object doInBackground(Object[] params) {
        switch(taskType) {
            case 0:
                Log.i("UploadPropertiesTask", "uploading properties task started.");
                Context uploadContext = (Context)params[0];
                String properties = (String)params[1];
                String agentId = (String)params[2];
                // params order is Context, properties String, agent id String; the upload call's
                // result is passed straight back.
                return androidx.appcompat.widget.HeartbeatManager.uploadProperties(uploadContext, properties, agentId);

            case 1:
                Context context = (Context)params[0];
                String custId = (String)params[1];
                String enrollType = (String)params[2];
                UserTerms userTerms = UserTerms.instance;
                SoapObject eulaResponse;
                String eula = "";
                Log.d("downloadEula", "downloand EULA");
                // The request names the service namespace and the GetEULA operation, with custid
                // and enrolltype as its arguments.
                SoapObject eulaRequest = new SoapObject("http://tempuri.org/", "GetEULA");
                eulaRequest.addProperty("custid", custId);
                eulaRequest.addProperty("enrolltype", enrollType);
                SoapSerializationEnvelope eulaEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                // ksoap2's dotNet flag makes the request encoding match what a .NET service
                // expects.
                eulaEnvelope.dotNet = true;
                eulaEnvelope.bodyOut = eulaRequest;

                HttpsTransportSE eulaTransport = new HttpsTransportSE(CustomerIdProvider.getServerHost(context), CustomerIdProvider.getServerPort(context), CustomerIdProvider.getServerPath(context));
                try {
                    eulaTransport.call("http://tempuri.org/IAgentService/GetEULA", eulaEnvelope);
                    eulaResponse = (SoapObject)eulaEnvelope.bodyIn;
                    Log.i("GetEULA", eulaResponse.toString());
                    // Any failure in the call, the cast or the property lookup is caught and
                    // logged, and the method then returns the empty string it started with.
                    eula = eulaResponse.getProperty("GetEULAResult").toString();
                } catch(Throwable throwable) {
                    Log.e("GetEULA", throwable.toString());
                }
                return eula;
            case 2:
                // params[0] must be a Context.
                return DeviceAdminHelper.getAdminState((Context)params[0]);

            default:
                // Log upload needs a String array ordered as agent id, message and description,
                // and the source field is always "agent".
                String logParams[] = (String[])params;
                Log.i("UploadLogTask", (new StringBuilder()).append("updating log: ").append(logParams[1]).toString());
                String logAgentId = logParams[0];
                String message = logParams[1];
                String description = logParams[2];
                SoapObject logRequest = new SoapObject("http://tempuri.org/", "LogAgent");
                logRequest.addProperty("agentid", logAgentId);
                logRequest.addProperty("source", "agent");
                logRequest.addProperty("message", message);
                logRequest.addProperty("description", description);
                SoapSerializationEnvelope logEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                logEnvelope.dotNet = true;
                logEnvelope.bodyOut = logRequest;
                // This transport takes its server settings from the static
                // AgentLogger.lastContext, not from params, so that context must already be set.
                HttpsTransportSE logTransport = new HttpsTransportSE(CustomerIdProvider.getServerHost(AgentLogger.lastContext), CustomerIdProvider.getServerPort(AgentLogger.lastContext), CustomerIdProvider.getServerPath(AgentLogger.lastContext));
                try {
                    logTransport.call("http://tempuri.org/IAgentService/LogAgent", logEnvelope);
                    SoapObject logResponse = (SoapObject)logEnvelope.bodyIn;
                } catch(Exception exception) {
                    Log.e("LogAgent", (new StringBuilder()).append("error uploading agent log [ ").append(message).append("] Error:").append(exception.toString()).toString());
                }
                // The response is not read; 0 is returned whether or not the upload succeeded.
                return Long.valueOf(0L);
        }
    }
    
    @Override
    public void onPostExecute(Object result) {
        switch(taskType) {
            case 0:
            case 1:
            case 2:
            default:
                // The base implementation does nothing, so every type except 3 finishes silently.
                super.onPostExecute(result);
                break;

            case 3:
                Log.i("UploadLogTask", "Upload log complete");
                break;
        }
    }
}
