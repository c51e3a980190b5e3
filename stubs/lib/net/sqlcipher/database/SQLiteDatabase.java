// Stand-in for SQLCipher's SQLiteDatabase: SQLCipher's native library can't load under
// Robolectric, so the members the app calls are served by android.database.sqlite, which stores
// the data for real. The password encrypts nothing here.
package net.sqlcipher.database;

import android.content.Context;

import net.sqlcipher.Cursor;

import java.io.File;

public class SQLiteDatabase {
    private final android.database.sqlite.SQLiteDatabase db;

    private SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * Loads nothing, unlike SQLCipher, which loads its native libraries here.
     */
    public static void loadLibs(Context context) {
    }

    public static SQLiteDatabase openOrCreateDatabase(File file, String password, Object factory) {
        return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, null));
    }

    public Cursor query(String sql) {
        return new Cursor(db.rawQuery(sql, null));
    }

    public Cursor query(String sql, Object[] args) {
        String[] values = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            values[i] = String.valueOf(args[i]);
        }
        return new Cursor(db.rawQuery(sql, values));
    }

    public void execSQL(String sql) {
        db.execSQL(sql);
    }

    public void execSQL(String sql, Object[] args) {
        db.execSQL(sql, args);
    }

    public void close() {
        db.close();
    }
}
