package androidx.appcompat.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import agent.task.AgentTask;

import com.zenroren.device.agent.AgentAlarmReceiver;
import com.zenroren.device.agent.AgentUtils;
import com.zenroren.device.agent.CustomerIdProvider;
import com.zenroren.device.agent.HeartbeatTask;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpsTransportSE;

/**
 * The app's merged helper class: the role given to the constructor picks what an instance does.
 */
public final class HeartbeatManager {
    public final int role;

    /** The context that the virus-signature download (AgentTask mode 7) runs with. */
    public static Object signatureContext;

    public HeartbeatManager(int role) {
        this.role = role;
    }

    // Role 26 (MdmActionListener): the virus signature download after enrollment, with signatureContext its context.

    // role 4: the heartbeat manager

    /** How often the heartbeat alarm fires: every 30 minutes. */
    public static final long HEARTBEAT_INTERVAL_MILLIS = 30 * 60 * 1000L;

    /**
     * Starts a heartbeat in the background (HeartbeatTask type 0). source names what asked for it;
     * onDemand is false only for the periodic alarm; fullProps also uploads the property blob.
     */
    public final void startHeartbeat(Context context, String source, boolean onDemand, boolean fullProps) {
        new HeartbeatTask(this, 0).execute(context, onDemand, fullProps, source);
    }

    /**
     * The heartbeat itself, on a background thread: tells the server the agent is alive, with the
     * source and whether it was asked for; with fullProps it then uploads the device's properties.
     * Returns the server's answer, "" when the call failed.
     */
    public static String sendHeartbeat(Context context, String source, boolean onDemand, boolean fullProps) {
        String agentId = AgentUtils.getAgentId(context);
        String answer = AgentTask.call(context, "HeartBeat", "productid", CustomerIdProvider.getProductId(),
                "agentversion", AgentUtils.getAgentVersion(context), "source", source, "ondemand", String.valueOf(onDemand));
        Log.i("HeartBeat", "Heartbeat sent. Source:" + source);
        if (fullProps) {
            new AgentUtils(context);
            uploadProperties(context, AgentUtils.collectProperties(), agentId);
        }
        return answer;
    }

    /**
     * Uploads the property blob of AgentUtils.collectProperties for the agent. Returns the server's
     * result ("1" when stored), "0" when the call failed.
     */
    public static String uploadProperties(Context context, String properties, String agentId) {
        SoapObject request = new SoapObject("http://tempuri.org/", "UploadProperties");
        request.addProperty("agentid", agentId);
        request.addProperty("custid", CustomerIdProvider.getCustomerId(context));
        request.addProperty("properties", properties);
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.bodyOut = request;
        try {
            new HttpsTransportSE(CustomerIdProvider.getServerHost(context), CustomerIdProvider.getServerPort(context),
                    CustomerIdProvider.getServerPath(context)).call("http://tempuri.org/IAgentService/UploadProperties", envelope);
            String result = ((SoapObject) envelope.bodyIn).getProperty("UploadPropertiesResult").toString();
            Log.i("UploadPropertiesTask", "properties uploaded, result: " + result);
            return result;
        } catch (Exception e) {
            Log.e("UploadPropertiesTask", "error uploading properties: " + e);
            return "0";
        }
    }

    /**
     * Sets (start true) or cancels (false) the repeating alarm that fires AgentAlarmReceiver every
     * HEARTBEAT_INTERVAL_MILLIS; setting it again replaces the earlier one.
     */
    public static void setHeartbeatAlarm(Context context, boolean start) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent alarm = PendingIntent.getBroadcast(context, 0, new Intent(context, AgentAlarmReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        alarmManager.cancel(alarm);
        if (start) {
            alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + HEARTBEAT_INTERVAL_MILLIS, HEARTBEAT_INTERVAL_MILLIS, alarm);
            Log.i("HeartBeat", "Heartbeat alarm set");
        }
    }
}
