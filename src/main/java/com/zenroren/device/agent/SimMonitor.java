/*
 * Watches the SIM card and reports removal, first detection or replacement to the server, once per
 * event until that event is re-armed. The broadcast receiver and checkSimChange both end in
 * sendSimAlert, which compares the current SIM serial with the one stored under SimSerialNumber,
 * builds a message, uploads it, marks the event as sent and stores the current serial.
 * clearAlertSent re-arms an event by blanking its alert-sent flag, and all state lives in the
 * default shared preferences.
 */
package com.zenroren.device.agent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import app.agentutil.DeviceUtils2;
import app.agentutil.DeviceUtils3;
import app.agentutil.UploadTask;
import androidx.concurrent.futures.ErrorLogger;
import app.integrity.AgentLogger;
import agent.task.PolicyEnforcer;

public class SimMonitor extends BroadcastReceiver {

    private static final String SIM_DEVICE_KEY = "SimSerialNumber";

    @Override
    public final void onReceive(Context context, Intent intent) {
        // The state comes from the ss extra. A missing or UNKNOWN state is ignored, and any state
        // other than LOADED or ABSENT is reported as not absent.
        if (intent.getAction().equals("android.intent.action.SIM_STATE_CHANGED")) {
            String stateStr = intent.getStringExtra("ss");
            if (stateStr != null && !"UNKNOWN".equals(stateStr)) {
                if ("LOADED".equals(stateStr)) {
                    sendSimAlert(context, false, true);
                } else if ("ABSENT".equals(stateStr)) {
                    sendSimAlert(context, true, false);
                } else {
                    sendSimAlert(context, false, false);
                }
            }
        }
    }

