package app.devicereport;

import android.content.Context;

import com.zenroren.device.agent.DeviceUtils;

import java.util.HashMap;
import java.util.TreeMap;

/**
 * The device's details as text, one "name=value" line each in name order, from the collectors of
 * the property blob (hardware, network, battery). CPBroadcastReceiver shares it as the DeviceInfo
 * policy; kind is the role its caller gives (3).
 */
public final class DeviceReport {
    public final int kind;

    public DeviceReport(int kind) {
        this.kind = kind;
    }

    public String describe(Context context) {
        HashMap properties = new HashMap();
        new DeviceUtils(context).getDeviceInfo(properties);
        DeviceUtils.getNetworkInfo2(properties);
        DeviceUtils.getBatteryInfo(properties);
        StringBuilder report = new StringBuilder();
        for (Object entry : new TreeMap(properties).entrySet()) {
            report.append(entry).append('\n');
        }
        return report.toString();
    }
}
