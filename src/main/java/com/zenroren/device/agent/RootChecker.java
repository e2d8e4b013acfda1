package com.zenroren.device.agent;

import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Root heuristic applied in order: a test-keys build tag, then a Superuser APK in /system/app,
 * then running the su check command.
 */
public abstract class RootChecker
{
    public static boolean isDeviceRooted() {
        String tags = Build.TAGS;
        boolean result;

        // "test-keys" in Build.TAGS marks a build that was not signed with release keys.
        if (tags != null && tags.contains("test-keys")) {
            result = true;
        }
        else {
            // Errors while probing the file are ignored, and the check moves on to the su command.
            try {
                File file = new File("/system/app/Superuser.apk");
                if (file.exists()) {
                    result = true;
                    return result;
                }
            }
            catch (Exception e) {
            }

            String tag = RootCheckTag.class.getName();
            DeviceUtils.CommandType suCommand = DeviceUtils.CommandType.check_su_binary;
            List<String> response = new ArrayList<>();

            Process process = null;
            try {
                process = Runtime.getRuntime().exec(suCommand.command);
            }
            catch (Exception e) {
                // the su check command could not be started
                response = null;
            }

            if (response != null) {
                BufferedReader inputReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

                try {
                    // Reading stops at end of stream, so this blocks until the command closes its
                    // output. which prints the path of su only when it finds one.
                    while(true) {
                        String line = inputReader.readLine();
                        if (line == null) {
                            break;
                        }

                        Log.d(tag, "--> Line received: " + line);
                        response.add(line);
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                finally {
                    // Ends the command and closes its pipes, the reader's stream among them
                    process.destroy();
                }

                Log.d(tag, "--> Full response was: " + response);
            }

            result = response != null && !response.isEmpty();
        }
        return result;
    }
}
