// Stand-in for SQLCipher's Cursor: SQLCipher's native library can't load under Robolectric, so
// this wraps android.database.Cursor with the members the app calls.
package net.sqlcipher;

/**
 * A wrapper class here; SQLCipher's Cursor is an interface extending Android's.
 */
public class Cursor {
    private final android.database.Cursor cursor;

    public Cursor(android.database.Cursor cursor) {
        this.cursor = cursor;
    }

    public int getCount() {
        return cursor.getCount();
    }

    public boolean moveToLast() {
        return cursor.moveToLast();
    }

    public boolean moveToNext() {
        return cursor.moveToNext();
    }

    public int getInt(int column) {
        return cursor.getInt(column);
    }

    public String getString(int column) {
        return cursor.getString(column);
    }

    public void close() {
        cursor.close();
    }
}
