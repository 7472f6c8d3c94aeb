// Stand-in for SQLCipher's SQLiteException: what the SQLiteDatabase stand-in throws when SQLite fails.
package net.sqlcipher.database;

import android.database.SQLException;

public class SQLiteException extends SQLException {
    public SQLiteException(String error) {
        super(error);
    }
}
