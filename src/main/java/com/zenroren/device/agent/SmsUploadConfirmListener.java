/*
 * Handles acceptance of the SMS upload prompt: it stores "1" under SMSUploadAllowedByUser in the
 * default preferences and then starts an AgentTask of type 4 for the message held by this
 * listener. The constructor captures the message's fields so the click can pass them on later.
 */
package com.zenroren.device.agent;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import agent.task.AgentTask;

public final class SmsUploadConfirmListener implements DialogInterface.OnClickListener {
    public final String sender;
    public final String body;
    public final String date;
    public final String code;
    public final String token;
    public final SMSReceiver smsReceiver;

    public SmsUploadConfirmListener(SMSReceiver smsReceiver, String sender, String body, String date, String code, String token) {
        this.smsReceiver = smsReceiver;
        this.sender = sender;
        this.body = body;
        this.date = date;
        this.code = code;
        this.token = token;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        SharedPreferences shareprefs = PreferenceManager.getDefaultSharedPreferences(SMSReceiver.appContext);
        SharedPreferences.Editor shareprefseditor = shareprefs.edit();
        shareprefseditor.putString("SMSUploadAllowedByUser", "1");
        // The consent is committed before the task starts, so the stored choice is already "1"
        // while the upload runs.
        shareprefseditor.commit();
        // The array order, sender, body, date, code and token, is the order the type 4 task reads.
        new AgentTask(smsReceiver, 4).execute(new String[] {
            sender, body, date, code, token
        });
    }
}
