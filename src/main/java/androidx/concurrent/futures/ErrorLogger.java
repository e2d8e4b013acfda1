/*
 * Builds error log text by appending a throwable to the caller's message and logs it at error
 * level; the last two helpers join three strings, as a String or as a builder.
 */
package androidx.concurrent.futures;

import android.util.Log;

/**
 * The app's small string and log helpers.
 */
public final class ErrorLogger {
    public static void logError(Throwable t, StringBuilder message, String tag) {
        Log.e(tag, formatError(t, message));
    }

    public static String formatError(Throwable t, StringBuilder message) {
        // Appends to the caller's builder in place, so after the call that builder also holds the
        // throwable's toString text, e.g. "java.io.IOException: boom".
        return message.append(t).toString();
    }

    public static String concat(String first, String second, String third) {
        return first + second + third;
    }

    public static StringBuilder buildMessage(String first, String second, String third) {
        return new StringBuilder(first).append(second).append(third);
    }
}
