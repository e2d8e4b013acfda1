package com.zenroren.device.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import app.agentutil.DeviceUtils2;

import com.zenroren.device.security.R;

/**
 * Dialogs, toasts and notifications shown to the user.
 */
public final class UIUTils {
    /**
     * A message with one button that closes it; context must be an activity.
     */
    public static void showMessageDialog(Context context, String message, String buttonText) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.app_name)
                .setMessage(message)
                .setPositiveButton(buttonText, null)
                .show();
    }

    /**
     * Shows the toast on the main thread; from a worker thread (GcmIntentService) it is posted there.
     */
    public static void showToast(final Context context, final String message) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    public static void notify(Context context, String message) {
        DeviceUtils2.showNotification(context, context.getString(R.string.app_name), message, null, "user_notice");
    }
}
