package sqlite.wrapper;

import app.db.lifecycle.SqliteDatabaseWrapper;

import java.io.Closeable;

/**
 * Being Closeable, a database can be released with try-with-resources.
 */
public interface SqliteDatabase extends Closeable
{
    void setWriteAheadLoggingEnabled(boolean enable);

    SqliteDatabaseWrapper getSqliteDatabase();
}
