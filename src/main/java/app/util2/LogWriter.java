/*
 * A Writer that logs text under the "FragmentManager" debug tag one line at a time. Characters
 * collect in a builder. A newline, flush or close logs the buffered text and empties the builder.
 * Newlines themselves are never logged, and an empty buffer logs nothing.
 */
package app.util2;

import android.util.Log;

import java.io.Writer;

public final class LogWriter extends Writer {
    public final StringBuilder mBuilder = new StringBuilder(128);
    public final String mTag;

    public LogWriter() {
        mTag = "FragmentManager";
    }

    public void flushBuffer() {
        if (mBuilder.length() > 0) {
            Log.d(mTag, mBuilder.toString());
            mBuilder.delete(0, mBuilder.length());
        }
    }

    @Override
    public void close() {
        flushBuffer();
    }

    @Override
    public void flush() {
        flushBuffer();
    }

    @Override
    public void write(char[] buf, int offset, int count) {
        for (int i = 0; i < count; i++) {
            char c = buf[offset + i];
            if (c == '\n') {
                flushBuffer();
            } else {
                mBuilder.append(c);
            }
        }
    }
}
