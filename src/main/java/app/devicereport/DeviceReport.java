package app.devicereport;

import android.content.Context;

import com.zenroren.device.agent.DeviceUtils;

import java.util.HashMap;
import java.util.TreeMap;

/**
 * The device's details as text, one "name=value" line each in name order, from the collectors of
 * the property blob (hardware, network, battery). CPBroadcastReceiver shares it as the DeviceInfo
 * policy and the DeviceInfo screen shows it (AgentTask mode 11); kind is the role its callers give (3).
 */
public final class DeviceReport {
    public final int kind;

    public DeviceReport(int kind) {
        this.kind = kind;
    }

    public String describe(Context context) {
        // each collector clears the map it is given, so their parts are gathered one by one
        HashMap part = new HashMap();
        TreeMap properties = new TreeMap();
        new DeviceUtils(context).getDeviceInfo(part);
        properties.putAll(part);
        DeviceUtils.getNetworkInfo(part);
        properties.putAll(part);
        DeviceUtils.getBatteryInfo(part);
        properties.putAll(part);
        StringBuilder report = new StringBuilder();
        for (Object entry : properties.entrySet()) {
            report.append(entry).append('\n');
        }
        return report.toString();
    }
}
