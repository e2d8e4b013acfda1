package agent.task;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.appcompat.widget.HeartbeatManager;

import app.devicereport.DeviceReport;
import app.license.LicenseChecker;

import com.zenroren.device.agent.CustomerIdProvider;
import com.zenroren.device.agent.SMSReceiver;
import com.zenroren.device.agent.WiFiReceiver;
import com.zenroren.device.security.DeviceInfo;
import com.zenroren.device.security.LoginPage;
import com.zenroren.device.security.R;

import java.io.FileOutputStream;
import java.util.Date;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * One background job per use; mode picks it, the owner the caller hands in and the strings it
 * passes: 0 removes an enroller account (AdminServices; the Account), 1 reports an error to the
 * server (PolicyEnforcer; message, details), 4 uploads an SMS (SMSReceiver; sender, body, date,
 * code, token), 5 reports the Wi-Fi state (WiFiReceiver; connected flag, SSID, security, speed,
 * band, IP, MAC), 7 downloads the virus signatures to data.dat (HeartbeatManager with HeartbeatManager.signatureContext the context;
 * customer id), 8 reports one policy value (PolicyEnforcer; agent id, product id, section, key,
 * value), 9 checks the account status and hands it to the LicenseChecker (customer id, second id),
 * 11 shows the device report on a DeviceInfo screen.
 */
public final class AgentTask extends AsyncTask {
    public final Object owner;
    public final int mode;

    public AgentTask(Object owner, int mode) {
        this.owner = owner;
        this.mode = mode;
    }

    @Override
    public final Object doInBackground(Object[] params) {
        switch (mode) {
            case 0:
                try {
                    return AccountManager.get(((AdminServices) owner).context).removeAccount((Account) params[0], null, null, null)
                            .getResult().getBoolean(AccountManager.KEY_BOOLEAN_RESULT);
                } catch (Exception e) {
                    Log.e("dpcsupport", "Failed to remove account " + params[0], e);
                    return false;
                }
            case 1:
                ((PolicyEnforcer) owner).logErrorToServer((String) params[0], (String) params[1]);
                return null;
            case 4:
                return call(SMSReceiver.appContext, "UploadSMS", "sender", params[0], "body", params[1], "date", params[2],
                        "code", params[3], "token", params[4]);
            case 5:
                return call(((WiFiReceiver) owner).context, "UploadWiFiInfo", "connected", params[0], "ssid", params[1],
                        "security", params[2], "speed", params[3], "band", params[4], "ipaddress", params[5], "macaddress", params[6]);
            case 7: {
                Context context = (Context) HeartbeatManager.signatureContext;
                String signatures = call(context, "DownloadSignatures", "custid", params[0]);
                if (signatures.isEmpty()) {
                    return false;
                }
                try (FileOutputStream out = context.openFileOutput("data.dat", Context.MODE_PRIVATE)) {
                    out.write(signatures.getBytes());
                    return true;
                } catch (Exception e) {
                    Log.e("DownloadSignatures", e.toString());
                    return false;
                }
            }
            case 8:
                return call(((PolicyEnforcer) owner).context, "UpdatePolicy", "productid", params[1], "category", params[2],
                        "name", params[3], "value", params[4]);
            case 9: {
                Context context = (Context) ((LicenseChecker) owner).other;
                String status = LoginPage.getAccountStatus(context, (String) params[0], (String) params[1]);
                if (!status.isEmpty()) {
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putString("MDMLicense", status)
                            .putLong("LastAccountStatusCheckTime", new Date().getTime()).commit();
                }
                return status;
            }
            default:
                return new DeviceReport(3).describe((DeviceInfo) owner);
        }
    }

    @Override
    public final void onPostExecute(Object result) {
        switch (mode) {
            case 9:
                ((LicenseChecker) owner).notifyAccountStatus((String) result);
                return;
            case 11:
                DeviceInfo info = (DeviceInfo) owner;
                info.infoView = info.findViewById(R.id.deviceinfoText);
                info.infoView.setText((String) result);
                return;
            default:
                super.onPostExecute(result);
        }
    }

    /**
     * Calls IAgentService/method with the agent and customer ids and the given name/value pairs;
     * returns the method's result text, "" when it has none or the call failed.
     */
    public static String call(Context context, String method, Object... namesAndValues) {
        SoapObject request = new SoapObject("http://tempuri.org/", method);
        request.addProperty("agentid", CustomerIdProvider.getDeviceId(context));
        request.addProperty("custid", CustomerIdProvider.getCustomerId(context));
        for (int i = 0; i < namesAndValues.length; i += 2) {
            request.addProperty((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.bodyOut = request;
        try {
            new HttpTransportSE(CustomerIdProvider.getServiceUrl(context), CustomerIdProvider.getServiceTimeout(context),
                    CustomerIdProvider.getServiceContentLength(context)).call("http://tempuri.org/IAgentService/" + method, envelope);
            Object answer = ((SoapObject) envelope.bodyIn).getProperty(method + "Result");
            return answer == null ? "" : answer.toString();
        } catch (Exception e) {
            Log.e(method, e.toString());
            return "";
        }
    }
}
