/*
 * Runs one of three kinds of background work, chosen by taskType: 0 is a heartbeat that holds only
 * a Context, 1 is a heartbeat started from the UpdateNow screen with a progress dialog, and any
 * other value downloads a wallpaper image. The heartbeat kinds send the heartbeat, hand its answer
 * to applyPolicies on the worker thread, and then start command processing in onPostExecute.
 * payload carries state between the phases: the Context for kind 0, the ProgressDialog set in
 * onPreExecute for kind 1, and the image name for wallpaper work. owner must be an UpdateNow for
 * kind 1 and a PolicyEnforcer for wallpaper work.
 */
package com.zenroren.device.agent;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;

import agent.task.PolicyEnforcer;
import app.common.PolicyStore;
import app.location.LocationPolicyEnforcer;
import com.zenroren.device.security.UpdateNow;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;

public final class HeartbeatTask extends AsyncTask {
    /**
     * Set in doInBackground for kinds 0 and wallpaper, but in onPreExecute for kind 1, so it is
     * already a dialog when kind 1's doInBackground runs.
     */
    public Object payload;
    public final int taskType;
    public final Object owner;

    public HeartbeatTask(Object owner, int taskType) {
        this.taskType = taskType;
        this.owner = owner;
    }
    
    @Override
    public final Object doInBackground(Object[] params) {
        // Both heartbeat kinds expect params in this order: Context, on-demand Boolean,
        // full-properties Boolean, source String.
        switch(taskType) {
            case 0:
                payload = params[0];
                boolean onDemand = ((Boolean)params[1]).booleanValue();
                boolean fullProps = ((Boolean)params[2]).booleanValue();
                String source = (String)params[3];
                Log.i("HeartBeat", (new StringBuilder()).append("Start of Heartbeat Task. Source:").append(source).toString());
                // applyPolicies runs here on the worker thread, so policy enforcement has finished
                // before onPostExecute starts the command manager.
                applyPolicies((Context)payload, androidx.appcompat.widget.HeartbeatManager.sendHeartbeat((Context)payload, source, onDemand, fullProps));
                return null;

            case 1:
                Context context = (Context)params[0];
                boolean onDemandUpdate = ((Boolean)params[1]).booleanValue();
                boolean fullPropsUpdate = ((Boolean)params[2]).booleanValue();
                String updateSource = (String)params[3];
                applyPolicies(context, androidx.appcompat.widget.HeartbeatManager.sendHeartbeat(context, updateSource, onDemandUpdate, fullPropsUpdate));
                return null;

            default:
                // This cast needs execute to be called with a real String array, not an Object
                // array; args[0] is the image URL and args[1] is the name used later in the cache
                // file name.
                String args[] = (String[])params;
                ((PolicyEnforcer)owner).context.getResources().getDisplayMetrics();
                payload = args[1];
                Bitmap bitmap = null;
                try {
                    Log.i("WallpaperHandler", (new StringBuilder()).append("Downloading wallpaper image: ").append(args[0]).toString());
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Asks the decoder to scale the image to the default screen density.
                    options.inScaled = true;
                    options.inTargetDensity = DisplayMetrics.DENSITY_DEFAULT;
                    InputStream inputstream = (InputStream)(new URL(args[0])).getContent();
                    try {
                        bitmap = BitmapFactory.decodeStream(inputstream, null, options);
                    } finally {
                        // The stream is closed in finally, so it is released even when decoding
                        // throws.
                        inputstream.close();
                    }
                    if(bitmap == null)
                        Log.e("WallpaperHandler", (new StringBuilder()).append("Could not download the wallpaper image:").append(args[0]).toString());
                } catch(Exception exception) {
                    exception.printStackTrace();
                }
                // The result is null when the download or decode fails, and onPostExecute then
                // does nothing for wallpaper work.
                return bitmap;
        }
    }
    
    /**
     * The heartbeat's answer carries the device's policy set: it is stored, then the enforcers
     * that read it run. An answer that is no policy set (a failed call) changes nothing.
     */
    public static void applyPolicies(Context context, String answer) {
        PolicyStore store = new PolicyStore(context);
        if (store.save(answer)) {
            saveAgentSettings(context, store);
            app.policy.PolicyEnforcer.enforceAllPolicies(context, store, false);
            WifiPolicy.enforcePolicy(context, store);
            new PolicyEnforcer(context, false).enforceDataUsagePolicy(store);
        }
    }

