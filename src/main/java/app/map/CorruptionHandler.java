/*
 * Answers any SQLite corruption report by throwing a RuntimeException, leaving the database file
 * untouched.
 */
package app.map;

import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;

public final class CorruptionHandler implements DatabaseErrorHandler {
    @Override // android.database.DatabaseErrorHandler
    public void onCorruption(SQLiteDatabase dbObj) {
        throw new RuntimeException("corrupted DB");
    }
}
