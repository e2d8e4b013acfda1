/*
 * Opens one main-menu screen on top of the main page, chosen by the index fixed at construction.
 * The choices are 0 scanner, 1 device info, 2 activity log, 3 MDM disable, 4 update and 5 SSL
 * authentication; any other value opens the EULA. The main page is not finished, so Back returns
 * to it.
 */
package app.enrollment;

import android.content.Intent;
import android.view.View;

import com.zenroren.device.antivirus.ScannerUI;
import com.zenroren.device.security.ActivityLogUI;
import com.zenroren.device.security.DeviceInfo;
import com.zenroren.device.security.DisableMDM;
import com.zenroren.device.security.MainPage;
import com.zenroren.device.security.SSLAuthenticate;
import com.zenroren.device.security.ShowEULA;
import com.zenroren.device.security.UpdateNow;

public final class MainMenuClickListener implements View.OnClickListener {
    /**
     * Each button gets its own listener with its own index. No check rejects an out-of-range
     * value; it simply falls to the EULA screen.
     */
    public final int index;
    public final MainPage activity;

    public MainMenuClickListener(MainPage mainPage, int which) {
        index = which;
        activity = mainPage;
    }

    @Override
    public void onClick(View v) {
        switch (index) {
            case 0:
                activity.startActivity(new Intent(activity, ScannerUI.class));
                break;
            case 1:
                activity.startActivity(new Intent(activity, DeviceInfo.class));
                break;
            case 2:
                activity.startActivity(new Intent(activity, ActivityLogUI.class));
                break;
            case 3:
                activity.startActivity(new Intent(activity, DisableMDM.class));
                break;
            case 4:
                activity.startActivity(new Intent(activity, UpdateNow.class));
                break;
            case 5:
                activity.startActivity(new Intent(activity, SSLAuthenticate.class));
                break;
            default:
                activity.startActivity(new Intent(activity, ShowEULA.class));
                break;
        }
    }
}
