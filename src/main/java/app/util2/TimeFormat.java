/*
 * Formats a millisecond duration into a shared char buffer as a signed compact string, and can
 * describe an object by its class name and identity hash. printDuration holds the lock while
 * formatting and copying, because formatDuration writes into the static buffer without locking.
 */
package app.util2;

import java.io.PrintWriter;

public abstract class TimeFormat {
    public static final Object lock = new Object();
    public static char[] digitBuffer = new char[24];

    /**
     * Anonymous classes have an empty simple name, so they fall back to the part of the full name
     * after the last dot, e.g. "Outer$1". Only the opening brace is added; the caller closes it.
     */
    public static void appendObjectSummary(Object obj, StringBuilder out) {
        if (obj == null) {
            out.append("null");
            return;
        }
        String className = obj.getClass().getSimpleName();
        if (className.length() <= 0) {
            className = obj.getClass().getName();
            int lastDot = className.lastIndexOf('.');
            if (lastDot > 0) {
                className = className.substring(lastDot + 1);
            }
        }
        out.append(className);
        out.append('{');
        out.append(Integer.toHexString(System.identityHashCode(obj)));
    }

    public static void printDuration(long ms, PrintWriter pw) {
        synchronized (lock) {
            int len = formatDuration(ms);
            pw.print(new String(digitBuffer, 0, len));
        }
    }

    public static int formatDuration(long ms) {
        if (digitBuffer.length < 0) {
            digitBuffer = new char[0];
        }
        char[] buf = digitBuffer;

        // Zero is written as just "0", with no sign or units.
        if (ms == 0) {
            buf[0] = '0';
            return 1;
        }

        char sign;
        if (ms > 0) {
            sign = '+';
        } else {
            sign = '-';
            ms = -ms;
        }

        // Example: 90061001 ms gives millis 1 and 90061 seconds, which split into 1 day, 1 hour, 1
        // minute and 1 second, giving "+1d1h1m1s1ms". Likewise, -1500 gives "-1s500ms".
        int millis = (int) (ms % 1000);
        int seconds = (int) Math.floor(ms / 1000);
        int days = 0, hours = 0, minutes = 0;

        if (seconds >= 86400) {
            days = seconds / 86400;
            seconds -= days * 86400;
        }

        if (seconds >= 3600) {
            hours = seconds / 3600;
            seconds -= hours * 3600;
        }

        if (seconds >= 60) {
            minutes = seconds / 60;
            seconds -= minutes * 60;
        }

        // Leading zero units are skipped while pos is still 1, just past the sign. Once any unit
        // is written, every smaller unit follows even when zero; for example, 3600000 gives
        // "+1h0m0s0ms". The millisecond unit is "m" plus the final 's'.
        int pos = 0;
        buf[pos++] = sign;

        // Append units: days
        pos = appendUnitDigits(buf, days, 'd', pos, false, 0);

        // hours
        pos = appendUnitDigits(buf, hours, 'h', pos, pos != 1, 0);

        // minutes
        pos = appendUnitDigits(buf, minutes, 'm', pos, pos != 1, 0);

        // seconds
        pos = appendUnitDigits(buf, seconds, 's', pos, pos != 1, 0);

        // milliseconds
        pos = appendUnitDigits(buf, millis, 'm', pos, true, 0);

        buf[pos] = 's';
        return pos + 1;
    }

    /**
     * Writes up to three digits, then the unit. The hundreds digit is added when the value exceeds
     * 99. The tens digit is added when the value exceeds 9 or a hundreds digit was written, so 105
     * gives "105". With alwaysAppendUnit, padToWidth 2 or 3 forces leading zeros, e.g. 5 becomes
     * "05".
     */
    public static int appendUnitDigits(char[] buf, int value, char unit, int pos,
                                       boolean alwaysAppendUnit, int padToWidth) {
        if (!alwaysAppendUnit && value <= 0) {
            return pos;
        }

        int newPos = pos;
        if (((alwaysAppendUnit && padToWidth >= 3) || value > 99)) {
            int h = value / 100;
            buf[newPos++] = (char) (h + '0');
            value -= h * 100;
        }

        if (((alwaysAppendUnit && padToWidth >= 2) || value > 9 || newPos != pos)) {
            int t = value / 10;
            buf[newPos++] = (char) (t + '0');
            value -= t * 10;
        }

        buf[newPos++] = (char) (value + '0');
        buf[newPos++] = unit;
        return newPos;
    }
}
