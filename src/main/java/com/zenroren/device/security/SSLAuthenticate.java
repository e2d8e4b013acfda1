/*
 * Screen for a limited SSL authentication session. onCreate and onResume enable the start button
 * only while today's attempt count, stored under the key from getDailyAttemptKey, is below 5. They
 * enable the end button only while "SSLAuthEnable" is true. Static helpers turn the session flag
 * off (disableSslAuth), schedule the SSLAuthAlarmReceiver broadcast after the configured duration
 * (scheduleAuthTimeout), and run shell commands that clear the global proxy settings
 * (runProxyResetCommands).
 */
package com.zenroren.device.security;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zenroren.device.admin.DeviceAdminPolicy;
import com.zenroren.device.agent.SSLAuthAlarmReceiver;

import app.common.PolicyStore;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import app.device.setup.TermsClickListener;

import app.integrity.AgentLogger;

import ui.SslAuthEnableClickListener;

import app.policy.PolicyEnforcer;

import app.agentutil.PackageUtils;
import app.agentutil.ShellResult;

public class SSLAuthenticate extends AppCompatActivity {
    /**
     * Returns true only when "SSLAuthEnable" was true and every step succeeded. It returns false
     * when the flag is off or any step throws, and in the failure case the flag stays true.
     */
    public static boolean disableSslAuth(Context context) {
        try {
            if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("SSLAuthEnable", false)) {
                PolicyEnforcer.enforceProxyPolicy(context, new PolicyStore(context));
                String packageList = PreferenceManager.getDefaultSharedPreferences(context).getString("SSLAuthSuspendPkgList", "");
                if (!packageList.isEmpty()) {
                    // The list may mix separators: "a.b;c.d,e.f" gives three package names, and
                    // all of them are unsuspended.
                    String[] packages = packageList.split("[;,]");
                    ((DevicePolicyManager)context.getSystemService(Context.DEVICE_POLICY_SERVICE))
                            .setPackagesSuspended(new ComponentName(context, DeviceAdminPolicy.class), packages, false);
                }
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                editor.putBoolean("SSLAuthEnable", false);
                // commit writes synchronously, so the flag is cleared on disk before true is
                // returned.
                editor.commit();
                return true;
            }
        }
        catch (Throwable throwable) {
            Log.e("DisableSSLAuth", "Error: " + throwable.toString());
            AgentLogger.logAndUpload(context, "Could not end SSL authentication session, Error: " + throwable.getMessage());
        }
        return false;
    }

    /**
     * The key changes with the local date in yyyy-MM-dd form. Each day therefore reads a new
     * counter that starts at 0, with no reset code needed.
     */
    public static String getDailyAttemptKey() {
        return "SSLAuthAttempts-" + new SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().getTime());
    }

    public static void scheduleAuthTimeout(SSLAuthenticate activity, Context context) {
        // Duration preference is in minutes; non-positive values fall back to two minutes
        String duration = PreferenceManager.getDefaultSharedPreferences(context).getString("SSLAuthDuration", "2");
        long defaultSeconds = 120L;
        long seconds;
        if (duration != null && duration.length() > 0) {
            // "10" gives 600 seconds. Long.valueOf throws NumberFormatException for non-numeric
            // text, and that exception reaches the caller.
            seconds = Long.valueOf(duration) * 60L;
        } else {
            seconds = 120L;
        }
        long timeoutSeconds = seconds > 0L ? seconds : defaultSeconds;
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // Request code 0 with the same intent yields the same PendingIntent, so cancel removes any
        // earlier timeout before the new one is set. FLAG_MUTABLE meets the API 31+ rule that one
        // mutability flag must be given.
        PendingIntent broadcast = PendingIntent.getBroadcast(context, 0, new Intent(context, SSLAuthAlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        alarmManager.cancel(broadcast);
        // RTC_WAKEUP is a wall-clock time that wakes the device. For example, 300 seconds fires at
        // now + 300,000 ms.
        alarmManager.set(AlarmManager.RTC_WAKEUP, timeoutSeconds * 1000L + System.currentTimeMillis(), broadcast);
    }

    public static void runProxyResetCommands(SSLAuthenticate activity) {
        String lineSeparator = System.lineSeparator();
        // The commands run in this order: the first puts http_proxy, then the rest delete it and
        // the global proxy host, port, exclusion list and PAC entries.
        String[] commands = new String[]{"settings put global http_proxy :0", "settings delete global http_proxy", "settings delete global global_http_proxy_host", "settings delete global global_http_proxy_port", "settings delete global global_http_proxy_exclusion_list", "settings delete global global_proxy_pac_url"};
        StringBuilder builder = new StringBuilder(512);
        int index = 0;
        int number = 0;
        // A nonzero exit code or a timeout is only recorded. Only a thrown exception stops the
        // loop, and then the later commands do not run.
        while (index < commands.length) {
            String command = commands[index];
            number++;
            try {
                ShellResult result = PackageUtils.runShellCommand(15, command);
                String stderr = result.stderr;
                String stdout = result.stdout;
                // Each entry reads like "[1] <command>", then the exit code and timeout flag, then
                // stdout and stderr, with "[empty]" for blank output.
                builder.append("[");
                builder.append(number);
                builder.append("] ");
                builder.append(command);
                builder.append(lineSeparator);
                builder.append("ExitCode=");
                builder.append(result.exitCode);
                builder.append(", TimedOut=");
                builder.append(result.timedOut);
                builder.append(lineSeparator);
                builder.append("--- STDOUT ---");
                builder.append(lineSeparator);
                builder.append(!stdout.isEmpty() ? stdout : "[empty]");
                builder.append(lineSeparator);
                builder.append("--- STDERR ---");
                builder.append(lineSeparator);
                builder.append(!stderr.isEmpty() ? stderr : "[empty]");
                builder.append(lineSeparator);
                builder.append("--------------------------------------------------");
                builder.append(lineSeparator);
                ++index;
            }
            catch (Throwable throwable) {
                Log.e("RunShellCommands", "Failed running shell commands", throwable);
                AgentLogger.logAndUpload(activity, "Error running shell commands. Error: " + throwable.toString());
                // The error text is appended after the entries of the commands that finished.
                builder.append("Error: ");
                builder.append(throwable.toString());
                break;
            }
        }
        builder.toString();
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.setContentView(R.layout.sslauthenticate);
        if (this.getSupportActionBar() != null) {
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        TextView statusView = (TextView)this.findViewById(R.id.sslauthstatus);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The limit is five attempts per day: counts 0 to 4 keep the start button enabled and show
        // "Ready!".
        long attempts = preferences.getLong(SSLAuthenticate.getDailyAttemptKey(), 0L);
        statusView.setText(attempts < 5L ? "Status: Ready!" : "Status: No more attempts left!");
        this.findViewById(R.id.sslauthenablebutton).setEnabled(attempts < 5L);
        ((Button)this.findViewById(R.id.sslauthenablebutton)).setOnClickListener(new SslAuthEnableClickListener(this, preferences, statusView));
        this.findViewById(R.id.sslauthdisablebutton).setEnabled(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("SSLAuthEnable", false));
        ((Button)this.findViewById(R.id.sslauthdisablebutton)).setOnClickListener(new TermsClickListener(this, statusView, 1));
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            this.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Both values are read again here because the count or the flag can change while this
        // screen is in the background.
        long attempts = PreferenceManager.getDefaultSharedPreferences(this).getLong(SSLAuthenticate.getDailyAttemptKey(), 0L);
        this.findViewById(R.id.sslauthenablebutton).setEnabled(attempts < 5L);
        this.findViewById(R.id.sslauthdisablebutton).setEnabled(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("SSLAuthEnable", false));
    }
}
