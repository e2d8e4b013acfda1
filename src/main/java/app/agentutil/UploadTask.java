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
    public final PolicyEnforcer reporter;
    public final int taskType;

    public UploadTask(final PolicyEnforcer reporter, final int ordinal) {
        super();
        this.taskType = ordinal;
        this.reporter = reporter;
    }

    @Override
    public final Object doInBackground(final Object[] array) {
        switch (this.taskType) {
            case 0: {
                final String[] array2 = Arrays.copyOf(array, array.length, String[].class);
                Log.i("EventUtils", "uploading event");
                // Needs at least three strings, passed to uploadEvent in order; its result becomes
                // the task result.
                return this.reporter.uploadEvent(array2[0], array2[1], array2[2]);
            }
            case 1: {
                Log.i("EventUtils", "uploading infection");
                final String s = ((String[]) array)[0];
                final PolicyEnforcer reporter = this.reporter;
                final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(reporter.context);
                final Calendar instance = Calendar.getInstance();
                // at most one infection event per day
                final String string = "InfectionEventUploaded-" + new SimpleDateFormat("yyyy-MM-dd").format(instance.getTime());
                // The key holds the date in the default time zone, so repeat calls on the same day
                // are skipped. The flag is written only after uploadEvent returns, so a throw
                // leaves the day open for another try.
                if (!defaultSharedPreferences.getBoolean(string, false)) {
                    reporter.uploadEvent("MalwareDetected", "0", s);
                    final SharedPreferences.Editor edit = defaultSharedPreferences.edit();
                    edit.putBoolean(string, true);
                    // commit writes synchronously, so a task started right after this one already
                    // sees the flag.
                    edit.commit();
                }
                return null;
            }
            default: {
                // Needs four strings: package name, file name, SHA-1 and action taken.
                final String[] array3 = Arrays.copyOf(array, array.length, String[].class);
                Log.i("EventUtils", "uploading infection");
                final String s2 = array3[0];
                final String s3 = array3[1];
                final String s4 = array3[2];
                final String s5 = array3[3];
                final PolicyEnforcer reporter2 = this.reporter;
                final SoapObject soapObject = new SoapObject("http://tempuri.org/", "UploadInfection");
                final Context context = reporter2.context;
                soapObject.addProperty("agentid", AgentUtils.getAgentId(context));
                soapObject.addProperty("packagename", s2);
                soapObject.addProperty("filename", s3);
                soapObject.addProperty("sha1", s4);
                soapObject.addProperty("actiontaken", s5);
                final SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                soapEnvelope.dotNet = true;
                soapEnvelope.bodyOut = soapObject;
                final HttpTransportSE soapClient = new HttpTransportSE(CustomerIdProvider.getServiceProxy(context), CustomerIdProvider.getServiceUrl(context), CustomerIdProvider.getServiceTimeout(context));
                // Stays 0 when the call or the parse fails, so a failure cannot be told apart from
                // a server result of 0.
                int intValue = 0;
                try {
                    soapClient.call("http://tempuri.org/IAgentService/UploadInfection", soapEnvelope);
                    // A non-numeric result throws NumberFormatException, which the catch below
                    // turns into a return of 0.
                    intValue = Integer.valueOf(((SoapObject) soapEnvelope.bodyIn).getProperty("UploadInfectionResult").toString());
                }
                catch (Exception ex) {
                    Log.e("UploadInfection", ex.toString());
                }
                return intValue;
            }
        }
    }
}
