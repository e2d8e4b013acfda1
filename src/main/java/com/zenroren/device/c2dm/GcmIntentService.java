package com.zenroren.device.c2dm;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.widget.HeartbeatManager;

import com.zenroren.device.agent.CommandManager;
import com.zenroren.device.utils.UIUTils;
import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * {@code GcmMessageReceiver} (a {@code WakefulBroadcastReceiver}) holds a
 * partial wake lock for this service while the service does its work. When the
 * service is finished, it calls {@code completeWakefulIntent()} to release the
 * wake lock.
 */
public class GcmIntentService extends IntentService {

	public GcmIntentService() {
		// Names the worker thread that runs onHandleIntent, one intent at a time.
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging
				.getInstance(GcmIntentService.this);
		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);

		// An intent with empty extras skips all handling but still reaches the wake lock release
		// below.
		if (!extras.isEmpty()) { // has effect of unparcelling Bundle
			/*
			 * Filter messages based on message type. Since it is likely that
			 * GCM will be extended in the future with new message types, just
			 * ignore any message types you're not interested in, or that you
			 * don't recognize.
			 */
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
					.equals(messageType)) {
				Log.i("GcmIntentService", "Send error: " + extras.toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
					.equals(messageType)) {
				Log.i("GcmIntentService",
						"Deleted messages on server: " + extras.toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
					.equals(messageType)) {
				Log.i("GcmIntentService", "Message Received: " + extras.toString());
				// Shown for every data message, before the command is known and even if no command
				// matches.
				UIUTils.showToast(this,
						"Update received from the administrator.");
				// The command name is looked up in the textual form of the extras
				String msgData = extras.toString();
				if (msgData != null) {
					// Order matters: "cmdHeartBeatFullProps" contains "cmdHeartBeat", so the
					// full-props check must come first or it would be taken as a plain heartbeat.
					// Matching is by substring anywhere in the extras text, keys or values.
					if (msgData.contains("cmdHeartBeatFullProps")) {
						new HeartbeatManager(4).startHeartbeat(this, "cmdHeartBeatFullProps", true, true);
					} else if (msgData.contains("cmdHeartBeat")) {
						new HeartbeatManager(4).startHeartbeat(this, "cmdHeartBeat", true, false);
					} else if (msgData.contains("cmdCenter")) {
						// cmd center values
						new CommandManager(this).start();
					}
				}

			}
		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmMessageReceiver.completeWakefulIntent(intent);
	}
}
