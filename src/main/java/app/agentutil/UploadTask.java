/*
 * Background uploads for an agent's event reporter. Type 0 sends a generic event, and type 1 sends
 * at most one malware-detected event per day. Any other type makes a SOAP UploadInfection call to
 * the configured service. The reporter supplies the upload method and the Context used for
 * preferences and service settings.
 */
package app.agentutil;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import agent.task.PolicyEnforcer;
import com.zenroren.device.agent.AgentUtils;
import com.zenroren.device.agent.CustomerIdProvider;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Runs one of three uploads in the background, chosen by taskType; the params are strings, read
 * differently in each case.
 */
public final class UploadTask extends AsyncTask {
    /**
     * Provides uploadEvent and the Context used for preferences, the agent id and the service
     * settings.
     */
    public final PolicyEnforcer reporter;
    public final int taskType;

    public UploadTask(final PolicyEnforcer reporter, final int taskType) {
        super();
        this.taskType = taskType;
        this.reporter = reporter;
    }

    @Override
    public final Object doInBackground(final Object[] params) {
        switch (this.taskType) {
            case 0: {
                // Copies the params into a String[], so each one must be a String. The first three
                // are passed in order to uploadEvent, and its result is returned.
                final String[] event = Arrays.copyOf(params, params.length, String[].class);
                Log.i("EventUtils", "uploading event");
                return this.reporter.uploadEvent(event[0], event[1], event[2]);
            }
            case 1: {
                Log.i("EventUtils", "uploading infection");
                final String details = ((String[]) params)[0];
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.reporter.context);
                // at most one infection event per day
                final String uploadedKey = "InfectionEventUploaded-" + new SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().getTime());
                // The key ends with the local date, so a new key applies each calendar day. The
                // flag is set after uploadEvent returns, whatever it reported, and commit writes
                // it synchronously.
                if (!prefs.getBoolean(uploadedKey, false)) {
                    this.reporter.uploadEvent("MalwareDetected", "0", details);
                    final SharedPreferences.Editor edit = prefs.edit();
                    edit.putBoolean(uploadedKey, true);
                    edit.commit();
                }
                // This type never reports a result.
                return null;
            }
            default: {
                final String[] infection = Arrays.copyOf(params, params.length, String[].class);
                Log.i("EventUtils", "uploading infection");
                final String packageName = infection[0];
                final String fileName = infection[1];
                final String sha1 = infection[2];
                final String actionTaken = infection[3];
                // Expects four strings in this order: package name, file name, SHA-1 and action
                // taken. They are sent together with the agent id.
                final SoapObject soapObject = new SoapObject("http://tempuri.org/", "UploadInfection");
                final Context context = this.reporter.context;
                soapObject.addProperty("agentid", AgentUtils.getAgentId(context));
                soapObject.addProperty("packagename", packageName);
                soapObject.addProperty("filename", fileName);
                soapObject.addProperty("sha1", sha1);
                soapObject.addProperty("actiontaken", actionTaken);
                final SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                // Makes the envelope use .NET-style encoding for the request and response.
                soapEnvelope.dotNet = true;
                soapEnvelope.bodyOut = soapObject;
                final HttpTransportSE soapClient = new HttpTransportSE(CustomerIdProvider.getServiceProxy(context), CustomerIdProvider.getServiceUrl(context), CustomerIdProvider.getServiceTimeout(context));
                // Stays 0 when the call fails or the result is missing or not an integer, so 0
                // also stands for failure.
                int result = 0;
                try {
                    soapClient.call("http://tempuri.org/IAgentService/UploadInfection", soapEnvelope);
                    result = Integer.valueOf(((SoapObject) soapEnvelope.bodyIn).getProperty("UploadInfectionResult").toString());
                }
                catch (Exception ex) {
                    Log.e("UploadInfection", ex.toString());
                }
                return result;
            }
        }
    }
}