    /**
     * Blanks SIM-<event>-alert-sent for the event name passed in, such as "removed", so that the
     * next alert of that kind is sent again.
     */
    public static void clearAlertSent(Context context, String newSIM) {
        String alertLabel = ErrorLogger.concat("SIM-", newSIM, "-alert-sent");
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context)
                .edit();
        editor.putString(alertLabel, "");
        editor.commit();
    }

    public static void sendSimAlert(Context context, boolean simAbsent, boolean simLoaded) {
        try {
            // Returning here stores neither the serial nor a flag, so the same change is reported
            // by a later call once the network is back.
            if (!DeviceUtils3.isNetworkAvailable(context)) {
                AgentLogger.writeLog(context, "Can not send alert now, Internet is unavailable. "
                        + "Will be trying again later.");
                return;
            }

            TelephonyManager manager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            if (manager != null) {
                String newSim = manager.getSimSerialNumber();
                String oldSim = PreferenceManager
                        .getDefaultSharedPreferences(context)
                        .getString(SIM_DEVICE_KEY, "");

                boolean newSimAvailable = newSim != null && !newSim.isEmpty();
                boolean oldSimAvailable = oldSim != null && !oldSim.isEmpty();

                // A stored serial that matches the current one, or no serial on either side, means
                // there is nothing to report.
                if (newSimAvailable && oldSimAvailable && oldSim.equals(newSim)) {
                    String msg = "no change in the SIM: " + newSim;
                    Log.d("SimMonitor", msg);
                    return;
                } else if (!newSimAvailable && !oldSimAvailable) {
                    String msg = "no valid SIM found";
                    Log.d("SimMonitor", msg);
                    return;
                }

                String message;
                String event = "detected";
                // The label is used only to pick a fallback below and to gate the sent check.
                String newSimCardLabel = oldSim;
                String newOperatorName = manager.getNetworkOperatorName();
                String callbackNumber = DeviceUtils2.getPhoneNumber(context);

                // Removal re-arms the detected and changed alerts, so reinserting a card reports
                // again, and a present card re-arms the removed alert. The label keeps the old
                // serial here.
                if (simAbsent || manager.getSimState() == TelephonyManager.SIM_STATE_ABSENT) {
                    // SIM_STATE_ABSENT, the SIM card has removed from phone
                    message = "The SIM card has been removed from the phone.";
                    clearAlertSent(context, "detected");
                    clearAlertSent(context, "changed");
                    event = "removed";
                } else {
                    // the SIM card is present in the phone
                    message = "The SIM card has been detected in the phone.";
                    clearAlertSent(context, "removed");
                    // Example: with stored serial A, current serial B and a card present, the
                    // event is changed, the message says changed, SIM-changed-alert-sent is set
                    // and B is stored, so a later call with B returns at the no-change check.
                    if (oldSimAvailable) {
                        message = "The SIM card has been changed in the phone.";
                        event = "changed";
                    }
                    newSimCardLabel = newSim;
                }

                if (!TextUtils.isEmpty(newOperatorName)) {
                    message = message + " New operator: " + newOperatorName;
                }
                if (!TextUtils.isEmpty(callbackNumber)) {
                    message += ", New phone number: " + callbackNumber;
                }
                // With no serial to show, the label falls back to the phone number and then to
                // unknown, so it is never empty after this block.
                if (TextUtils.isEmpty(newSimCardLabel)) {
                    newSimCardLabel = callbackNumber;
                    if (TextUtils.isEmpty(newSimCardLabel)) {
                        newSimCardLabel = "unknown";
                    }
                }

                // Here event is always detected, removed or changed and the label is non-empty, so
                // the sent check always runs, and a flag of true stops a repeat of the same event.
                if (!TextUtils.isEmpty(event) && !TextUtils.isEmpty(newSimCardLabel)) {
                    String keyAlertSent = "SIM-" + event + "-alert-sent";
                    String alertSent = PreferenceManager
                            .getDefaultSharedPreferences(context).getString(keyAlertSent, "");
                    if (alertSent.equals("true")) {
                        return;
                    }
                }

                AgentLogger.logAndUpload(context, message);
                Log.d("SimMonitor", message);

                UploadTask uploadTask = new UploadTask(new PolicyEnforcer(context, false), 0);
                uploadTask.execute(new String[]{"SIMChanged", "3", message});

                // The flag is set and the serial stored only after the alert has been logged and
                // its upload started.
                String keyAlertSent = "SIM-" + event + "-alert-sent";
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(
                        context).edit();
                editor.putString(keyAlertSent, "true");
                editor.commit();

                editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                // On removal newSim can be null, and putString with null removes the key, so the
                // next read returns an empty serial and a card inserted later counts as detected,
                // not changed.
                editor.putString(SIM_DEVICE_KEY, newSim);
                editor.commit();

                Toast toast = Toast.makeText(context, "Zenroren: SIM card change detected",
                        Toast.LENGTH_SHORT);
                toast.show();
            }
        } catch (Throwable th) {
            ErrorLogger.logError(th, new StringBuilder("exception: "), "SimAlert");
        }
    }

    /**
     * Checks for a change without a broadcast. On the first run, with no stored serial but a
     * current one, it only stores the serial and sends no alert, while a stored serial that
     * differs from the current one, including a card that is now missing, goes to sendSimAlert
     * with both flags false.
     */
    public static void checkSimChange(Context context) {
        try {
            TelephonyManager manager = (TelephonyManager)
                    context.getSystemService(Context.TELEPHONY_SERVICE);
            if (manager != null) {
                String newSim = manager.getSimSerialNumber();
                String oldSim = PreferenceManager
                        .getDefaultSharedPreferences(context)
                        .getString(SIM_DEVICE_KEY, "");

                // oldSim comes from getString with an empty default and is not null, so the else
                // branch is reached only when both serials are empty or missing.
                if ((oldSim != null && (!oldSim.isEmpty() || newSim != null &&
                        !newSim.isEmpty()))) {
                    if (oldSim.isEmpty()) {
                        Log.d("SimMonitor", "no old sim found, running first time?");
                        SharedPreferences.Editor editor = PreferenceManager.
                                getDefaultSharedPreferences(context).edit();
                        editor.putString(SIM_DEVICE_KEY, newSim);
                        editor.commit();
                        return;
                    } else if (oldSim.equals(newSim)) {
                        Log.d("SimMonitor", "no change in the SIM: " + newSim);
                        return;
                    }
                    String msg = "SIM changed, newSIM: " + newSim + ", oldSIM = " +
                            oldSim;
                    Log.d("SimMonitor", msg);
                    sendSimAlert(context, false, false);
                } else {
                    Log.d("SimMonitor", "no new and old sim found. " +
                            "Phone never had a SIM yet.");
                }
            }
        } catch (Throwable th) {
            ErrorLogger.logError(th, new StringBuilder("CheckChange error: "), "SimMonitor");
        }
    }

}
