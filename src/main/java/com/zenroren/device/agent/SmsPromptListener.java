/*
 * Handles the SMS upload prompt's buttons by action: 0 records the user's refusal as "0" under
 * SMSUploadAllowedByUser in the default preferences, 1 and 2 dismiss the dialog, and any other
 * value cancels it. SMSReceiver.appContext must be set before action 0 is clicked.
 */
package com.zenroren.device.agent;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public final class SmsPromptListener implements DialogInterface.OnClickListener {
    public final int action;

    public SmsPromptListener(int action) {
        this.action = action;
    }

    @Override
    public final void onClick(DialogInterface dialog, int whichButton) {
        switch(action) {
            default:
                // cancel also triggers any cancel listener set on the dialog, unlike dismiss in
                // cases 1 and 2.
                dialog.cancel();
                break;

            case 0:
                SharedPreferences shareprefs = PreferenceManager.getDefaultSharedPreferences(SMSReceiver.appContext);
                SharedPreferences.Editor shareprefseditor = shareprefs.edit();
                shareprefseditor.putString("SMSUploadAllowedByUser", "0");
                shareprefseditor.commit();
                break;

            case 1:
                dialog.dismiss();
                break;

            case 2:
                dialog.dismiss();
                break;
        }
    }
}
