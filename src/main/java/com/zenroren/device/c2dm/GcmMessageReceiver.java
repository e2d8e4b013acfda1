package com.zenroren.device.c2dm;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.legacy.content.WakefulBroadcastReceiver;

/**
 * Receives the legacy push broadcast (com.google.android.c2dm.intent.RECEIVE) and hands it to
 * GcmIntentService under a wake lock, which the service releases when done.
 */
public class GcmMessageReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        startWakefulService(context, intent.setComponent(new ComponentName(context.getPackageName(), GcmIntentService.class.getName())));
        setResultCode(Activity.RESULT_OK);
    }
}
