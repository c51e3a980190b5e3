/*
 * Robolectric tests for the music tab of MainActivity against the stub Host server. They cover the
 * home list and albums, delayed and immediate search, the share menu before any playback, the
 * saved-tracks mode with its sort menu, searching offline, and an album choice that survives tab
 * switches and a restart. Every test starts from a fresh launch that has already shown the home
 * list. The helpers read row names, wait for an expected list, and advance the main looper's
 * clock.
 */
package mx.renralia.mxstar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.NetworkDispatcher;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.skydoves.powermenu.PowerMenu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stub.Host;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
public class MusicListTest {
    /**
     * The home list in the order the stub server returns it.
     */
    private static final List<String> HOME =
            List.of("Silent-Rain", "Golden-Hour", "Night-Lights", "Blue-River", "Desert-Wind");
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void launch() throws Exception {
        Host.start();
        controller = Host.launch();
        main = controller.get();
        await(HOME);
    }

    private static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString());
        }
        return names;
    }

    /**
     * Waits up to 20 s. On timeout it asserts equality so the failure message shows both lists.
     */
    private void await(List<String> rows) {
        try {
            Host.idleUntil(() -> names(main.findViewById(R.id.recyclerMenuView)).equals(rows), 20000);
        } catch (AssertionError e) {
            assertEquals(rows, names(main.findViewById(R.id.recyclerMenuView)));
        }
    }

    private String header() {
        return ((TextView) main.findViewById(R.id.albomtitle)).getText().toString();
    }

    private void save(String name) {
        String file = name.toLowerCase();
        // Builds the same audio and image paths the server uses, so saved rows match the online
        // tracks by URL.
        Database.insert(Database.nextId(main), name, "files/audio/" + file + ".mp3",
                "files/img/" + file + ".png", main);
    }

    private static long networkThreads() {
        // Counts Volley's network dispatcher threads, to check that searches add no new request
        // queue.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    private static void idle(long ms) {
        // Advances the main looper's clock, running any posted delays that fall due within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void homeListsTodaysTracksNewestFirstAndTheAlbums() {
        assertEquals(HOME, names(main.findViewById(R.id.recyclerMenuView)));
        assertEquals(List.of("Evening Songs", "Far Roads"), names(main.findViewById(R.id.recyclerAlbomView)));
        assertEquals("Online", header());
    }

    @Test
    public void searchWaitsThenAsksTheServerAndTheSearchKeyAsksAtOnce() throws Exception {
        long threads = networkThreads();
        EditText search = main.findViewById(R.id.search);
        search.setText("en");
        // After 3.9 s of simulated time no search has run yet; the extra 0.2 s lets the delayed
        // search fire.
        idle(3900);
        Thread.sleep(500);
        idle(0);
        assertEquals(List.of(), names(main.findViewById(R.id.recyclerMenuView)));
        idle(200);
        await(List.of("Silent-Rain", "Golden-Hour"));

        search.setText("blue");
        // The search key on the keyboard skips the delay and searches straight away.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        await(List.of("Blue-River"));

        main.findViewById(R.id.clearsearch).performClick();
        assertEquals("", search.getText().toString());
        await(HOME);
        assertTrue(networkThreads() <= threads); // the requests share the app's one queue
    }

    @Test
    public void shareMenuBeforeAnyTrackPlayedSharesNothing() throws Exception {
        Field field = F_music.class.getDeclaredField("powerMenu");
        field.setAccessible(true);
        while (shadowOf(main).getNextStartedActivity() != null) ;
        // Goes through share items 1, 2, 4 and 5. Since nothing has played, none of them may start
        // an activity.
        for (int item : new int[]{1, 2, 4, 5}) {
            main.findViewById(R.id.sharedeep).performClick();
            PowerMenu menu = (PowerMenu) field.get(main.getSupportFragmentManager().findFragmentById(R.id.container));
            menu.getMenuListView().performItemClick(null, item, 0);
        }
        idle(100);
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void savedModeOrNoNetworkSearchesTheSavedTracks() {
        save("Night-Lights");
        save("Blue-River");
        save("Golden-Hour");
        List<String> all = List.of("Blue-River", "Golden-Hour", "Night-Lights");
        List<String> found = List.of("Blue-River", "Night-Lights");
        // Switches to the saved list; a search there matches only saved names containing "i".
        main.findViewById(R.id.savedlist).performClick();
        await(all);
        EditText search = main.findViewById(R.id.search);
        search.setText("i");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        await(found);
        main.findViewById(R.id.clearsearch).performClick();
        await(all);

        main.findViewById(R.id.savedlist).performClick();
        await(List.of("Blue-River", "Night-Lights", "Golden-Hour", "Silent-Rain", "Desert-Wind"));
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, a typed search goes to the saved tracks after the delay.
        shadowOf(cm).setActiveNetworkInfo(null);
        search.setText("i");
        idle(3000);
        await(found);
    }

    @Test
    public void savedListTogglesAndSortsByEachChoice() throws Exception {
        save("Night-Lights");
        save("Silent-Rain");
        save("Blue-River");
        View saved = main.findViewById(R.id.savedlist);
        saved.performClick();
        await(List.of("Blue-River", "Night-Lights", "Silent-Rain"));
        assertEquals("Offline", header());

        String[][] orders = {{"Blue-River", "Night-Lights", "Silent-Rain"},
                {"Silent-Rain", "Night-Lights", "Blue-River"},
                {"Blue-River", "Silent-Rain", "Night-Lights"},
                {"Night-Lights", "Silent-Rain", "Blue-River"}};
        Field field = F_music.class.getDeclaredField("powerMenu");
        field.setAccessible(true);
        // The sort choices are applied from the last to the first, so each one changes the visible
        // order before the next is checked.
        for (int i = 3; i >= 0; i--) {
            main.findViewById(R.id.sort).performClick();
            PowerMenu menu = (PowerMenu) field.get(main.getSupportFragmentManager().findFragmentById(R.id.container));
            menu.getMenuListView().performItemClick(null, i, 0);
            await(List.of(orders[i]));
        }

        saved.performClick();
        await(List.of("Blue-River", "Night-Lights", "Silent-Rain", "Golden-Hour", "Desert-Wind"));
        assertEquals("Online", header());
    }

    @Test
    public void anAlbumListsItsTracksAndSurvivesARestart() {
        RecyclerView alboms = main.findViewById(R.id.recyclerAlbomView);
        // Opens the second album, "Far Roads", whose tracks replace the home list and whose name
        // becomes the header.
        alboms.getChildAt(1).findViewById(R.id.name).performClick();
        List<String> far = List.of("Desert-Wind", "Golden-Hour");
        await(far);
        assertEquals("Far Roads", header());
        EditText search = main.findViewById(R.id.search);
        search.setText("blue");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        await(List.of("Blue-River"));
        main.findViewById(R.id.clearsearch).performClick();
        await(far);

        BottomNavigationView nav = main.findViewById(R.id.bottom_navigation_view);
        nav.setSelectedItemId(R.id.navigation_video);
        idle(100);
        nav.setSelectedItemId(R.id.navigation_music);
        await(far);
        assertEquals("Far Roads", header());

        // A full destroy and relaunch still shows the chosen album, so the choice is kept outside
        // the activity.
        controller.pause().stop().destroy();
        controller = Host.launch();
        main = controller.get();
        await(far);
        assertEquals("Far Roads", header());
    }
}
