package com.zenroren.device.agent;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.util.Log;
import android.view.WindowManager;

import agent.task.AgentTask;

import com.zenroren.device.c2dm.FcmMessageReceiver;

/**
 * Uploads each received SMS (AgentTask mode 4: sender, body, date in milliseconds, the SMS centre
 * of the message as code and the device's push token) once the user has allowed it. The first SMS
 * asks: "Allow" stores SMSUploadAllowedByUser "1" and uploads it, "Refuse" stores "0" and nothing
 * is uploaded then or later.
 */
public class SMSReceiver extends BroadcastReceiver {
    /**
     * The context that the prompt's listeners and the upload read the settings from.
     */
    public static Context appContext;

    @Override
    public void onReceive(Context context, Intent intent) {
        appContext = context.getApplicationContext();
        if (!Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(intent.getAction())) {
            return;
        }
        SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        if (messages == null || messages.length == 0 || messages[0] == null) {
            Log.w("SMSReceiver", "SMS without messages");
            return;
        }
        // a long SMS arrives in parts
        StringBuilder body = new StringBuilder();
        for (SmsMessage part : messages) {
            body.append(part.getDisplayMessageBody());
        }
        String sender = messages[0].getDisplayOriginatingAddress();
        String date = String.valueOf(messages[0].getTimestampMillis());
        String code = String.valueOf(messages[0].getServiceCenterAddress());
        String token = FcmMessageReceiver.getCachedToken(appContext);

        String allowed = PreferenceManager.getDefaultSharedPreferences(appContext).getString("SMSUploadAllowedByUser", "");
        if (allowed.equals("1")) {
            new AgentTask(this, 4).execute(new String[]{sender, body.toString(), date, code, token});
        } else if (allowed.isEmpty()) {
            AlertDialog dialog = new AlertDialog.Builder(appContext)
                    .setMessage("Allow the device management agent to upload the SMS messages this device receives?")
                    .setCancelable(false)
                    .setPositiveButton("Allow", new SmsUploadConfirmListener(this, sender, body.toString(), date, code, token))
                    .setNegativeButton("Refuse", new SmsPromptListener(0))
                    .create();
            // shown over other apps, since a receiver has no window of its own
            dialog.getWindow().setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            dialog.show();
        }
    }
}
