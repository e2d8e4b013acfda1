package com.zenroren.device.utils;

import android.app.AlertDialog;
import android.content.Context;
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

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static void notify(Context context, String message) {
        DeviceUtils2.showNotification(context, context.getString(R.string.app_name), message, null, "user_notice");
    }
}