    /**
     * The agent's own settings, which its screens, receivers and scanners read from the default
     * preferences, come from the policy set's "Agent Settings" section. A key that the set leaves
     * out is removed, so its reader's default applies.
     */
    private static void saveAgentSettings(Context context, PolicyStore store) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // A flag counts as present only when its string value is non-empty; getFlag converts only
        // the flags that are present.
        for (String key : new String[]{"EnableSSLAuth", "EnableRealtimeScan", "EnableInstallTimeAppScan",
                "EnableJailbreakDetection", "EnablePasscodeDetection", "EnableLocationTracking"}) {
            if (store.getString("Agent Settings", key).isEmpty()) editor.remove(key);
            else editor.putBoolean(key, store.getFlag("Agent Settings", key));
        }
        for (String key : new String[]{"SSLAuthSuspendPkgList", "SSLAuthDuration", "EnableDeviceAdmin", "ConsoleGroupName"}) {
            String value = store.getString("Agent Settings", key);
            if (value.isEmpty()) editor.remove(key);
            else editor.putString(key, value);
        }
        // commit writes synchronously, so the settings are stored before applyPolicies goes on to
        // the enforcers.
        editor.commit();
    }

    @Override
    public final void onPostExecute(Object obj) {
        switch(taskType) {
            case 0:
                Log.i("HeartBeat", "End of Heartbeat Task");
                Log.i("HeartBeat", "Checking for any commands");
                // For kind 0 the Context saved in payload during doInBackground drives the command
                // check and the location fetch.
                CommandManager commandmanager = new CommandManager((Context)payload);
                commandmanager.start();
                LocationPolicyEnforcer locationpolicyenforcer = new LocationPolicyEnforcer((Context)payload);
                locationpolicyenforcer.fetchCurrentLocation();
                SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences((Context)payload);
                SharedPreferences.Editor editor = sharedpreferences.edit();
                // The completion time is stored in epoch milliseconds.
                editor.putLong("LastHeartbeatCompletedTime", (new Date()).getTime());
                editor.commit();
                Log.i("HeartBeat", "Heartbeat Task Completed");
                return;

            case 1:
                UpdateNow.updateStatusText.setText("Heartbeat with server complete...");
                CommandManager commandmanager1 = new CommandManager((UpdateNow)owner);
                commandmanager1.start();
                // Clears the flag that onPreExecute set for kind 1, after command processing has
                // been started.
                UpdateNow.updateInProgress = false;
                if(payload != null)
                    ((ProgressDialog)payload).dismiss();
                return;

            default:
                if(obj != null) {
                    PolicyEnforcer policyenforcer = (PolicyEnforcer)owner;
                    Bitmap bitmap = (Bitmap)obj;
                    // The wallpaper is applied before the image is cached, so a failed save does
                    // not stop it.
                    policyenforcer.setWallpaper(bitmap);
                    String name = (String)payload;
                    try {
                        Log.d("WallpaperHandler", (new StringBuilder()).append("Saving Wallpaper").toString());
                        // The cached copy is written to the app cache directory as
                        // wallpaper-<name>.png, for example wallpaper-lobby.png for the name
                        // lobby.
                        File file = new File(policyenforcer.context.getCacheDir(), (new StringBuilder()).append("wallpaper-").append(name).append(".png").toString());
                        Log.d("WallpaperHandler", (new StringBuilder()).append("Saving bitmap to PNG file: ").append(file.getAbsolutePath()).toString());
                        FileOutputStream out = new FileOutputStream(file);
                        // PNG is lossless, so the quality value 90 does not change the output.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
                        out.close();
                    } catch(Throwable throwable) {
                        androidx.concurrent.futures.ErrorLogger.logError(throwable, new StringBuilder("exception: "), "SaveWallpaper");
                    }
                    // Recycled after both setting and saving, whether or not the save succeeded,
                    // because neither step needs the pixels afterwards.
                    bitmap.recycle();
                }
                return;
        }
    }
    
    @Override
    public void onPreExecute() {
        switch(taskType) {
            case 1:
                // For kind 1 the status text and in-progress flag are set on the UI thread before
                // the worker starts, and onPostExecute resets them.
                UpdateNow.updateStatusText.setText("Heartbeat with server started... Please wait...!");
                UpdateNow.updateInProgress = true;
                // A non-cancelable spinner blocks the screen until onPostExecute dismisses it.
                payload = new ProgressDialog((UpdateNow)owner);
                ((ProgressDialog)payload).setProgressStyle(ProgressDialog.STYLE_SPINNER);
                ((ProgressDialog)payload).setCancelable(false);
                ((ProgressDialog)payload).setIndeterminate(true);
                ((ProgressDialog)payload).setMessage("Heartbeat with server started... Please wait...!");
                ((ProgressDialog)payload).show();
                return;

            default:
                super.onPreExecute();
                break;
        }
    }
   
}
