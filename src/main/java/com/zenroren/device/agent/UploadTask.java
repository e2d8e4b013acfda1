package com.zenroren.device.agent;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import app.integrity.AgentLogger;
import com.zenroren.device.admin.UserTerms;
import admin.DeviceAdminHelper;
import soap.SoapClient;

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
                return androidx.appcompat.widget.o_2.m(context2, s, s1);

            case 1:
                Context context1 = (Context)params[0];
                String s2 = (String)params[1];
                String s3 = (String)params[2];
                UserTerms userterms = UserTerms.instance;
                p5.e_2 soapobject1;
                // Starts empty, so the caller gets "" when the call fails or the result is
                // missing.
                String s8 = "";
                Log.d("downloadEula", "downloand EULA");
                p5.e_2 soapobject = new p5.e_2("http://tempuri.org/", "GetEULA");
                soapobject.f(s2, "custid");
                soapobject.f(s3, "enrolltype");
                p5.g_2 soapserializationenvelope = new p5.g_2();
                soapserializationenvelope.l = true;
                soapserializationenvelope.b = soapobject;

                // The server address is taken from the settings of the context passed in
                // params[0].
                SoapClient httptransferservicesc = new SoapClient(AgentSettings.getServerHost(context1), AgentSettings.getServerPort(context1), AgentSettings.getServerPath(context1));
                try {
                    httptransferservicesc.call("http://tempuri.org/IAgentService/GetEULA", soapserializationenvelope);
                    soapobject1 = (p5.e_2)soapserializationenvelope.a;
                    Log.i("GetEULA", soapobject1.toString());
                    s8 = soapobject1.g("GetEULAResult").toString();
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
                p5.e_2 soapobject2 = new p5.e_2("http://tempuri.org/", "LogAgent");
                soapobject2.f(s4, "agentid");
                soapobject2.f("agent", "source");
                soapobject2.f(s5, "message");
                soapobject2.f(s6, "description");
                p5.g_2 soapserializationenvelope1 = new p5.g_2();
                soapserializationenvelope1.l = true;
                soapserializationenvelope1.b = soapobject2;
                // The address comes from AgentLogger.lastContext rather than a parameter, so a
                // context must already be recorded there.
                SoapClient httptransferservicesc1 = new SoapClient(AgentSettings.getServerHost(AgentLogger.lastContext), AgentSettings.getServerPort(AgentLogger.lastContext), AgentSettings.getServerPath(AgentLogger.lastContext));
                try {
                    httptransferservicesc1.call("http://tempuri.org/IAgentService/LogAgent", soapserializationenvelope1);
                    p5.e_2 soapobject3 = (p5.e_2)soapserializationenvelope1.a;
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
