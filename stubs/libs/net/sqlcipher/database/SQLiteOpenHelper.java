// Stand-in for SQLCipher's SQLiteOpenHelper: opens the existing file (an absolute path, or a name in the
// app's databases folder) read-only through the SQLiteDatabase stand-in; the password is accepted, not
// applied, and nothing is created or upgraded.
package net.sqlcipher.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase.CursorFactory;

public abstract class SQLiteOpenHelper {
    private final Context mContext;
    private final String mName;
    private SQLiteDatabase mDatabase;

    public SQLiteOpenHelper(Context context, String name, CursorFactory factory, int version) {
        mContext = context;
        mName = name;
    }

    public SQLiteDatabase getReadableDatabase(String password) {
        if (mDatabase == null || !mDatabase.isOpen()) {
            mDatabase = SQLiteDatabase.openReadOnly(mContext.getDatabasePath(mName).getPath());
        }
        return mDatabase;
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
}
