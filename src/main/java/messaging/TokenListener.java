package messaging;

import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * Stores the FCM token that FirebaseMessaging.getToken() brings under "fcm_token", where
 * FcmMessageReceiver.getCachedToken reads it.
 */
public final class TokenListener implements OnCompleteListener<String> {
    public final SharedPreferences preferences;
    public final int mode;

    public TokenListener(SharedPreferences preferences, int mode) {
        this.preferences = preferences;
        this.mode = mode;
    }

    @Override
    public void onComplete(Task<String> task) {
        if (!task.isSuccessful()) {
            Log.w("FcmMessageReceiver", "Fetching the FCM token failed", task.getException());
            return;
        }
        Log.d("FcmMessageReceiver", "FCM token received: " + task.getResult());
        preferences.edit().putString("fcm_token", task.getResult()).apply();
    }
}
