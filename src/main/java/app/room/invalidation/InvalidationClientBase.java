/*
 * Abstract base that combines SqliteDatabase and DatabaseCallback and adds no members of its own.
 */
package app.room.invalidation;

import sqlite.wrapper.SqliteDatabase;

public abstract class InvalidationClientBase implements SqliteDatabase, DatabaseCallback {
}
