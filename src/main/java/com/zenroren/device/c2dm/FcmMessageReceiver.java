package com.zenroren.device.c2dm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.widget.HeartbeatManager;
import app.widget.RemoteAccessInstaller;

import agent.task.AgentTask;

import com.zenroren.device.agent.CommandManager;
import com.zenroren.device.agent.CustomerIdProvider;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import messaging.TokenListener;

import java.util.Map;

import app.integrity.AgentLogger;

import app.location.LocationPolicyEnforcer;

import app.license.LicenseChecker;

import app.agentutil.PackageUtils;

public class FcmMessageReceiver
  extends FirebaseMessagingService
{
  public static FcmMessageReceiver instance = null;
  
  /**
   * Returns "" when no token is cached and requests one asynchronously, so the caller gets the
   * empty value this time. The new token is stored by the listener or by onNewToken.
   */
  public static String getCachedToken(Context context)
  {
    SharedPreferences localSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    String token = localSharedPreferences.getString("fcm_token", "");
    Log.d("FcmMessageReceiver", "cached FCM token: " + token);
    if (TextUtils.isEmpty(token))
    {
      Log.d("FcmMessageReceiver", "Cached FCM token is not available, requesting a new one");
      FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new TokenListener(localSharedPreferences, 6));
    }
    return token;
  }
  
  public final void onMessageReceived(RemoteMessage paramRemoteMessage)
  {
    // Set on every message, so handlers below act through the service instance that received it.
    instance = this;
    Log.d("FcmMessageReceiver", "From: " + paramRemoteMessage.getFrom());
    // Only data messages carry a command. A notification-only message just logs its body.
    if (paramRemoteMessage.getData().size() > 0)
    {
      Log.d("FcmMessageReceiver", "FCM Message from: " + paramRemoteMessage.getFrom());
      Log.d("FcmMessageReceiver", "FCM Message [priority]: " + paramRemoteMessage.getPriority());
      Log.d("FcmMessageReceiver", "FCM Message data payload: " + paramRemoteMessage.getData());
      Map<String, String> payload = paramRemoteMessage.getData();
      String command = payload.get("command");
      String data = payload.get("data");
      // A data message without a "command" key is logged and uploaded, then dropped.
      if (command == null)
      {
        AgentLogger.logAndUpload(instance, "Invalid ping received from the administrator: " + paramRemoteMessage);
        return;
      }
      AgentLogger.logAndUpload(instance, "Ping received from the administrator[" + command + "]");
      // The two heartbeat commands differ only in the last flag passed to sendHeartbeat.
      if (command.equals("cmdHeartBeatFullProps")) {
        new HeartbeatManager(4).startHeartbeat(instance, command, true, true);
      } else if (command.equals("cmdHeartBeat")) {
        new HeartbeatManager(4).startHeartbeat(instance, command, true, false);
      } else if (command.equals("cmdCenter")) {
        new CommandManager(instance).start();
      } else if (command.equals("cmdRemoteAccess")) {
        FcmMessageReceiver localReceiver = instance;
        RemoteAccessInstaller localChecker = new RemoteAccessInstaller(localReceiver, 29);
        remoteAccess:
        try
        {
          if (localReceiver != null)
          {
            if (!PackageUtils.isAppInstalled(localReceiver, "com.zenroren.cr"))
            {
              AgentLogger.logAndUpload(localReceiver, "Cyber Remote App not installed: com.zenroren.cr");
              SharedPreferences localSharedPreferences = localReceiver.getSharedPreferences("remote_app_install_prefs", Context.MODE_PRIVATE);
              // after one silent install attempt, fall back to the Play Store
              if (localSharedPreferences.getBoolean("silent_install_attempted", false))
              {
                RemoteAccessInstaller.openPlayStore(localReceiver);
                AgentLogger.logAndUpload(localReceiver, "Redirected user to Play Store to install Cyber Remote App");
                break remoteAccess;
              }
              boolean installed = localChecker.installSilently(localReceiver);
              localSharedPreferences.edit().putBoolean("silent_install_attempted", true).apply();
              if (!installed)
              {
                AgentLogger.logAndUpload(localReceiver, "Silent install attempt completed (may be blocked). Will show Play link on next attempt if still missing.");
                break remoteAccess;
              }
              // A reported success is checked again, because the package may still not be present.
              if (!PackageUtils.isAppInstalled(localReceiver, "com.zenroren.cr"))
              {
                AgentLogger.logAndUpload(localReceiver, "Silent install reported success but app not found; will route to Play on next attempt.");
                break remoteAccess;
              }
            }
            PackageManager localPackageManager = localReceiver.getPackageManager();
            Intent localIntent = localPackageManager.getLaunchIntentForPackage("com.zenroren.cr");
            // Checking resolveActivity avoids an ActivityNotFoundException when the app has no
            // launchable activity.
            if ((localIntent != null) && (localIntent.resolveActivity(localPackageManager) != null))
            {
              // NEW_TASK is required to start an activity from a service context.
              localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
              localReceiver.startActivity(localIntent);
              AgentLogger.logAndUpload(localReceiver, "Started Cyber Remote");
            }
            else
            {
              AgentLogger.logAndUpload(localReceiver, "Launch intent not found for Cyber Remote");
            }
          }
          else
          {
            AgentLogger.logAndUpload(localReceiver, "Unauthorized remote access attempt blocked");
          }
        }
        catch (Throwable localThrowable)
        {
          // Catching Throwable keeps a failed install or launch from ending message handling; the
          // error is logged and uploaded instead.
          Log.e("RemoteAccessMgr", "Start failed", localThrowable);
          AgentLogger.logAndUpload(localReceiver, "Error: Cyber Remote start failed. [" + RemoteAccessInstaller.describeError(localThrowable) + "]");
        }
      } else if (command.equals("cmdRequestLocation")) {
        new LocationPolicyEnforcer(instance).fetchCurrentLocation();
      } else if (command.equals("cmdEnforceLicenseUpdate")) {
        // When a status is supplied in "data", it is applied directly. Otherwise it is fetched
        // using the stored customer id and key.
        if ((data != null) && (!data.isEmpty())) {
          new LicenseChecker(instance).notifyAccountStatus(data);
        } else {
          new AgentTask(new LicenseChecker(instance), 9).execute(new String[] { CustomerIdProvider.getCustomerId(instance), CustomerIdProvider.getDeviceId(instance) });
        }
      }
    }
    if (paramRemoteMessage.getNotification() != null) {
      Log.d("FcmMessageReceiver", "Message Notification Body: " + paramRemoteMessage.getNotification().getBody());
    }
  }
  
  /**
   * Stored under "fcm_token", the key that getCachedToken reads.
   */
  public final void onNewToken(String token)
  {
    Log.d("FcmMessageReceiver", "Received a new FCM token: " + token);
    SharedPreferences localSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
    localSharedPreferences.edit().putString("fcm_token", token).apply();
  }
}
