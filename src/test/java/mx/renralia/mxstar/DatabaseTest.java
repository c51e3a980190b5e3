/*
 * Robolectric tests for Database: id numbering, duplicate URLs, deletion of the row and its files,
 * and listing with each sort order and a name filter. Each test starts a new Host process and
 * creates the folders and the table the way MainActivity's first start does.
 */
package mx.renralia.mxstar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import stub.Host;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
    private Context context;

    @Before
    public void firstStart() {
        // Resets the stubbed environment so rows and files from one test do not leak into the
        // next.
        Host.newProcess();
        context = RuntimeEnvironment.getApplication();
        new File(Environment.getExternalStorageDirectory(), "mxstar/image").mkdirs();
        Database.createtable(context);
    }

    /**
     * Asks for the next id and then inserts with it, the same two-step order the app uses.
     */
    private int save(String name, String url) {
        int id = Database.nextId(context);
        Database.insert(id, name, url, "img/" + name + ".png", context);
        return id;
    }

    private static List<String> names(List<List_music> rows) {
        List<String> names = new ArrayList<>();
        for (List_music row : rows) names.add(row.getMusicname());
        return names;
    }

    @Test
    public void idsStartAt10000AndFollowTheLastRow() {
        assertEquals(10000, save("Blue", "audio/blue.mp3"));
        assertEquals(10001, save("Red", "audio/red.mp3"));
        // nextId follows the last row: after 10000 and 10001 the next is 10002.
        assertEquals(10002, Database.nextId(context));
    }

    @Test
    public void aUrlSavedTwiceKeepsOneRowAndCheckGivesItsId() {
        // Before anything is saved, check reports "0" for an unknown URL.
        assertEquals("0", Database.check("audio/blue.mp3", context));
        int id = save("Blue", "audio/blue.mp3");
        // A second insert with the same URL under a new id is ignored: check still gives the first
        // id and only one row is listed.
        Database.insert(id + 1, "Blue again", "audio/blue.mp3", "img/x.png", context);
        assertEquals(String.valueOf(id), Database.check("audio/blue.mp3", context));
        assertEquals(List.of("Blue"), names(Database.select(context, "id ASC", "")));
    }

    @Test
    public void deleteRemovesTheRowAndBothFiles() throws Exception {
        int id = save("Blue", "audio/blue.mp3");
        File audio = new File(Environment.getExternalStorageDirectory(), "mxstar/" + id + ".mp3");
        File image = new File(Environment.getExternalStorageDirectory(), "mxstar/image/" + id + ".img");
        // Creates empty placeholders where the app keeps the audio and cover of that id, so the
        // test can see delete remove them.
        assertTrue(audio.createNewFile() && image.createNewFile());
        Database.delete("audio/blue.mp3", context);
        assertFalse(audio.exists() || image.exists());
        assertEquals("0", Database.check("audio/blue.mp3", context));
    }

    @Test
    public void selectFiltersByNameInEachOrderAndSeesChanges() {
        save("Bravo", "audio/b.mp3");
        save("Alpha", "audio/a.mp3");
        save("Charlie", "audio/c.mp3");
        assertEquals(List.of("Alpha", "Bravo", "Charlie"), names(Database.select(context, "name ASC", "")));
        assertEquals(List.of("Charlie", "Bravo", "Alpha"), names(Database.select(context, "name DESC", "")));
        assertEquals(List.of("Charlie", "Alpha", "Bravo"), names(Database.select(context, "id DESC", "")));
        assertEquals(List.of("Bravo", "Alpha", "Charlie"), names(Database.select(context, "id ASC", "")));
        // The filter keeps names containing "h": Alpha and Charlie match, Bravo does not.
        assertEquals(List.of("Alpha", "Charlie"), names(Database.select(context, "name ASC", "h")));

        // listsaved returns URLs in insertion order here: Bravo, Alpha, Charlie.
        assertEquals(List.of("audio/b.mp3", "audio/a.mp3", "audio/c.mp3"), Database.listsaved(context));
        Database.delete("audio/a.mp3", context);
        save("Delta", "audio/d.mp3");
        // After Alpha is deleted and Delta added, both listings show the change.
        assertEquals(List.of("Bravo", "Charlie", "Delta"), names(Database.select(context, "name ASC", "")));
        assertEquals(List.of("audio/b.mp3", "audio/c.mp3", "audio/d.mp3"), Database.listsaved(context));
    }
}
