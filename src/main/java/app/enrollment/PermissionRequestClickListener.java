/*
 * Walks the permission screen's list one permission per tap. Index 0 requests the first entry that
 * is neither flagged nor already granted, then returns. When none remain, it opens the main page
 * and finishes. Any other index goes straight to the main page.
 */
package app.enrollment;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.View;

import com.zenroren.device.security.EnablePermission;
import com.zenroren.device.security.MainPage;

import java.util.Iterator;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public final class PermissionRequestClickListener implements View.OnClickListener {
    public final int index;
    public final EnablePermission activity;

    public PermissionRequestClickListener(EnablePermission enablePermission, int which) {
        this.index = which;
        this.activity = enablePermission;
    }

    @Override
    public void onClick(View v) {
        switch (index) {
            case 0:
                Iterator<PermissionEntry> it = activity.permissions.iterator();
                while (it.hasNext()) {
                    PermissionEntry perm = it.next();
                    // Skips entries already requested by this flow or already granted by the
                    // system.
                    if (perm.granted || ContextCompat.checkSelfPermission(EnablePermission.instance, perm.permission) == PackageManager.PERMISSION_GRANTED) {
                        continue;
                    }

                    EnablePermission.statusView.setText("Enabling permission:" + perm.permission);
                    Log.d("EnablePermission", "Enabling permission: " + perm.permission);

                    ActivityCompat.requestPermissions(activity, new String[]{perm.permission}, 1);
                    EnablePermission.requestStatusView.setText("Requested permission: " + perm.permission);
                    // The flag is set right after the request, not on grant, so a denied
                    // permission is not asked for again on the next tap. Request code 1 is used
                    // for every permission.
                    perm.granted = true;
                    return;
                }

                // Reached only when every entry was skipped, which includes an empty list.
                activity.startActivity(new Intent(EnablePermission.instance, MainPage.class));
                activity.finish();
                break;

            default:
                activity.startActivity(new Intent(EnablePermission.instance, MainPage.class));
                activity.finish();
                break;
        }
    }
}
