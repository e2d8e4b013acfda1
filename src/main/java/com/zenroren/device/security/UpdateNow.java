/*
 * Screen with two buttons that both use UpdateNowClickListener: index 0 for the install-apps
 * button and 1 for the update-now button. The up arrow acts as back.
 */
package com.zenroren.device.security;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import ui.UpdateNowClickListener;

public class UpdateNow extends AppCompatActivity {
    /**
     * Static so that code outside the activity can reach the status label. It points at the view
     * of the most recently created screen.
     */
    public static TextView updateStatusText;
    public static boolean updateInProgress;

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.setContentView(R.layout.updatenow);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        updateStatusText = (TextView)this.findViewById(R.id.updatenowstatus);
        Button button = (Button)this.findViewById(R.id.installappsstartbutton);
        button.setOnClickListener(new UpdateNowClickListener(this, 0));
        button = (Button)this.findViewById(R.id.updatenowstartbutton);
        button.setOnClickListener(new UpdateNowClickListener(this, 1));
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            this.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }
}
