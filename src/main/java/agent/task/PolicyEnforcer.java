package agent.task;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.app.WallpaperManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import app.agentutil.PackageUtils;
import app.agentutil.ContactRecord;
import app.agentutil.UploadTask;
import app.agentutil.DeviceUtils3;
import app.integrity.AgentLogger;

import com.zenroren.device.admin.DeviceAdminPolicy;
import com.zenroren.device.agent.AgentUtils;
import com.zenroren.device.agent.CustomerIdProvider;
import com.zenroren.device.agent.HeartbeatTask;
import com.zenroren.device.agent.SortComparator;
import com.zenroren.device.agent.TimedEntry;
import com.zenroren.device.security.NotifyPopup;
import com.zenroren.device.security.R;

import core.ContextHolder;

import location.LocationHelper;

import androidx.core.app.NotificationCompat;

import app.common.PolicyStore;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance acts on the Context it was built with; the no-argument constructor leaves it null.
 */
public final class PolicyEnforcer implements ContextHolder {
   public Context context;

   public PolicyEnforcer() {
   }

   public PolicyEnforcer(Context hcontext) {
      // The raw-contact insert built here is never applied.
      ArrayList hops = new ArrayList();
      this.context = hcontext;
      hops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI).withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, "com.zenroren.account").withValue(ContactsContract.RawContacts.ACCOUNT_NAME, "Zenroren").build());
   }

   public PolicyEnforcer(Context hcontext, boolean hb) {
      this.context = hcontext;
   }

   /**
    * Builds a summary of up to five launchable apps with their mobile bytes (received plus sent)
    * since hstartTime. Returns "" if anything throws.
    */
   public static String getAppUsageReport(Context hcontext, long hstartTime) {
      try {
         final PackageManager pm = hcontext.getPackageManager();
         final List<ApplicationInfo> packages = pm.getInstalledApplications(0);
         final List<TimedEntry> queries = new ArrayList<>();
         for (ApplicationInfo packageInfo : packages) {
             // Only apps with a launcher entry are counted, so background-only packages never
             // appear in the report.
             if (pm.getLaunchIntentForPackage(packageInfo.packageName) != null) {
                 final TimedEntry timedQuery = new TimedEntry();
                 timedQuery.time = PackageUtils.getMobileRxBytes(hcontext, packageInfo.uid, hstartTime) + PackageUtils.getMobileTxBytes(hcontext, packageInfo.uid, hstartTime);
                 String appName = "";
                 try {
                	 appName = packageInfo.loadLabel(pm).toString();
                 } catch (Throwable ex) {
                 	ex.printStackTrace();
                 }
                 timedQuery.id = appName;
                 timedQuery.text = formatBytes(timedQuery.time);
                 queries.add(timedQuery);
             }
         }
         StringBuilder myUsageStats = new StringBuilder();
         // The order, and so which five apps are listed, comes from SortComparator in mode 0.
         Collections.sort(queries, new SortComparator(0));
         int count = 1;
         for (TimedEntry usage : queries) {
             myUsageStats.append(usage.id + "=" + usage.text);
             // Stops after the fifth entry. ", " is appended after each of the first four, so a
             // list of three ends with ", ".
             if (count++ >= 5) break;
             myUsageStats.append(", ");
         }
         return myUsageStats.toString();
     } catch (Throwable e) {
         androidx.concurrent.futures.ErrorLogger.logError(e, new StringBuilder("Error: "), "getAppUsageReport");
     }

     return "";
   }

   /**
    * Scales a byte count to the largest 1024-based unit. For example, 1536 gives index 1 and "1.5
    * KB", and 3221225472 gives "3 GB". Zero or negative input gives "0" with no unit. hmeasure
    * covers indices 0 to 4, so input must stay below 1024^5.
    */
   public static String formatBytes(long hbytes) {
      if (hbytes <= 0L) {
         return "0";
      } else {
         String[] hmeasure = new String[]{"B", "KB", "MB", "GB", "TB"};
         // Integer log base 1024 picks the unit index.
         int hindex = (int)(Math.log10(hbytes) / Math.log10(1024.0));
         String hbyteText = (new DecimalFormat("#,##0.#")).format(hbytes / Math.pow(1024.0, hindex));
         return hbyteText + " " + hmeasure[hindex];
      }
   }

   @Override
	public Object getContext() {
		return context;
	}

   //ContactMgr
   public boolean deleteContact(String phoneNumber) {
      Context context = this.context;
      boolean value = false;
      if (phoneNumber != null && !phoneNumber.isEmpty()) {
         Cursor cursor = null;
         try {
            Log.d("ContactMgr", "Deleting contact: " + phoneNumber);
            Uri hcontactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
            String[] hprojection = new String[]{ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.NUMBER, ContactsContract.PhoneLookup.DISPLAY_NAME};
            Cursor cursor1 = context.getContentResolver().query(hcontactUri, hprojection, null, null, null);
            cursor = cursor1;
            if (cursor1 != null && cursor1.moveToFirst()) {
               long hcontactId = cursor1.getLong(cursor1.getColumnIndex(ContactsContract.PhoneLookup._ID));
               ArrayList hops = new ArrayList();
               // Deleting through Contacts.CONTENT_URI removes the aggregate contact, including
               // all its raw contacts.
               ContentProviderOperation hoperation = ContentProviderOperation.newDelete(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, hcontactId)).build();
               hops.add(hoperation);
               context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, hops);
               value = true;
               return true;
            } else {
            	return value;
            }
         } catch (Exception ex) {
            Log.e("ContactMgr", "Deleting a contact error: " + ex.toString(), ex);
         } finally {
            if (cursor != null) {
               cursor.close();
            }
         }
         return false;
      } else {
         return false;
      }
   }

   /**
    * Commands are matched by prefix, so trailing text after the keyword is ignored. command must not
    * be null.
    */
   public void handlePolicyCommand(String command, boolean byGeofence) {
        if (command.startsWith("NotifyOutsideRegion")) {
            String message = "New Location: [Latitude=" + LocationHelper.getLatitude(this.context) + ", Longitude=" + LocationHelper.getLongitude(this.context) + "]";
            String healthAlertClass = "GeofenceDeviceOutside";
            String severtiyError = "3";
            AgentLogger.writeLog(this.context, "Device is outside the monitored region - Notifying the administrator.");
            // Reported as event type GeofenceDeviceOutside with severity "3" and the current
            // coordinates.
            new UploadTask(new PolicyEnforcer(this.context, false), 0).execute(new String[]{healthAlertClass, severtiyError, message});
        } else if (command.startsWith("DisableCamera")) {
            setCameraPolicy(true, byGeofence);
            updateServerCameraPolicy("1");
        }
    }

   // DataUsagePolicy
   public void enforceDataUsagePolicy(PolicyStore repository) {
      Context context = this.context;

      try {
         Log.d("DataUsageMgr", "Enforcing data usage policies.");
         long limitBytes;
         if (repository.getBoolean("Data Usage", "Enable", false)) {
            String hrule = repository.getString("Data Usage", "Rule");
            if (hrule.length() > 0) {
               String[] hrules = hrule.split("\\|");
               String[] hruleList = hrules;
               int hlen = hrules.length;

               for(int hi = 0; hi < hlen; ++hi) {
                  String rule = hruleList[hi];
                  String[] hruleParts = rule.split("\\:");
                  // An unrecognised unit leaves limitBytes at 0, so any usage counts as over the
                  // limit.
                  if (hruleParts.length == 6) {
                     limitBytes = 0L;
                     if ("M".equals(hruleParts[0]) && hruleParts[2].length() > 0) {
                        if ("GB".equals(hruleParts[1])) {
                           // For example, "M:GB:2:1:0:0" gives 2 * 1024^3 = 2147483648 bytes, with
                           // an email and no user notification.
                           limitBytes = Long.parseLong(hruleParts[2]) * 1024L * 1024L * 1024L;
                        } else if ("MB".equals(hruleParts[1])) {
                           limitBytes = Long.parseLong(hruleParts[2]) * 1024L * 1024L;
                        } else if ("KB".equals(hruleParts[1])) {
                           limitBytes = Long.parseLong(hruleParts[2]) * 1024L;
                        }

                        boolean hsendEmail = Integer.parseInt(hruleParts[3]) == 1;
                        boolean hnotifyUser = Integer.parseInt(hruleParts[4]) == 1;
                        // The sixth field is only parsed, so a non-integer there throws and aborts
                        // all remaining rules.
                        Integer.parseInt(hruleParts[5]);
                        long hdataUsage = PackageUtils.getMobileTxSince(context, PackageUtils.getStartOfMonthMillis()) + PackageUtils.getMobileRxSince(context, PackageUtils.getStartOfMonthMillis());
                        if (hdataUsage > limitBytes) {
                           String hreportText = getAppUsageReport(context, PackageUtils.getStartOfMonthMillis());
                           String hmessage = "Mobile data usage monthly limit " + formatBytes(limitBytes) + " is reached. Total Used: " + formatBytes(hdataUsage) + ". Top used Apps are: " + hreportText;
                           if (hsendEmail) {
                              new UploadTask(new PolicyEnforcer(this.context, false), 0).execute(new String[]{"DataUsage", "2", hmessage});
                           }

                           if (hnotifyUser) {
                              showDataLimitNotification(hmessage + ". Please contact the IT administrator.");
                           }
                        }
                     } else if ("D".equals(hruleParts[0]) && hruleParts[2].length() > 0) {
                        if ("GB".equals(hruleParts[1])) {
                           limitBytes = Long.parseLong(hruleParts[2]) * 1024L * 1024L * 1024L;
                        } else if ("MB".equals(hruleParts[1])) {
                           limitBytes = Long.parseLong(hruleParts[2]) * 1024L * 1024L;
                        } else if ("KB".equals(hruleParts[1])) {
                           limitBytes = Long.parseLong(hruleParts[2]) * 1024L;
                        }

                        boolean hsendEmail = Integer.parseInt(hruleParts[3]) == 1;
                        boolean hnotifyUser = Integer.parseInt(hruleParts[4]) == 1;
                        Integer.parseInt(hruleParts[5]);
                        Calendar dayStart = Calendar.getInstance();
                        // A lenient Calendar rolls hour -24 back to midnight of the previous day,
                        // keeping the current minutes and seconds. That time is the start of the
                        // daily window.
                        dayStart.set(Calendar.HOUR_OF_DAY, -24);
                        long hdataUsage = PackageUtils.getMobileTxSince(context, dayStart.getTimeInMillis()) + PackageUtils.getMobileRxSince(context, dayStart.getTimeInMillis());
                        if (hdataUsage > limitBytes) {
                           dayStart = Calendar.getInstance();
                           dayStart.set(Calendar.HOUR_OF_DAY, -24);
                           String hreportText = getAppUsageReport(context, dayStart.getTimeInMillis());
                           String hmessage = "Mobile data usage daily limit " + formatBytes(limitBytes) + " is reached. Total Used: " + formatBytes(hdataUsage) + ". Top used Apps are: " + hreportText;
                           if (hsendEmail) {
                              new UploadTask(new PolicyEnforcer(this.context, false), 0).execute(new String[]{"DataUsage", "2", hmessage});
                           }

                           if (hnotifyUser) {
                              showDataLimitNotification(hmessage + ". Please contact the IT administrator.");
                           }
                        }
                     }
                  }
               }
            }
         }
      } catch (Throwable ex) {
         Log.e("DataUsageMgr", "Data usage policy enforcement failed. error:" + ex.toString());
         new AgentTask(new PolicyEnforcer(this.context, false), 1).execute(new String[]{androidx.concurrent.futures.ErrorLogger.formatError(ex, new StringBuilder("Data usage policy enforcement failed. error: ")), DeviceUtils3.stackTraceToString(ex)});
      }

   }
   //WallpaperHandler
   public void enforceWallpaperPolicy(String imageUrl, String orientation) {
      Context context = this.context;
      try {
         Log.d("WallpaperHandler", "Enforcing wallpaper policy");
         SharedPreferences hdefaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
         String storedUrl = hdefaultPrefs.getString("BrandingImageUrl".concat(orientation), "");
         boolean hwallpaperSet = false;
         if (storedUrl.equalsIgnoreCase(imageUrl)) {
          Log.d("WallpaperHandler", "Wallpaper = " + orientation + ", is already downloaded");
          String holdOrientation = hdefaultPrefs.getString("ScreenOrientation", "");
          // Anything but landscape is recorded as portrait.
          String hcurrentOrientation = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? "L" : "P";
          // The same image is reapplied on rotation from the cached file. If that file is missing
          // or setting it fails, the code falls through to a fresh download.
          if (!holdOrientation.equalsIgnoreCase(hcurrentOrientation)) {
           Log.d("WallpaperHandler", "Orientation changed, resetting wallpaper");
           Bitmap hbmp = getStoredWallpaper(orientation);
           if (hbmp != null) {
            setWallpaper(hbmp);
            if (setWallpaper(hbmp)) {
             hwallpaperSet = true;
            }
            hbmp.recycle();
           }
           SharedPreferences.Editor hEditor = hdefaultPrefs.edit();
           hEditor.putString("ScreenOrientation", hcurrentOrientation);
           hEditor.commit();
          } else {
           Log.d("WallpaperHandler", "Orientation same, not resetting wallpaper");
           return;
          }
         }
         if (!hwallpaperSet) {
          Log.d("EnforceWallpaperPolicy", "Downloading the Wallpaper" + orientation);
          SharedPreferences.Editor hEditor = hdefaultPrefs.edit();
          // The URL is stored before the download starts, so a later call with the same URL counts
          // as already downloaded.
          hEditor.putString("BrandingImageUrl" + orientation, imageUrl);
          hEditor.commit();
          // Downloads only for a whitespace-free URL ending in jpg, png, gif or bmp (any case).
          // Other URLs are recorded but nothing is fetched.
          if ((Pattern.compile("([^\\s]+(\\.(?i)(jpg|png|gif|bmp))$)")).matcher(imageUrl).matches()) {
           (new HeartbeatTask(this, 2)).execute(new String[] {imageUrl,orientation});
          }
         }
     } catch (Throwable hex) {
         androidx.concurrent.futures.ErrorLogger.logError(hex, new StringBuilder("exception: "), "EnforceWallpaperPolicy");
     }
 }

 /**
  * Reads "wallpaper-<orientation>.png" from the cache directory. Returns null if the file is missing,
  * can't be decoded, or reading throws.
  */
 public Bitmap getStoredWallpaper(String orientation) {
   try {
     Log.d("WallpaperHandler", "Getting a stored wallpaper image of type=".concat(orientation));
     File hfilesDir = context.getCacheDir();
     String fileName = "wallpaper-" + orientation + ".png";
     File input = new File(hfilesDir, fileName);
     Bitmap hstoredPicture = BitmapFactory.decodeFile(input.getAbsolutePath());
     if (hstoredPicture != null)
       return hstoredPicture;
     Log.d("WallpaperHandler", "stored bitmap not found");
   } catch (Throwable hex) {
     androidx.concurrent.futures.ErrorLogger.logError(hex, new StringBuilder("exception: "), "GetWallpaper");
   }
   return null;
 }

 //ContactMgr
 public boolean contactExists(String phoneNumber) {
     Context context = this.context;
     boolean value = false;
     if (phoneNumber != null && !phoneNumber.isEmpty()) {
         Cursor cursor = null;
         try {
             Uri hcontactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
             String[] hprojection = new String[]{ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.NUMBER, ContactsContract.PhoneLookup.DISPLAY_NAME};
             cursor = context.getContentResolver().query(hcontactUri, hprojection, null, null, null);
             value = (cursor != null && cursor.moveToFirst());
         } catch (Exception ex) {
             Log.e("ContactMgr", "IsContactExists error: " + ex.toString(), ex);
             return value;
         } finally {
             if (cursor != null) {
                 cursor.close();
             }
         }

         return value;
     } else {
         return value;
     }
 }

 //ContactMgr
 public boolean verifyContacts(String contactsJson) {
     ArrayList contacts = this.parseContacts(contactsJson);

     for(int i = 0; i < contacts.size(); ++i) {
         ContactRecord hrecord = (ContactRecord)contacts.get(i);
         if (hrecord != null) {
             PolicyEnforcer mgr = new PolicyEnforcer(this.context);
             boolean exists = mgr.contactExists(hrecord.workPhone);
             if (!exists) {
                 exists = mgr.contactExists(hrecord.mobilePhone);
             }

             if (!exists) {
                 AgentLogger.logAndUpload(this.context, "Contact was deleted: " + hrecord.firstName + " " + hrecord.lastName);
                 Log.d("ContactMgr", "Contact was deleted: " + hrecord.firstName + " " + hrecord.lastName);
                 return false;
             }
         }
     }

     return true;
    }

 /**
  * Posts a notification and also opens NotifyPopup directly, both carrying the same message.
  */
 public void showDataLimitNotification(String message) {
      Context context = this.context;
   Intent hnotifyIntent = new Intent(context, NotifyPopup.class);
     hnotifyIntent.putExtra("message", message);
     TaskStackBuilder hstackBuilder = TaskStackBuilder.create(context);
     hstackBuilder.addParentStack(NotifyPopup.class);
     hstackBuilder.addNextIntent(hnotifyIntent);
     // From API 31 a PendingIntent must state its mutability, so FLAG_MUTABLE is added there.
     PendingIntent hresultPendingIntent = hstackBuilder.getPendingIntent(0, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);
     NotificationCompat.Builder hBuilder = new NotificationCompat.Builder(context, (String)null);
     hBuilder.setSmallIcon(R.drawable.icon);
     hBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon));
     hBuilder.setColor(Color.RED);
     hBuilder.setContentTitle("Mobile Data Usage Limit Reached!");
     hBuilder.setContentText(message);
     hBuilder.setContentIntent(hresultPendingIntent);
     hBuilder.setAutoCancel(true);
     NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
     // The fixed id 0 means each new limit notification replaces the previous one.
     notificationManager.notify(0, hBuilder.build());

     Intent dialogIntent = new Intent(context, NotifyPopup.class);
     dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
     dialogIntent.putExtra("message", message);
     context.startActivity(dialogIntent);
   }

 //ContactMgr
 public void syncContacts(String contactsJson, String appliedContactsJson) throws JSONException {
      // The new list must be JSON: parseContacts reads one that is not as empty, which would
      // remove every contact applied before.
      new JSONArray(contactsJson);
      ArrayList newContacts = parseContacts(contactsJson);
      ArrayList appliedContacts = parseContacts(appliedContactsJson);
      int removedCount = 0;

      int addedCount;
      int i;
      for(i = 0; i < appliedContacts.size(); ++i) {
          ContactRecord appliedContact = (ContactRecord)appliedContacts.get(i);
          if (!newContacts.contains(appliedContact)) {
              ++removedCount;
              PolicyEnforcer mgr = new PolicyEnforcer(this.context);
              // Falls back to the mobile number only when deleting by work phone fails or finds
              // nothing.
              if (!mgr.deleteContact(appliedContact.workPhone)) {
                  mgr.deleteContact(appliedContact.mobilePhone);
              }
          }
      }

      addedCount = 0;

      for(i = 0; i < newContacts.size(); ++i) {
          ContactRecord newContact = (ContactRecord)newContacts.get(i);
          if (!appliedContacts.contains(newContact)) {
              ++addedCount;
              addContact(newContact);
          }
      }

      if (removedCount > 0 || addedCount > 0) {
          AgentLogger.logAndUpload(this.context, "Added Contacts: " + addedCount + ", Removed Contacts: " + removedCount);
          Log.d("ContactMgr", "Added Contacts: " + addedCount + ", Removed Contacts: " + removedCount);
      }
   }

 //WallpaperHandler
 public boolean setWallpaper(Bitmap hbitmap) {
   Log.i("WallpaperHandler", "Setting a new wallpaper");
   DisplayMetrics hdisplay = new DisplayMetrics();
   Context context = this.context;
   WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
   Display hdisplayMgr = windowManager.getDefaultDisplay();
   hdisplayMgr.getMetrics(hdisplay);
   int hsh = hdisplay.heightPixels;
   int hsw = hdisplay.widthPixels;
   WallpaperManager wallpaperMgr = WallpaperManager.getInstance(context);
   try {
     wallpaperMgr.setBitmap(hbitmap, null, true, WallpaperManager.FLAG_SYSTEM | WallpaperManager.FLAG_LOCK);
     wallpaperMgr.setWallpaperOffsetSteps(1.0F, 1.0F);
     // Suggesting the exact screen size keeps the launcher from scaling the image to a wider
     // scrolling area.
     wallpaperMgr.suggestDesiredDimensions(hsw, hsh);
     return true;
   } catch (IOException hex) {
     hex.printStackTrace();
   }
   return false;
 }

 /**
  * Draws the logo centred horizontally at a quarter of the screen height, with text in red,
  * centred text below. For example, on 1080x1920 with a 256px logo, the logo is drawn at (412,
  * 480) and the text starts at y = 960 + 128 = 1088.
  */
 public void createWallpaperWithText(Context context, String text) {
   DisplayMetrics metrics = new DisplayMetrics();
   WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
   wm.getDefaultDisplay().getMetrics(metrics);
   Bitmap logoBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo_256);
   Bitmap background = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
   Canvas canvas = new Canvas(background);
   float bitmapX = (canvas.getWidth() / 2 - logoBitmap.getWidth() / 2);
   float bitmapY = (float)(canvas.getHeight() * 0.25D);
   canvas.drawBitmap(logoBitmap, bitmapX, bitmapY, null);
   TextPaint paint = new TextPaint();
   paint.setColor(Color.RED);
   paint.setAntiAlias(true);
   float scale = context.getResources().getDisplayMetrics().density;
   // 20 scaled by density keeps the text the same physical size across screens.
   paint.setTextSize(20.0F * scale);
   Rect bounds = canvas.getClipBounds();
   StaticLayout textLayout = new StaticLayout(text, paint, bounds.width(), Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F, false);
   canvas.save();
   int textX = 0;
   int textY = canvas.getHeight() / 2 + logoBitmap.getHeight() / 2;
   canvas.translate(textX, textY);
   textLayout.draw(canvas);
   canvas.restore();
   setWallpaper(background);
 }

 /**
  * enabled true enables the camera and false disables it. byGeofence only picks "geofence" or "user" in
  * the log text. Without an active device admin nothing happens and nothing is logged.
  */
 public void setCameraPolicy(boolean enabled, boolean byGeofence) {
      Context context = this.context;
      ComponentName composite = new ComponentName(context, DeviceAdminPolicy.class);
      DevicePolicyManager mdm = (DevicePolicyManager)context.getSystemService(Context.DEVICE_POLICY_SERVICE);
      if (mdm.isAdminActive(composite)) {
         String logText;
         if (enabled) {
            logText = "Enabling camera by ";
            if (byGeofence) {
               logText = logText + "geofence";
            } else {
               logText = logText + "user";
            }

            AgentLogger.writeLog(context, logText);
         } else {
            logText = "Disabling camera by ";
            if (byGeofence) {
               logText = logText + "geofence";
            } else {
               logText = logText + "user";
            }

            AgentLogger.writeLog(context, logText);
         }

         mdm.setCameraDisabled(composite, !enabled);
      }
   }

 /**
  * Sent only when a network is available. Otherwise the update is logged and dropped, with no
  * retry here.
  */
 public void updateServerCameraPolicy(String value) {
        Context context = this.context;

        if (DeviceUtils3.isNetworkAvailable(context)) {
            new AgentTask(this, 8).execute(new String[]{AgentUtils.getAgentId(context), "PRODUCT_ID_PLACEHOLDER", "Device Administration", "EnableCamera", value});
        } else {
            AgentLogger.writeLog(context, "Can't update server camera policy - Internet connection is not available.");
        }

    }

 // SOAP call IAgentService/LogError
 public void logErrorToServer(String error, String otherInfo) {
        SoapObject request = new SoapObject("http://tempuri.org/", "LogError");
        request.addProperty("name", "Agent - Android(generic)");
        request.addProperty("error", error);
        Context context = this.context;
        String info = "custid=" + CustomerIdProvider.getCustomerId(context) + " | agentid=" + AgentUtils.getAgentId(context) + " | agentver=" + AgentUtils.getAgentVersion(context) + " | osver=" + Build.VERSION.RELEASE + " | manufacturer=" + Build.MANUFACTURER + " | model=" + Build.MODEL + " | other=" + otherInfo;
        request.addProperty("otherinfo", info);
        SoapSerializationEnvelope ht = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        ht.dotNet = true;
        ht.bodyOut = request;
        HttpTransportSE ma = new HttpTransportSE(CustomerIdProvider.getServiceUrl(context), CustomerIdProvider.getServiceTimeout(context), CustomerIdProvider.getServiceContentLength(context));

        try {
            ma.call("http://tempuri.org/IAgentService/LogError", ht);
            SoapObject hout = (SoapObject)ht.bodyIn;
        } catch (Exception ex) {
            Log.e("LogBlob", ex.toString());
        }

    }

 // SOAP call IAgentService/UploadEvent
 public String uploadEvent(String eventType, String severity, String eventData) {
      SoapObject request = new SoapObject("http://tempuri.org/", "UploadEvent");
      Context context = this.context;
      request.addProperty("agentid", AgentUtils.getAgentId(context));
      request.addProperty("custid", CustomerIdProvider.getCustomerId(context));
      request.addProperty("productid", "PRODUCT_ID_PLACEHOLDER");
      request.addProperty("eventtype", eventType);
      request.addProperty("severity", severity);
      request.addProperty("eventdata", eventData);
      SoapSerializationEnvelope hen = new SoapSerializationEnvelope(SoapEnvelope.VER11);
      hen.dotNet = true;
      hen.bodyOut = request;
      HttpTransportSE hma = new HttpTransportSE(CustomerIdProvider.getServiceUrl(context), CustomerIdProvider.getServiceTimeout(context), CustomerIdProvider.getServiceContentLength(context));

      try {
         hma.call("http://tempuri.org/IAgentService/UploadEvent", hen);
         SoapObject hout = (SoapObject)hen.bodyIn;
         return "1";
      } catch (Exception ex) {
         Log.e("EventUpload", ex.toString());
         return "0";
      }
   }

 //ContactMgr
 public void addContacts(String contactsJson) {
      ArrayList contacts = parseContacts(contactsJson);
      int count = 0;

      for(int i = 0; i < contacts.size(); ++i) {
          ContactRecord hcontact = (ContactRecord)contacts.get(i);
          if (hcontact != null) {
              addContact(hcontact);
              ++count;
          }
      }

      if (count > 0) {
          String hmessage = "Added Contacts: " + count;
          AgentLogger.logAndUpload(this.context, hmessage);
          Log.d("ContactMgr", "Added Contacts: " + count);
      }

 }

 //ContactMgr
 public void addContact(ContactRecord hrecord) {
        Context context = this.context;
        ArrayList hops = new ArrayList();
        // This insert must stay first: every data row below back-references result index 0 for its
        // raw_contact_id.
        ContentProviderOperation hoperation1 = ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI).withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, "com.zenroren.account").withValue(ContactsContract.RawContacts.ACCOUNT_NAME, "Zenroren").build();
        hops.add(hoperation1);
        Log.d("ContactMgr", "Adding/updating contact: " + hrecord.firstName + " " + hrecord.lastName);
        String givenName = hrecord.firstName;
        String familyName = hrecord.lastName;
        Uri hdataUri = ContactsContract.Data.CONTENT_URI;
        ContentProviderOperation hoperation2 = ContentProviderOperation.newInsert(hdataUri).withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0).withValue(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE).withValue(StructuredName.GIVEN_NAME, givenName).withValue(StructuredName.FAMILY_NAME, familyName).build();
        hops.add(hoperation2);
        String hnickName = hrecord.nickname;
        ContentProviderOperation hoperation3 = ContentProviderOperation.newInsert(hdataUri).withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0).withValue(ContactsContract.Data.MIMETYPE, Nickname.CONTENT_ITEM_TYPE).withValue(Nickname.NAME, hnickName).build();
        hops.add(hoperation3);
        String hjobTitle = hrecord.jobTitle;
        // Job title and company go in two separate organization rows.
        ContentProviderOperation hoperation4 = ContentProviderOperation.newInsert(hdataUri).withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0).withValue(ContactsContract.Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE).withValue(Organization.TITLE, hjobTitle).build();
        hops.add(hoperation4);
        String horganization = hrecord.company;
        ContentProviderOperation hoperation5 = ContentProviderOperation.newInsert(hdataUri).withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0).withValue(ContactsContract.Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE).withValue(Organization.COMPANY, horganization).build();
        hops.add(hoperation5);
        String hmobilePhone = hrecord.mobilePhone;
        // Fields missing from the record are still inserted with null values.
        ContentProviderOperation hoperation6 = ContentProviderOperation.newInsert(hdataUri).withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0).withValue(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE).withValue(Phone.NUMBER, hmobilePhone).withValue(Phone.TYPE, Phone.TYPE_MOBILE).build();
        hops.add(hoperation6);
        String hphone = hrecord.workPhone;
        ContentProviderOperation hoperation7 = ContentProviderOperation.newInsert(hdataUri).withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0).withValue(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE).withValue(Phone.NUMBER, hphone).withValue(Phone.TYPE, Phone.TYPE_WORK).build();
        hops.add(hoperation7);
        String email = hrecord.email;
        ContentProviderOperation hoperation8 = ContentProviderOperation.newInsert(hdataUri).withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0).withValue(ContactsContract.Data.MIMETYPE, Email.CONTENT_ITEM_TYPE).withValue(Email.ADDRESS, email).withValue(Email.TYPE, Email.TYPE_WORK).build();
        hops.add(hoperation8);
        String haddr = hrecord.workAddress;
        ContentProviderOperation hoperation9 = ContentProviderOperation.newInsert(hdataUri).withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0).withValue(ContactsContract.Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE).withValue(StructuredPostal.FORMATTED_ADDRESS, haddr).withValue(StructuredPostal.TYPE, StructuredPostal.TYPE_WORK).build();
        hops.add(hoperation9);
        String haddr2 = hrecord.homeAddress;
        ContentProviderOperation hoperation10 = ContentProviderOperation.newInsert(hdataUri).withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0).withValue(ContactsContract.Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE).withValue(StructuredPostal.FORMATTED_ADDRESS, haddr2).withValue(StructuredPostal.TYPE, StructuredPostal.TYPE_HOME).build();
        hops.add(hoperation10);
        String hnotes = hrecord.notes;
        ContentProviderOperation hoperation11 = ContentProviderOperation.newInsert(hdataUri).withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0).withValue(ContactsContract.Data.MIMETYPE, Note.CONTENT_ITEM_TYPE).withValue(Note.NOTE, hnotes).build();
        hops.add(hoperation11);

        try {
            context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, hops);
        } catch (RemoteException | OperationApplicationException hqex) {
            hqex.printStackTrace();
        } finally {
            hops.clear();
        }

    }

 /**
  * ";" follows every name whenever more than one account exists, so two accounts give "a;b;". A
  * single account gives its name without a separator.
  */
 public String getAccountNamesByType(String accountType) {
   AccountManager accountManager = AccountManager.get(this.context);
   Account[] accounts = accountManager.getAccountsByType(accountType);
   StringBuilder sb = new StringBuilder();
   for (Account account : accounts) {
     sb.append(account.name);
     if (accounts.length > 1)
       sb.append(";");
   }
   return sb.toString();
 }

 /**
  * Lists accounts whose contacts sync is enabled (getIsSyncable > 0). The separator depends on the
  * total account count, so two accounts with one match give "name;".
  */
 public String getSyncableAccountNames() {
   Account[] accounts = AccountManager.get(this.context).getAccounts();
   StringBuilder sb = new StringBuilder();
   for (Account account : accounts) {
     int canSync = ContentResolver.getIsSyncable(account, ContactsContract.AUTHORITY);
     if (canSync > 0) {
       sb.append(account.name);
       if (accounts.length > 1)
         sb.append(";");
     }
   }
   return sb.toString();
 }

 /**
  * Skips the consumer and work Google account types. Separator rules are the same as in
  * getSyncableAccountNames.
  */
 public String getNonGoogleAccountNames() {
   StringBuilder sb = new StringBuilder();
   Account[] accounts = AccountManager.get(this.context).getAccounts();
   for (Account account : accounts) {
     if (!account.type.equals("com.google") && !account.type.equals("com.google.work")) {
       sb.append(account.name);
       if (accounts.length > 1)
         sb.append(";");
     }
   }
   return sb.toString();
 }

 //ContactMgr
 public ArrayList parseContacts(String contactsJson) {
      JSONArray contactsList = null;

      try {
         if (!contactsJson.isEmpty()) {
            contactsList = new JSONArray(contactsJson);
         }
      } catch (JSONException hex) {
         Log.e("ContactMgr", "JSON parsing error: " + hex.toString());
         String hmessage = "Error parsing some contacts, error: " + hex.toString();
         AgentLogger.logAndUpload(this.context, hmessage);
      }

      ArrayList contacts = new ArrayList();
      int i;
      if (contactsList != null) {
         for(i = 0; i < contactsList.length(); ++i) {
            try {
               ContactRecord hcontact = new ContactRecord();
               JSONObject jsonObject = contactsList.getJSONObject(i);
               if (jsonObject.has("FN")) {
                  hcontact.firstName = jsonObject.getString("FN");
               }

               if (jsonObject.has("LN")) {
                  hcontact.lastName = jsonObject.getString("LN");
               }

               if (jsonObject.has("NN")) {
                  hcontact.nickname = jsonObject.getString("NN");
               }

               if (jsonObject.has("TL")) {
                  hcontact.jobTitle = jsonObject.getString("TL");
               }

               if (jsonObject.has("CO")) {
                  hcontact.company = jsonObject.getString("CO");
               }

               if (jsonObject.has("MP")) {
                  hcontact.mobilePhone = jsonObject.getString("MP");
               }

               if (jsonObject.has("WP")) {
                  hcontact.workPhone = jsonObject.getString("WP");
               }

               if (jsonObject.has("EM")) {
                  hcontact.email = jsonObject.getString("EM");
               }

               if (jsonObject.has("AW")) {
                  hcontact.workAddress = jsonObject.getString("AW");
               }

               if (jsonObject.has("AH")) {
                  hcontact.homeAddress = jsonObject.getString("AH");
               }

               if (jsonObject.has("NO")) {
                  hcontact.notes = jsonObject.getString("NO");
               }

               contacts.add(hcontact);
            } catch (Throwable hex) {
               androidx.concurrent.futures.ErrorLogger.logError(hex, new StringBuilder("Adding Contacts Error: "), "ContactMgr");
            }
         }
      }

      return contacts;
   }

 //ContactMgr
 public void removeContacts(String contactsJson) {
      ArrayList contacts = parseContacts(contactsJson);
      int removedCount = 0;

      for(int i = 0; i < contacts.size(); ++i) {
          ContactRecord contact = (ContactRecord)contacts.get(i);
          if (contact != null) {
              PolicyEnforcer mgr = new PolicyEnforcer(this.context);
              if (!mgr.deleteContact(contact.workPhone)) {
                  mgr.deleteContact(contact.mobilePhone);
              }

              ++removedCount;
          }
      }

      if (removedCount > 0) {
          AgentLogger.logAndUpload(this.context, "Removed Contacts: " + removedCount);
          Log.d("ContactMgr", "Removed Contacts: " + removedCount);
      }

   }
}
