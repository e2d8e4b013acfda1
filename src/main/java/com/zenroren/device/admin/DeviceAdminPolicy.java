package com.zenroren.device.admin;

import android.app.Activity;
import android.app.admin.DeviceAdminReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.zenroren.device.security.R;

/**
 * The app's device administrator. Its policies are listed in res/xml/device_admin.xml.
 */
public class DeviceAdminPolicy extends DeviceAdminReceiver {
    public static ComponentName getComponentName(Context context) {
        return new ComponentName(context.getApplicationContext(), DeviceAdminPolicy.class);
    }

    /**
     * The administrator's message, opened by the "sendmessage" command with its id and text; the
     * close button (SendMessageClickListener) reports it as read.
     */
    public static class Controller extends Activity {
        public String command;
        public String commandId;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.admin_message);
            command = getIntent().getStringExtra("command");
            commandId = getIntent().getStringExtra("commandid");
            ((TextView) findViewById(R.id.adminmessagetext)).setText(getIntent().getStringExtra("message"));
            findViewById(R.id.adminmessageclose).setOnClickListener(new SendMessageClickListener(this));
        }
    }
}
