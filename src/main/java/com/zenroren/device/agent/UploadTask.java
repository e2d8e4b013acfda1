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

/**
 * taskType selects the work: 0 uploads properties, 1 fetches the EULA text and 2 reads the admin
 * state. Any other value sends one agent log line. The no-argument constructor uses type 2. The
 * owner argument is not stored.
 */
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
                Context context2 = (Context)params[0];
                String s = (String)params[1];
                String s1 = (String)params[2];
                return androidx.appcompat.widget.HeartbeatManager.uploadProperties(context2, s, s1);

            case 1:
                Context context1 = (Context)params[0];
                String s2 = (String)params[1];
                String s3 = (String)params[2];
                UserTerms userterms = UserTerms.instance;
                SoapObject soapobject1;
                // Starts empty, so the caller gets "" when the call fails or the result is
                // missing.
                String s8 = "";
                Log.d("downloadEula", "downloand EULA");
                SoapObject soapobject = new SoapObject("http://tempuri.org/", "GetEULA");
                soapobject.addProperty("custid", s2);
                soapobject.addProperty("enrolltype", s3);
                SoapSerializationEnvelope soapserializationenvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                soapserializationenvelope.dotNet = true;
                soapserializationenvelope.bodyOut = soapobject;

                // The server address is taken from the settings of the context passed in
                // params[0].
                HttpsTransportSE httptransferservicesc = new HttpsTransportSE(CustomerIdProvider.getServerHost(context1), CustomerIdProvider.getServerPort(context1), CustomerIdProvider.getServerPath(context1));
                try {
                    httptransferservicesc.call("http://tempuri.org/IAgentService/GetEULA", soapserializationenvelope);
                    soapobject1 = (SoapObject)soapserializationenvelope.bodyIn;
                    Log.i("GetEULA", soapobject1.toString());
                    s8 = soapobject1.getProperty("GetEULAResult").toString();
                } catch(Throwable throwable) {
                    Log.e("GetEULA", throwable.toString());
                }
                return s8;
            case 2:
                return DeviceAdminHelper.getAdminState((Context)params[0]);

            default:
                // params: [0] agent id, [1] message, [2] description.
                String as[] = (String[])params;
                Log.i("UploadLogTask", (new StringBuilder()).append("updating log: ").append(as[1]).toString());
                String s4 = as[0];
                String s5 = as[1];
                String s6 = as[2];
                SoapObject soapobject2 = new SoapObject("http://tempuri.org/", "LogAgent");
                soapobject2.addProperty("agentid", s4);
                soapobject2.addProperty("source", "agent");
                soapobject2.addProperty("message", s5);
                soapobject2.addProperty("description", s6);
                SoapSerializationEnvelope soapserializationenvelope1 = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                soapserializationenvelope1.dotNet = true;
                soapserializationenvelope1.bodyOut = soapobject2;
                // The address comes from AgentLogger.lastContext rather than a parameter, so a
                // context must already be recorded there.
                HttpsTransportSE httptransferservicesc1 = new HttpsTransportSE(CustomerIdProvider.getServerHost(AgentLogger.lastContext), CustomerIdProvider.getServerPort(AgentLogger.lastContext), CustomerIdProvider.getServerPath(AgentLogger.lastContext));
                try {
                    httptransferservicesc1.call("http://tempuri.org/IAgentService/LogAgent", soapserializationenvelope1);
                    SoapObject soapobject3 = (SoapObject)soapserializationenvelope1.bodyIn;
                } catch(Exception exception) {
                    Log.e("LogAgent", (new StringBuilder()).append("error uploading agent log [ ").append(s5).append("] Error:").append(exception.toString()).toString());
                }
                // Always returns 0, whether or not the upload succeeded. Failures are only logged.
                return Long.valueOf(0L);
        }
    }
    
    @Override
    public void onPostExecute(Object obj) {
        switch(taskType) {
            case 0:
            case 1:
            case 2:
            default:
                super.onPostExecute(obj);
                break;

            // Only type 3 logs completion. Every other value takes the default branch.
            case 3:
                Log.i("UploadLogTask", "Upload log complete");
                break;
        }
    }
}
