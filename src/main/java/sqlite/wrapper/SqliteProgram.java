package sqlite.wrapper;

import java.io.Closeable;

/**
 * Binds parameters by index. Being Closeable, a program can be released with try-with-resources.
 */
public interface SqliteProgram extends Closeable
{
 void bindString(int i, String value);
 void bindNull(int i);
 void bindDouble(int i, double value);
 void bindLong(int i, long value);
 void bindBlob(int i, byte[] messageContent);
}
