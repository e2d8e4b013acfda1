package app.widget;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import com.zenroren.device.antivirus.ScanNotifyUI;

import java.io.File;

/**
 * The button of the virus notification screen (action 9): on an infection it removes what the
 * notification names, starting the uninstall of an app or deleting a file; then the screen closes.
 */
public final class ActionButtonListener implements View.OnClickListener {
    public final ScanNotifyUI activity;
    public final int action;

    public ActionButtonListener(ScanNotifyUI activity, int action) {
        this.activity = activity;
        this.action = action;
    }

    @Override
    public final void onClick(View v) {
        if (activity.isInfected && activity.messageText != null) {
            if (activity.isAppScan) {
                Intent intent = new Intent(Intent.ACTION_DELETE);
                intent.setData(Uri.parse("package:" + activity.messageText));
                intent.putExtra(Intent.EXTRA_DATA_REMOVED, true);
                activity.startActivity(intent);
            } else if (!new File(activity.messageText).delete()) {
                Log.e("ScanNotifyUI", "Failed to delete the file: " + activity.messageText);
            }
        }
        activity.finish();
    }
}
