/*
 * Logs file-system events under a watched directory. When a file written there is closed and the
 * realtime-scan preference is on, it hashes the file against the loaded signatures and reports any
 * match. The caller sets the public fields watchedPath and context after construction, and onEvent
 * needs both: it builds full paths from watchedPath and reads preferences and logs through
 * context. A match shows a notification, writes the agent log and starts two uploads, while a
 * clean file is only logged.
 */
package antivirus.scanner;

import android.content.Context;
import android.os.FileObserver;
import android.preference.PreferenceManager;
import android.util.Log;

import agent.task.PolicyEnforcer;
import app.agentutil.DeviceUtils2;
import app.agentutil.UploadTask;
import app.integrity.AgentLogger;

public final class RealtimeFileObserver extends FileObserver {
    /**
     * Prefix joined with "/" to each event's relative path to form the full path that is logged,
     * scanned and reported.
     */
    public String watchedPath;
    public Context context;

    /**
     * Only passes the path and event mask to FileObserver; watchedPath and context stay null until
     * the caller assigns them.
     */
    public RealtimeFileObserver (String path, int flags) {
        super(path, flags);
    }

    @Override
    public final void onEvent (int event, String path) {
        // Events such as DELETE_SELF or MOVE_SELF can come with a null path and return here before
        // being logged.
        if (null == path)
            return;

        // The event value is a bit mask, so each flag is tested on its own and one call can write
        // several log lines.
        if ((event & FileObserver.CREATE) != 0)
            Log.i("CpFileObserver", watchedPath + "/" + path + " is created");

        if ((event & FileObserver.OPEN) != 0)
            Log.i("CpFileObserver", path + " is opened");

        if ((event & FileObserver.MODIFY) != 0)
            Log.i("CpFileObserver", watchedPath + "/" + path + " is modified");

        if ((event & FileObserver.CLOSE_NOWRITE) != 0)
            Log.i("CpFileObserver", path + " is closed");

         // The observer passes path relative to the watched directory.
         if ((event & FileObserver.CLOSE_WRITE) != 0) {
            Log.i("CpFileObserver", watchedPath + "/" + path + " is written and closed");

            // The preference is read on every close-after-write, so switching it takes effect on
            // the next event; it defaults to false, so nothing is scanned until it is set.
            if (PreferenceManager.getDefaultSharedPreferences (context).getBoolean("EnableRealtimeScan", false)) {
                // Paths containing the quarantine directory name are not scanned; the return also
                // skips the DELETE, MOVE and ATTRIB checks for this event.
                if (path.contains ("$cpQuarantine$"))
                    return;

                boolean isInfected = false;
                // A new scanner is built for each event, but signatures live in a static map, so
                // loadSignatures refills that shared map every time.
                SignatureScanner signatureScanner = new SignatureScanner();

            	signatureScanner.loadSignatures (context);
                // The path is made absolute before scanning, so the notification, logs and both
                // uploads carry the full path.
                path = watchedPath + "/" + path;
                isInfected = signatureScanner.scanFile (path);
                if (isInfected) {
                    DeviceUtils2.showVirusNotification (this.context , path, false);
                    AgentLogger.writeLog(context, "Shieldware Antivirus detected malicious file: " + path);
                    // The first upload (task type 0) reports a detection event with a text
                    // description. The second (task type 2) sends the path, the SHA-1 hex that
                    // scanFile left on this scanner, and a "Notified" status.
                    new UploadTask (new PolicyEnforcer(context, false), 0).execute ("MalwareDetected" , "0", "Infected file: " + path);
                    new UploadTask (new PolicyEnforcer(context, false), 2).execute ("", path, signatureScanner.sha1Hash , "Notified");
                } else {
                    AgentLogger.writeLog(context, "Shieldware Antivirus scanned file : " + path);
                    Log.i ("RealtimeScan", "Shieldware Realtime protection scanned file: " + path);
                }
            }
        }

        if ((event & FileObserver.DELETE) != 0)
            Log.i("CpFileObserver", watchedPath + "/" + path + " is deleted");

        // This flag refers to the watched directory itself, so only watchedPath is logged.
        if ((event & FileObserver.DELETE_SELF) != 0)
            Log.i("CpFileObserver", watchedPath + "/ is deleted");

        if ((event & FileObserver.MOVED_FROM) != 0)
            Log.i("CpFileObserver", watchedPath + "/" + path + " is moved to somewhere");

        if ((event & FileObserver.MOVED_TO) != 0)
            Log.i("CpFileObserver", "File is moved to " + watchedPath + "/" + path);

        if ((event & FileObserver.MOVE_SELF) != 0)
            Log.i("CpFileObserver", path + " is moved");

        if ((event & FileObserver.ATTRIB) != 0)
            Log.i("CpFileObserver", watchedPath + "/" + path + " is changed (permissions, owner, timestamp)");
    }
}
