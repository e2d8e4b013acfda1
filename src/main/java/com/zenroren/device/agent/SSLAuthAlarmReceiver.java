package com.zenroren.device.agent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenroren.device.security.SSLAuthenticate;

import app.integrity.AgentLogger;

/**
 * The timeout alarm that SSLAuthenticate.scheduleAuthTimeout sets: it ends the SSL
 * authentication session.
 */
public class SSLAuthAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (SSLAuthenticate.disableSslAuth(context)) {
            AgentLogger.logAndUpload(context, "SSL authentication session timed out.");
        }
    }
}
