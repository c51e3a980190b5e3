/*
 * Keeps saved tracks in a SQLCipher database at mxstar/database.db on external storage, and each
 * method opens and closes it with the same key. A row's id also names the track's files,
 * mxstar/<id>.mp3 and mxstar/image/<id>.img, which delete removes with the row. insert and delete
 * clear the cached mMenu and list, so the next select or listsaved reads the table again.
 * createtable must have run once before any method queries the music table.
 */
package mx.renralia.mxstar;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public class Database {

    public static List<List_music> mMenu;
    public static String lastrequest;
    public static ArrayList<String> list;

    /**
     * The new id is the first column of the last row returned, plus one; for example a last id of
     * 10004 gives 10005, and an empty table starts at 10000.
     */
    public static int nextId(Context context) {
        SQLiteDatabase.loadLibs(context);
        SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(new File(Environment.getExternalStorageDirectory(), "mxstar/database.db"), "mxstar", null);
        Cursor cursor = (Cursor) database.query("SELECT * FROM music");
        int id;
        if (cursor.getCount() > 0) {
            cursor.moveToLast();
            id = cursor.getInt(0) + 1;
        } else {
            id = 10000;

        }
        cursor.close();
        database.close();
        return id;
    }

    public static void createtable(Context context) {
        SQLiteDatabase.loadLibs(context);
        SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(new File(Environment.getExternalStorageDirectory(), "mxstar/database.db"), "mxstar", null);
        // Columns have no types or key, so the id uniqueness depends only on nextId.
        database.execSQL("create table music(id,name,music_url,music_image_url)");
        database.close();

    }

    public static void insert(int id,String name,String music_url,String music_image_url,Context context) {
        // Caches are cleared even when the URL is already saved and nothing is inserted.
        Database.mMenu = null;
        Database.list = null;
        SQLiteDatabase.loadLibs(context);
        SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(new File(Environment.getExternalStorageDirectory(), "mxstar/database.db"), "mxstar", null);
        Cursor cursor = (Cursor) database.query("SELECT * FROM music WHERE music_url = ?", new String[]{music_url});
        // A track already stored under the same music_url is skipped, so duplicates are ignored
        // rather than added twice.
        if (cursor.getCount() == 0) {
            database.execSQL("insert into music(id,name,music_url,music_image_url) values(?, ?, ?, ?)", new Object[]{id, name, music_url, music_image_url});

        }
        cursor.close();
        database.close();
    }

    public static   void delete(String music_url,Context context) {
        Database.mMenu = null;
        Database.list = null;
        SQLiteDatabase.loadLibs(context);
        SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(new File(Environment.getExternalStorageDirectory(), "mxstar/database.db"), "mxstar", null);
        Cursor cursor = (Cursor) database.query("SELECT * FROM music WHERE music_url = ?", new String[]{music_url});
        if (cursor.getCount() > 0) {
            // Only the first matching row's id is used to find the files, and they are deleted
            // before every row with that URL.
            cursor.moveToNext();
            String id = cursor.getString(0);
            File file2 = new File(Environment.getExternalStorageDirectory(), "mxstar/image/" + id+".img");
            File file = new File(Environment.getExternalStorageDirectory(), "mxstar/" + id+".mp3");
            file2.delete();
            file.delete();
            database.execSQL("DELETE FROM music WHERE music_url = ?", new String[]{music_url});


        }
        cursor.close();
        database.close();

    }

    /**
     * Returns the saved row's id as text, or "0" when the URL is not stored, so callers can test
     * for "0".
     */
    public static   String check(String music_url,Context context) {
        SQLiteDatabase.loadLibs(context);
        SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(new File(Environment.getExternalStorageDirectory(), "mxstar/database.db"), "mxstar", null);
        Cursor cursor = (Cursor) database.query("SELECT * FROM music WHERE music_url = ?", new String[]{music_url});
        String row_id="0";
        if (cursor.getCount() > 0) {
            cursor.moveToNext();
             row_id = cursor.getString(0);
        }
        cursor.close();
        database.close();
        return row_id;
    }

    // Results are cached until the search text or order changes or the table is modified.
    public static List<List_music> select(Context context,String order,String searchtext) {
        // The cache key is search text followed by order, so "ab" with "name" gives "abname"; when
        // mMenu is null the check stops before reading lastrequest.
        if (Database.mMenu == null || !lastrequest.equals(searchtext+order)) {
            lastrequest = searchtext+order;
            Database.mMenu = new ArrayList<>();
            SQLiteDatabase.loadLibs(context);
            SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(new File(Environment.getExternalStorageDirectory(), "mxstar/database.db"), "mxstar", null);
            Cursor cursor = (Cursor) database.query("SELECT * FROM music WHERE name LIKE ? ORDER BY "+order, new String[]{"%"+searchtext+"%"});
            while (cursor.moveToNext()) {
                // Passes columns in the order id, image URL, music URL, name, which differs from
                // the table's column order.
                List_music cardTitle = new List_music(cursor.getString(0), cursor.getString(3), cursor.getString(2), cursor.getString(1));
                mMenu.add(cardTitle);
            }
            cursor.close();
            database.close();
        }
        return mMenu;
    }

    public static   ArrayList<String> listsaved(Context context) {
        if (Database.list == null) {

            Database.list = new ArrayList<>();
            SQLiteDatabase.loadLibs(context);
            SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(new File(Environment.getExternalStorageDirectory(), "mxstar/database.db"), "mxstar", null);
            Cursor cursor = (Cursor) database.query("SELECT * FROM music");
            while (cursor.moveToNext()) {
                // Collects the music_url column of every row, kept until an insert or delete
                // clears it.
                list.add(cursor.getString(2));
            }
            cursor.close();
            database.close();
        }
        return list;
    }

}
